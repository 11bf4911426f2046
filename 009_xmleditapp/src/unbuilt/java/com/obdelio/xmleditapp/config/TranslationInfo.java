/*
 * Records the location of one .properties message file and turns it into a map from each of its
 * message texts to the same message in the default locale's language. getMessageMap builds that
 * map once per URL and keeps it in a static cache shared by all instances. initMessageMap derives
 * the name of the sibling file for the current language, finds it beside the first file or as a
 * class-path resource, and pairs values by key. load and save read and write the location through
 * a translation element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xsd.datatype.LanguageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class TranslationInfo extends Info
{
    public TranslationInfo()
    {	
	this(null);
    }

    public TranslationInfo(Location location)
    {
	this.location = location;
    }

    public Location getLocation()
    {
	return location;
    }

    public HashMap getMessageMap()
    {
	// With no location there is nothing to translate, and callers get null.
	if (location == null) {
	    return null;
	} else {
	    URL url = location.getURL();

	    // Share translation tables between configurations.
	    HashMap map = (HashMap)urlToMessageMap.get(url);
	    if (map == null) {
		// The map is cached before it is filled, so a file that yields no translations still
		// leaves an empty map that is never rebuilt.
		map = new HashMap();
		urlToMessageMap.put(url, map);
		initMessageMap(map);
	    }

	    return map;
	}
    }

    /**
     * Any mismatch returns early and leaves messageMap empty: the name must end in .properties and
     * carry a two-letter known language code between its last underscore and the next dot,
     * different from the default locale's language.
     */
    private void initMessageMap(HashMap messageMap)
    {
	URL url = location.getURL();

	URL folder = URLUtil.getDirectory(url);
	String name = URIUtil.unescape(URLUtil.getRawBaseName(url));

	if (!name.endsWith(".properties")) {
	    return;
	}

	// "_xx" where "xx" is some language code.
	int j = name.lastIndexOf('_');
	if (j < 0) {
	    return;
	}

	int i = j+1;
	int k = name.indexOf('.', i);
	// Requires exactly two characters: for "messages_en.properties", j is 8, i is 9 and the dot is
	// at 11, which equals i+2, while "messages_eng.properties" is rejected.
	if (k != i+2) {
	    return;
	}

	String language = name.substring(i, k);
	i = k;

	if (!LanguageType.isKnownLanguage(language)) {
	    return;
	}

	String currentLanguage = Locale.getDefault().getLanguage();
	// When the file is already in the current language, no map is needed.
	if (language.equals(currentLanguage)) {
	    return;
	}

	Properties properties = loadProperties(location.getURL());
	if (properties == null) {
	    return;
	}		

	// Swaps in the current language code and keeps the rest: with default language fr, the example
	// becomes "messages_fr.properties".
	String str = name.substring(0, j+1) + currentLanguage + 
	    name.substring(i);

	URL translationURL = null;
	try {
	    translationURL = new URL(folder, URIUtil.quotePath(str));
	} catch (MalformedURLException e) {
	    // Ignored
	}

	Properties translation = null;

	if (translationURL != null) {
	    translation = loadProperties(translationURL);
	}

	if (translation == null) {
	    // Falls back to a class-path resource with the bare file name when the sibling file is
	    // missing or unreadable.
	    ClassLoader classLoader = TranslationInfo.class.getClassLoader();

	    translationURL = classLoader.getResource(str);
	    if (translationURL != null) {
		translation = loadProperties(translationURL);
	    }
	}

	if (translation == null) {
	    return;
	}

	// For each key in the first file, the value there maps to the value under the same key in the
	// translation; keys missing from the translation are left out.
	Collection entries = ((Map)properties).entrySet();

	for (Iterator mi = entries.iterator(); mi.hasNext(); ) {
	    Map.Entry entry = (Map.Entry)mi.next();

	    Object messageKey = entry.getKey();
	    Object message = entry.getValue();

	    Object translatedMessage = translation.getProperty((String)messageKey);
	    if (translatedMessage != null) {
		messageMap.put(message, translatedMessage);
	    }
	}
    }

    private final static Properties loadProperties(URL url)
    {
	Properties properties = new Properties();

	// Any IOException yields null, so callers treat an unreadable file as absent.
	try {
	    loadProperties(url, properties);
	    return properties;
	} catch (IOException e) {
	    return null;
	}
    }

    private final static void loadProperties(URL url, Properties properties)
	throws IOException
    {
	URLConnection urlc = url.openConnection();

	// Turns off user interaction and caching so each load reads the current contents.
	urlc.setAllowUserInteraction(false);
	urlc.setUseCaches(false);
	urlc.setIfModifiedSince(0);

	InputStream inputStream = urlc.getInputStream();
	try {
	    properties.load(inputStream);
	} finally {
	    // Closes the stream whether or not parsing succeeds.
	    inputStream.close();
	}
    }

//---------------------------------------------------------------------
// Loading
//---------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
			ArrayList loadErrors)
    {
	Location translationLocation = null;

	String str = element.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, 
						null);
	if (str != null && str.length() > 0) {
	    try {
		translationLocation = 
		    new Location(str, element.getLocation());
	    } catch (MalformedURLException e) {
		// Ignored
	    }
	}

	if (translationLocation == null) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "location");
	    return false;
	}

	// Replaces any earlier location; the static cache is left as it is, since it is keyed by URL.
	this.location = translationLocation;
	return true;
    }

//---------------------------------------------------------------------
// Saving
//---------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes prefixes, Document doc)
    {
	if (location == null) {
	    return false;
	}

	Element element = 
	    new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, 
				 "translation"));
	doc.getRootElement().appendChild(element);

	element.putAttribute(Constants.LOCATION_ATTRIBUTE, 
			     location.getSystemId());

	return true;
    }

    private Location location;

    // Cache of message maps, keyed by translation URL.
    private static HashMap urlToMessageMap = new HashMap();
}
