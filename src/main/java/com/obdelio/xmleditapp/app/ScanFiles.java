/*
 * Finds add-ons at startup and records them in an app-spec map. scanFiles(Map) locates the install
 * directory from the class path, the user preferences directory, proxy settings and the XXE_GUI
 * property, then the four-argument scanFiles walks the add-on sources returned by addonDirs. Local
 * directories go through doScanAddonDir and remote "@URL" listings through scanAddonListing. Both
 * sort each file into the shared instance lists (jars, plugin class names per service,
 * configurations, catalogs, GUI customizations, error messages), which are then copied into the
 * map as arrays. The lists are never cleared, so a second scan on one instance adds to the first
 * one's results.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.netutil.ProxyUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.JarUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppSpecKeys;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;

public class ScanFiles
   implements AppSpecKeys
{
   /**
    * Orders URLs by base name with null names first; used to sort configuration URLs within one
    * add-on source, e.g. b.xxe, a.xxe becomes a.xxe, b.xxe.
    */
   protected static final class CompareURLByBaseName implements Comparator<URL>
   {
      public int compare(URL u1, URL u2)
      {
         final String name1 = URLUtil.getBaseName(u1);
         final String name2 = URLUtil.getBaseName(u2);

         if (name1 == null && name2 == null)
            return 0;
         else if (name1 != null && name2 != null)
            return name1.compareTo(name2);
         else
            return (name1 == null ? -1 : 1);
      }
   }

   protected static final CompareURLByBaseName compareURLByBaseName =
      new CompareURLByBaseName();

   protected static final class Listing
   {
      public final String[] paths;
      public final URL baseURL;

      public Listing(String[] paths, URL baseURL)
      {
         this.paths = paths;
         this.baseURL = baseURL;
      }
   }

   /**
    * Always performs the full scan; QuickScanFiles overrides this with a cache check before the
    * same scan.
    */
   public void scanFiles(Map<String, Object> appSpecs)
      throws RuntimeException
   {
      File installDir = installDir();
      if (installDir == null)
         throw new RuntimeException(Msg.msg("installDirNotFound"));
      
      appSpecs.put("installDirectory", installDir);

      File userPreferencesDir = userPreferencesDir();
      if (userPreferencesDir != null)
         appSpecs.put("userPreferencesDirectory", userPreferencesDir);

      Properties preferenceProperties = configureProxies(userPreferencesDir);
      if (preferenceProperties != null)
         appSpecs.put("preferenceProperties", preferenceProperties);

      String guiSpecLocation = getNonEmptyProperty(guiSpecProperty);
      if (guiSpecLocation != null)
         appSpecs.put("guiSpecLocation", guiSpecLocation);

      scanFiles(installDir, userPreferencesDir, true, appSpecs);
   }

   /**
    * A key is put only when its list is non-empty, so an existing map value for that key is left
    * unchanged when nothing was found.
    */
   public void scanFiles(File installDir, 
                         File userPreferencesDir,
                         boolean checkOsArch,
                         Map<String, Object> appSpecs)
   {
      // Must run before the copies below because it fills the instance lists they read.
      scanAddonDirs(installDir, userPreferencesDir, checkOsArch);
      
      if (drivePluginClassNameList.size() > 0) {
         appSpecs.put("drivePluginClassNames",
                      drivePluginClassNameList.toArray(StringUtil.EMPTY_LIST));
      }

      if (foProcessorPluginClassNameList.size() > 0) {
         appSpecs.put("foProcessorPluginClassNames",
                      foProcessorPluginClassNameList.toArray(StringUtil.EMPTY_LIST));
      }

      if (imageToolkitPluginClassNameList.size() > 0) {
         appSpecs.put("imageToolkitPluginClassNames",
                      imageToolkitPluginClassNameList.toArray(StringUtil.EMPTY_LIST));
      }

      if (spellCheckerPluginClassNameList.size() > 0) {
         appSpecs.put("spellCheckerPluginClassNames",
                      spellCheckerPluginClassNameList.toArray(StringUtil.EMPTY_LIST));
      }

      if (configurationList.size() > 0) {
         appSpecs.put("configurationURLs",
                      configurationList.toArray(URLUtil.EMPTY_LIST));
      }

      if (xmlCatalogList.size() > 0) {
         appSpecs.put("xmlCatalogURLs",
                      xmlCatalogList.toArray(URLUtil.EMPTY_LIST));
      }

      if (guiCustomizationList.size() > 0) {
         appSpecs.put("guiCustomizationURLs",
                      guiCustomizationList.toArray(URLUtil.EMPTY_LIST));
      }

      if (jarList.size() > 0) {
         appSpecs.put("jarURLs",
                      jarList.toArray(URLUtil.EMPTY_LIST));
      }

      // Problems found while scanning are collected as messages under startErrors instead of
      // stopping startup.
      if (errorList.size() > 0) {
         appSpecs.put("startErrors",
                      errorList.toArray(StringUtil.EMPTY_LIST));
      }
   }

   /**
    * Scans class path entries in order and stops at the first usable match. An existing xxe.jar
    * file gives its grandparent, e.g. /opt/app/bin/xxe.jar gives /opt/app; an existing directory
    * named class gives its parent, e.g. /src/app/class gives /src/app. Entries that do not exist
    * are skipped, and a canonicalization failure ends the search with null.
    */
   public static File installDir()
   {
      final String value = System.getProperty("java.class.path");
      if (value == null)
         return null;

      File t = null;

      final String[] paths = StringUtil.split(value, File.pathSeparatorChar);
      for (String p : paths) {
         p = p.trim();
         if (p.length() == 0)
            continue;

         // endsWith is a cheap filter; classpathPartMatches then requires a whole path component,
         // so myxxe.jar is not accepted.
         if (p.endsWith("xxe.jar") && classpathPartMatches(p, "xxe.jar")) {
            final File f = new File(p);

            if (f.isFile()) {
               try {
                  t = f.getCanonicalFile();
               } catch (IOException ignored) {
                  // Ignore.
                  t = null;
                  break;
               }

               // Near a filesystem root the parent chain can run out, leaving null.
               t = t.getParentFile();
               if (t != null)
                  t = t.getParentFile();

               break;
            }
         } else if (p.endsWith("class") && classpathPartMatches(p, "class")) {
            final File f = new File(p);

            if (f.isDirectory()) {
               try {
                  t = f.getCanonicalFile();
               } catch (IOException ignored) {
                  t = null;
                  break;
               }

               t = t.getParentFile();
               
               break;
            }
         }
      }

      return t;
   }

   /**
    * True when value equals suffix or ends with a separator followed by suffix; where the
    * separator is not '/', a '/' is accepted as well, e.g. C:/app/bin/xxe.jar on Windows.
    */
   protected static boolean classpathPartMatches(String value, String suffix)
   {
      if (value.equals(suffix))
         return true;

      if (value.endsWith(File.separatorChar + suffix))
         return true;

      if (File.separatorChar != '/' && value.endsWith('/' + suffix))
         return true;

      return false;
   }

   /**
    * A non-empty XXE_PREFS_DIR replaces the preferences directory held by SystemUtil. The property
    * is then cleared, so only the first call applies it and later calls return what SystemUtil
    * holds. If canonicalization fails, the default is kept.
    */
   public static final File userPreferencesDir()
   {
      final String xxePrefsDir = getNonEmptyProperty(userPreferencesDirProperty);

      if (xxePrefsDir != null) {
         // XXE_PREFS_DIR overrides the default user preferences directory.

         System.clearProperty(userPreferencesDirProperty);

         try {
            SystemUtil.setUserPreferencesDir(new File(xxePrefsDir).getCanonicalFile());
         } catch (IOException ignored) {
            // Ignore.
         }
      }

      return SystemUtil.userPreferencesDir();
   }

   /**
    * Returns null when java.net.useSystemProxies is set. Otherwise preferences.properties is
    * passed to ProxyUtil only if it exists as a file, else null is passed.
    */
   protected static final Properties configureProxies(File userPreferencesDir)
   {
      // If java.net.useSystemProxies has been specified explicitly,
      // configureProxies() must *not* be called...

      if (System.getProperty("java.net.useSystemProxies") != null)
         return null;

      File preferencesFile = null;

      if (userPreferencesDir != null)
         preferencesFile = new File(userPreferencesDir, 
                                    "preferences.properties");
      if (preferencesFile != null && !preferencesFile.isFile())
         preferencesFile = null;

      return ProxyUtil.configureProxies(preferencesFile);
   }

   protected static final String addonPathProperty = "XXE_ADDON_PATH";
   protected static final String guiSpecProperty = "XXE_GUI";
   protected static final String userPreferencesDirProperty = "XXE_PREFS_DIR";

   /**
    * Sources are scanned in the order addonDirs returns them. Plugin class names skip duplicates,
    * so the first source that provides a class name fixes its position; jarList also follows this
    * order.
    */
   protected void scanAddonDirs(File installDir, 
                                File userPreferencesDir, 
                                boolean checkOsArch)
   {
      final Object[] list = addonDirs(installDir, userPreferencesDir);

      for (Object p : list) {
         if (p instanceof Listing) {
            Listing listing = (Listing) p;
            scanAddonListing(listing.paths, listing.baseURL, checkOsArch);
         } else 
            scanAddonDir((File) p, checkOsArch);
      }
   }

   /**
    * Order: the preferences addon directory, then the XXE_ADDON_PATH entries left to right, then
    * the install addon directory. A set XXE_ADDON_PATH drops the install directory unless it ends
    * with ";+", e.g. "/a;/b;+" gives preferences addon, /a, /b, install addon.
    */
   protected Object[] addonDirs(File installDir, File userPreferencesDir)
   {
      final ArrayList<Object> list = new ArrayList<Object>();

      if (userPreferencesDir != null && userPreferencesDir.isDirectory()) {
         final File dir = new File(userPreferencesDir, addonBaseName);
         if (dir.isDirectory())
            list.add(dir);
      }

      // ---

      boolean includeInstallDir = true;

      String value = getNonEmptyProperty(addonPathProperty);
      if (value != null) { 
         if (value.endsWith(";+"))
            value = value.substring(0, value.length() - 2);
         else
            includeInstallDir = false;

         final String[] paths = StringUtil.split(value, ';');

         for (String p : paths) {
            p = p.trim();
            if (p.length() == 0)
               continue;

            // An "@" entry names a URL whose content is split into paths. A bad URL, a load
            // failure or an empty list each records an error and skips only that entry.
            if (p.startsWith("@")) {
               URL url = null;
               String html = null;
               String[] paths2 = null;

               final String urlString = p.substring(1);
               try {
                  url = new URL(urlString);
               } catch (MalformedURLException ex) {
                  errorList.add(Msg.msg("badSystemProperty1", 
                                        addonPathProperty, urlString));
                  continue;
               }

               try {
                  html = URLUtil.loadString(url);
               } catch (IOException ex) {
                  errorList.add(Msg.msg("badSystemProperty2", 
                                        addonPathProperty, 
                                        urlString, ex.getMessage()));
                  continue;
               }

               paths2 = StringUtil.split(html);

               if (paths2.length == 0) {
                  errorList.add(Msg.msg("badSystemProperty3", 
                                        addonPathProperty, urlString));
                  continue;
               }

               list.add(new Listing(paths2, url));
            } else {
               File dir = null;

               // An entry may be written as a URL or as a plain path; when the URL form yields no
               // File, the text is taken as a path.
               try {
                  dir = URLUtil.urlToFile(new URL(p));
               } catch (MalformedURLException ignored) {
                  // Nothing;
               }

               if (dir == null)
                  dir = new File(p);

               try {
                  dir = dir.getCanonicalFile();
               } catch (IOException ignored) {
                  dir = null;
               }

               // Missing or non-directory entries are reported in errorList rather than thrown.
               if (dir != null && dir.isDirectory())
                  list.add(dir);
               else
                  errorList.add(Msg.msg("badSystemProperty4",
                                        addonPathProperty, p));
            }
         }
      }

      // ---

      if (includeInstallDir) {
         final File dir = new File(installDir, addonBaseName);
         if (dir.isDirectory())
            list.add(dir);
      }

      // ---

      final Object[] t = new Object[list.size()];
      list.toArray(t);
      
      return t;
   }

   /**
    * Returns the trimmed property value, or null when it is unset or blank.
    */
   protected static final String getNonEmptyProperty(String name)
   {
      String t = System.getProperty(name);

      if (t != null) {
         t = t.trim();
	 if (t.length() == 0)
	    t = null;
      }

      return t;
   }

   // Relative to the user preferences directory and to the install directory.

   protected static final String addonBaseName = "addon";

   /**
    * Classifies remote paths the same way doScanAddonDir classifies files, but without recursion
    * or removal markers. This listing's configurations are sorted among themselves, then appended
    * after those of earlier sources.
    */
   protected void scanAddonListing(String[] paths, URL baseURL, boolean checkOsArch)
   {
      final ArrayList<URL> configurationList2 = new ArrayList<URL>();

      for (int i = 0; i < paths.length; i++) {
         String path = paths[i];

         // Paths without a base name are skipped.
         final String name = URIComponent.getBaseName(path);
	 if (name == null)
	    continue;

	 if (name.endsWith(".jar")) {
            // With checkOsArch set, a jar whose name does not match the current OS and
            // architecture is ignored entirely.
            if (checkOsArch && !OsArchUtil.matchesOsArch(name))
               continue;

            final URL url = createURL(baseURL, path);
            if (url == null)
               continue;

	    // Every accepted jar is added, even a plugin jar whose service lookup fails below.
	    jarList.add(url);

	    // A plugin contributes the first provider of its service; a class name already listed is
	    // not added again.
	    if (name.endsWith(drivePluginSuffix)) {
	       final String className = serviceImpl(url, drivePluginService);

	       if (className != null &&
                   !drivePluginClassNameList.contains(className))
                  drivePluginClassNameList.add(className);
	    } else if (name.endsWith(foProcessorPluginSuffix)) {
	       final String className = serviceImpl(url, foProcessorPluginService);
	       
	       if (className != null && 
                   !foProcessorPluginClassNameList.contains(className))
                  foProcessorPluginClassNameList.add(className);
	    } else if (name.endsWith(imageToolkitPluginSuffix)) {
	       final String className = serviceImpl(url, imageToolkitPluginService);

	       if (className != null && 
                   !imageToolkitPluginClassNameList.contains(className))
                  imageToolkitPluginClassNameList.add(className);
	    } else if (name.endsWith(spellCheckerPluginSuffix)) {
	       final String className = serviceImpl(url, spellCheckerPluginService);

	       if (className != null && 
                   !spellCheckerPluginClassNameList.contains(className))
                  spellCheckerPluginClassNameList.add(className);
	    }
	 } else if (name.endsWith(dictionarySuffix)) {
            final URL url = createURL(baseURL, path);
            if (url == null)
               continue;

	    jarList.add(url);
	 } else if (name.endsWith(configurationSuffix)) {
            final URL url = createURL(baseURL, path);
            if (url == null)
               continue;

	    configurationList2.add(url);
	 } else if (name.endsWith(xmlCatalogSuffix)) {
            final URL url = createURL(baseURL, path);
            if (url == null)
               continue;

	    xmlCatalogList.add(url);
	 } else if (guiCustomizationBaseName.equals(name)) {
            final URL url = createURL(baseURL, path);
            if (url == null)
               continue;

	    guiCustomizationList.add(url);
	 }
      }

      if (configurationList2.size() > 1)
         Collections.sort(configurationList2, compareURLByBaseName);

      configurationList.addAll(configurationList2);
   }

   /**
    * Resolves path against baseURL; on failure it records an error and returns null so the caller
    * skips the path.
    */
   protected URL createURL(URL baseURL, String path)
   {
      URL t = null;

      try {
         t = new URL(baseURL, path);
      } catch (MalformedURLException ignored) {
         /* nothing */
      }

      if (t == null) {
         errorList.add(Msg.msg("badSystemProperty5",
                               addonPathProperty, 
                               path, baseURL));
      }

      return t;
   }

   /**
    * Reads the jar's service provider table and returns only the first provider of the service. An
    * IO error, or a jar with no provider for the service, records an error and returns null.
    */
   protected String serviceImpl(URL url, String service)
   {
      Map<String, String[]> providers = null;

      try {
         providers = JarUtil.getServiceProviders(url);
      } catch (IOException ex) {
         errorList.add(Msg.msg("cannotLoadPluginJar", 
                               url, ThrowableUtil.reason(ex)));
         return null;
      }

      final String[] list = providers.get(service);

      if (list == null || list.length <= 0) {
         errorList.add(Msg.msg("notAPluginJar", url, service));
         return null;
      } else
         return list[0];
   }

   /**
    * Configurations from the whole tree, subdirectories included, are sorted together by base name
    * before being appended.
    */
   protected void scanAddonDir(File addonDir, boolean checkOsArch)
   {
      final ArrayList<URL> configurationList2 = new ArrayList<URL>();

      doScanAddonDir(addonDir, checkOsArch, configurationList2);

      if (configurationList2.size() > 1)
         Collections.sort(configurationList2, compareURLByBaseName);

      configurationList.addAll(configurationList2);
   }

   /**
    * Recurses into subdirectories. A directory that contains the removal marker is deleted instead
    * of scanned.
    */
   protected void doScanAddonDir(File dir, 
                                 boolean checkOsArch,
                                 ArrayList<URL> configurationList2)
   {
      // listFiles returns null when the directory cannot be read or is no longer a directory.
      File[] list = dir.listFiles();
      if (list == null) {
         errorList.add(Msg.msg("cannotListDir", dir));
         return;
      }

      // listFiles gives no fixed order; only configurations are sorted later, so jars, catalogs
      // and GUI customizations keep the listing order.
      for (int i = 0; i < list.length; i++) {
         File f = list[i];

	 if (f.isDirectory()) {
            // If removal fails, the directory is neither scanned nor removed during this start.
            if (isMarkedAsRemoved(f))
	       removeMarked(f);
	    else
	       doScanAddonDir(f, checkOsArch, configurationList2);

	    continue;
         }

         final String name =  f.getName();

	 if (name.endsWith(".jar")) {
            if (checkOsArch && !OsArchUtil.matchesOsArch(name))
               continue;

            final URL url = FileUtil.fileToURL(f);
	    jarList.add(url);

	    if (name.endsWith(drivePluginSuffix)) {
	       final String className = serviceImpl(url, drivePluginService);

	       if (className != null &&
                   !drivePluginClassNameList.contains(className)) {
		  drivePluginClassNameList.add(className);
               }
	    } else if (name.endsWith(foProcessorPluginSuffix)) {
	       final String className = serviceImpl(url, foProcessorPluginService);
	       
	       if (className != null && 
                   !foProcessorPluginClassNameList.contains(className)) {
		  foProcessorPluginClassNameList.add(className);
               }
	    } else if (name.endsWith(imageToolkitPluginSuffix)) {
	       final String className = serviceImpl(url, imageToolkitPluginService);

	       if (className != null && 
                   !imageToolkitPluginClassNameList.contains(className)) {
		  imageToolkitPluginClassNameList.add(className);
               }
	    } else if (name.endsWith(spellCheckerPluginSuffix)) {
	       final String className = serviceImpl(url, spellCheckerPluginService);

	       if (className != null && 
                   !spellCheckerPluginClassNameList.contains(className)) {
		  spellCheckerPluginClassNameList.add(className);
               }
	    }
	 } else if (name.endsWith(dictionarySuffix)) {
            // no serviceImpl(url, "") check here.

	    jarList.add(FileUtil.fileToURL(f));
	 } else if (name.endsWith(configurationSuffix)) {
	    configurationList2.add(FileUtil.fileToURL(f));
	 } else if (name.endsWith(xmlCatalogSuffix)) {
	    xmlCatalogList.add(FileUtil.fileToURL(f));
	 } else if (guiCustomizationBaseName.equals(name)) {
	    guiCustomizationList.add(FileUtil.fileToURL(f));
	 }
      }
   }

   protected static final String drivePluginSuffix = "_vdrive.jar";
   protected static final String foProcessorPluginSuffix = "_foprocessor.jar";
   protected static final String imageToolkitPluginSuffix = "_imagetoolkit.jar";
   protected static final String spellCheckerPluginSuffix = "_spellchecker.jar";

   protected static final String drivePluginService =
      "com.obdelio.xmleditapp.vdrive.DriveFactory";

   protected static final String foProcessorPluginService =
      "com.obdelio.foprocessor.FOProcessor";

   protected static final String imageToolkitPluginService =
      "com.obdelio.xmledit.imagetoolkit.ImageToolkit";

   protected static final String spellCheckerPluginService =
      "com.obdelio.xmledit.spellchecker.SpellCheckerFactory";

   protected static final String configurationSuffix = ".xxe";
   /**
    * This suffix matches both catalog.xml and names such as docbookCatalog.xml.
    */
   protected static final String xmlCatalogSuffix = "atalog.xml";
   protected static final String dictionarySuffix = ".dar";

   protected static final String guiCustomizationBaseName = "customize.xxe_gui";

   protected static final String removedMarkerFilename = "__REMOVED_XXE_ADDON__";

   /**
    * Deletes the directory only when its parent is writable; returns false otherwise.
    */
   protected static final boolean removeMarked(File dir)
   {
      final File parentDir = dir.getParentFile();

      if (parentDir != null && parentDir.canWrite())
	 return FileUtil.doDeleteFileOrDir(dir);
      else
	 return false;
   }

   public static final boolean isMarkedAsRemoved(File dir)
   {
      final File marker = new File(dir, removedMarkerFilename);
      return marker.exists();
   }

   /**
    * Renames the add-on's jar to the marker name inside the add-on directory, so the next scan of
    * its parent deletes the whole directory. Returns false for a null name or a missing file.
    */
   public static boolean markAsRemoved(File addonDir, String jarName)
   {
      if (jarName == null)
	 return false;

      final File from = new File(addonDir, jarName);

      if (from.isFile()) {
         final File to = new File(addonDir, removedMarkerFilename);
	 return retryRename(from, to);
      } else
         return false;
   }

   /**
    * One rename attempt. On Windows, if the target does not exist, a failure is retried once after
    * a one-second sleep; an interrupt during the sleep is ignored.
    */
   public static boolean retryRename(File from, File to)
   {
      if (from.renameTo(to)) {
	 return true;
      } else if (SystemUtil.IS_WINDOWS && !to.exists()) {
	 // Try again after 1 second (Windows only).
	 try { Thread.sleep(1000); } catch (InterruptedException ignored) { /* */ }
	 return from.renameTo(to);
      } else
	 return false;
   }

   /**
    * Accumulators shared by all scan methods of this instance and never cleared.
    */
   protected ArrayList<URL> jarList = new ArrayList<URL>();

   protected ArrayList<String> drivePluginClassNameList = new ArrayList<String>();
   protected ArrayList<String> foProcessorPluginClassNameList = new ArrayList<String>();
   protected ArrayList<String> imageToolkitPluginClassNameList = new ArrayList<String>();
   protected ArrayList<String> spellCheckerPluginClassNameList = new ArrayList<String>();

   protected ArrayList<URL> configurationList = new ArrayList<URL>();
   protected ArrayList<URL> xmlCatalogList = new ArrayList<URL>();
   protected ArrayList<URL> guiCustomizationList = new ArrayList<URL>();
   /**
    * Messages from every scanning step, published as startErrors.
    */
   protected ArrayList<String> errorList = new ArrayList<String>();
}
