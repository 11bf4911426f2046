/*
 * Builds a map of startup settings from up to three class-path properties resources: a
 * specification, preferences and system properties. The specification supplies newline-separated
 * lists of resource paths, resolved to URLs, and of plugin class names, plus an optional GUI spec
 * location. The other two resources are stored whole. A missing resource is skipped without any
 * message. Load and lookup failures are collected as localized messages rather than thrown, and
 * are added under "startErrors" only if there are any.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.kit.AppSpecKeys;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class AppSpecs implements AppSpecKeys {
   private AppSpecs() {
   }

   /**
    * Builds a fresh map on each call, and each key appears only when its value was found and
    * resolved. If the specification is absent or unreadable, every key derived from it is left
    * out, but preferences and system properties are still tried.
    */
   public static final Map<String,Object> createFromResources() {
      final HashMap<String,Object> map = new HashMap<String,Object>();

      final ArrayList<String> errors = new ArrayList<String>();

      final String configSpecificationResource = 
	 "/deployxxe/specification.properties";

      Properties specification = 
	 loadFromResource(configSpecificationResource, errors);

      if (specification != null) {
	 URL[] xmlCatalogURLs = getURLs(specification, "xmlCatalogURLs", errors);
	 if (xmlCatalogURLs != null) {
	    map.put("xmlCatalogURLs", xmlCatalogURLs);
	 }

	 String[] spellCheckerPluginClassNames =
	    getClassNames(specification, "spellCheckerPluginClassNames");
	 if (spellCheckerPluginClassNames != null) {
	    map.put("spellCheckerPluginClassNames", 
		    spellCheckerPluginClassNames);
	 }

	 String[] foProcessorPluginClassNames =
	    getClassNames(specification, "foProcessorPluginClassNames");
	 if (foProcessorPluginClassNames != null) {
	    map.put("foProcessorPluginClassNames", 
		    foProcessorPluginClassNames);
	 }

	 String[] imageToolkitPluginClassNames =
	    getClassNames(specification, "imageToolkitPluginClassNames");
	 if (imageToolkitPluginClassNames != null) {
	    map.put("imageToolkitPluginClassNames", 
		    imageToolkitPluginClassNames);
	 }

	 String[] drivePluginClassNames =
	    getClassNames(specification, "drivePluginClassNames");
	 if (drivePluginClassNames != null) {
	    map.put("drivePluginClassNames", drivePluginClassNames);
	 }

	 URL[] configurationURLs = 
	    getURLs(specification, "configurationURLs", errors);
	 if (configurationURLs != null) {
	    map.put("configurationURLs", configurationURLs);
	 }

	 String guiSpecLocation = specification.getProperty("guiSpecLocation");
	 if (guiSpecLocation != null) {
	    // Resolved relative to this class, as the URL lists are. Unlike them, it is stored as a
	    // string through toExternalForm.
	    URL url = AppSpecs.class.getResource(guiSpecLocation);
	    if (url == null) {
	       errors.add(Msg.msg("resourceNotFound", guiSpecLocation));
	    } else {
	       map.put("guiSpecLocation", url.toExternalForm());
	    }
	 }

	 URL[] guiCustomizationURLs =
	    getURLs(specification, "guiCustomizationURLs", errors);
	 if (guiCustomizationURLs != null) {
	    map.put("guiCustomizationURLs", guiCustomizationURLs);
	 }
      }

      final String preferencesResource = "/deployxxe/preferences.properties";

      Properties preferences = loadFromResource(preferencesResource, errors);
      if (preferences != null) {
	 map.put("preferenceProperties", preferences);
      }

      final String systemPropertiesResource = "/deployxxe/system.properties";

      Properties systemProperties = 
	 loadFromResource(systemPropertiesResource, errors);
      if (systemProperties != null) {
	 map.put("systemProperties", systemProperties);
      }

      // Checking the size means a map without "startErrors" had no failed load or lookup recorded,
      // even if some resources were simply absent.
      final int n = errors.size();
      if (n > 0) {
	 map.put("startErrors", errors.toArray(StringUtil.EMPTY_LIST));
      }

      return map;
   }

   /**
    * Returns null both when the resource is absent, with nothing recorded, and when reading it
    * fails, with a message recorded. Callers can tell the two apart only by the errors list.
    */
   private static Properties loadFromResource(String name, List<String> errors) {
      InputStream in = AppSpecs.class.getResourceAsStream(name);
      if (in == null) {
	 return null;
      }

      Properties properties = new Properties();

      try {
	 // Closing the 64 KiB buffered stream in finally also closes the resource stream, even when
	 // load throws.
	 BufferedInputStream bin = new BufferedInputStream(in, 64*1024);
	 try {
	    properties.load(bin);
	 }
	 finally {
	    bin.close();
	 }
      }
      catch (IOException e) {
	 errors.add(Msg.msg("cannotLoadProperties", name, 
	    ThrowableUtil.reason(e)));
	 // Drops any partly loaded properties so that a failed read is treated like a missing
	 // resource.
	 properties = null;
      }

      return properties;
   }

   /**
    * The list is all or nothing: the first path that cannot be resolved records one message and
    * makes the whole result null, and later entries are not checked. For example, "a.xml\nb.xml"
    * with b.xml missing gives null and one resourceNotFound message for b.xml.
    */
   private static URL[] getURLs(Properties properties, String name, 
      List<String> errors) {

      URL[] result = null;

      String v = properties.getProperty(name);

      if (v != null) {
	 String[] values = StringUtil.split(v, '\n');
	 final int n = values.length;
	 // If the split yields no items, the result stays null rather than becoming an empty array.
	 if (n > 0) {
	    result = new URL[n];

	    for (int i = 0; i < n; ++i) {
	       result[i] = AppSpecs.class.getResource(values[i]);

	       if (result[i] == null) {
		  errors.add(Msg.msg("resourceNotFound", values[i]));
		  result = null;
		  break;
	       }
	    }
	 }
      }

      return result;
   }

   /**
    * Splits the same way as getURLs, but the names are neither checked nor loaded here. An empty
    * split result becomes null, so the caller adds no key.
    */
   private static String[] getClassNames(Properties properties, String name) {
      String[] classNames = null;

      String v = properties.getProperty(name);
      if (v != null) {
	 classNames = StringUtil.split(v, '\n');
	 if (classNames.length == 0) {
	    classNames = null;
	 }
      }

      return classNames;
   }
}

// end of AppSpecs.java
