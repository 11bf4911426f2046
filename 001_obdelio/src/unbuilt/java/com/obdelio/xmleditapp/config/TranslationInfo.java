/*
 * Keeps the locations of translation property files named in configuration elements and turns them
 * into one map from source text to translated text. getMessageMap looks up each location's URL in
 * a static cache shared by every instance, building a missing entry through initMessageMap, then
 * returns that map or a merge of several. initMessageMap pairs a properties file whose name ends
 * with a two-letter language code with the matching file for the default locale's language. It
 * maps each value of the first file to the value stored under the same key in the second. load
 * appends one location per element, and save writes one translation element per location.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LocaleUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.wxs.datatype.LanguageType;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public final class TranslationInfo extends Info {
    private Location[] locations;
    
    /**
     * URL to message map, filled lazily by getMessageMap; entries are only ever added, so each URL
     * is read at most once.
     */
    private static HashMap<URL, Map<String, String>> urlToMessageMap =
	new HashMap<URL, Map<String, String>>();

    public TranslationInfo() {
	this(null);
    }

    public TranslationInfo(Location[] locations) {
	if (locations == null) {
	    locations = new Location[0];
	} 

	this.locations = locations;
    }

    /**
     * The new instance starts with the same array, but addLocation builds a new array instead of
     * writing into it, so the copy and the original diverge after the next add.
     */
    public TranslationInfo copy() {
	return new TranslationInfo(getLocations());
    }

    /**
     * Grows the array by one on each call; arrays already handed out by getLocations keep their
     * old contents.
     */
    public void addLocation(Location location) {
	int n = locations.length;

	Location[] locs = new Location[n + 1];
	System.arraycopy(locations, 0, locs, 0, n);
	locs[n] = location;
	locations = locs;
    }

    public Location[] getLocations() {
	return locations;
    }

    /**
     * Returns null, not an empty map, when there are no locations.
     */
    public Map<String, String> getMessageMap() {
	int n = locations.length;
	if (n == 0) {
	    return null;
	}

	@SuppressWarnings("unchecked")
	Map<String, String>[] maps = (Map<String, String>[]) new HashMap[n];
	
	for (int i = 0; i < n; ++i) {
	    URL url = locations[i].url;

	    Map<String, String> messages = urlToMessageMap.get(url);

	    if (messages == null) {
		messages = new HashMap<String, String>();
		// The empty map is cached before it is filled, so a URL whose file is unreadable or does
		// not qualify stays cached as empty and is not retried.
		urlToMessageMap.put(url, messages);
		initMessageMap(url, messages);
	    }

	    maps[i] = messages;
	}

	if (n == 1) {
	    // The cached map itself is returned here, not a copy.
	    return maps[0];
	}

	HashMap<String, String> messages = new HashMap<String, String>();
	// Merged in location order, so for a key found in several files the last location wins.
	for (int i = 0; i < n; ++i) {
	    messages.putAll(maps[i]);
	}
	return messages;
    }

    /**
     * Adds nothing unless the URL matches the pattern below and a localized file exists. Example:
     * ".../msgs_en.properties" with a default locale language of "fr" gives start just after '_',
     * end = start + 2 and language "en", then looks for ".../msgs_fr.properties".
     */
    private static final void initMessageMap(
	URL url, Map<String, String> messages) {

	String s = url.toExternalForm();

	if (! s.endsWith(".properties")) {
	    return;
	}

	int start = s.lastIndexOf('_');
	if (start < 0) {
	    return;
	}
	++start;

	int end = s.indexOf('.', start);
	// Requires exactly two characters between the last '_' and the next '.'; "_eng.properties"
	// fails, and a missing '.' gives -1, which fails too.
	if (end != start + 2) {
	    return;
	}

	// Does this URL end with "_xx.properties" where "xx" is 
	// an individual language code?
	String language = s.substring(start, end);
	if (! LanguageType.isKnownLanguage(language)) {
	    return;
	}

	String languageOfOS = 
	    LocaleUtil.getIndividualLanguageCode(Locale.getDefault());
	// A file already in the default locale's language needs no translation, so its map stays
	// empty.
	if (language.equals(languageOfOS)) {
	    return;
	}

	Properties defaultMessages = loadProperties(url);
	if (defaultMessages == null) {
	    return;
	}

	String localizedExtForm = 
	    s.substring(0, start) + languageOfOS + s.substring(end);

	URL localizedUrl = null;

	try {
	    localizedUrl = new URL(localizedExtForm);
	} catch (MalformedURLException ex) { 
	    localizedUrl = null;
	}
	
	Properties localizedMessages = null;

	if (localizedUrl != null) {
	    localizedMessages = loadProperties(localizedUrl);
	}

	// Otherwise, look for a class loader resource having the same
	// base name.

	if (localizedMessages == null) {
	    // Fallback: a class loader resource whose name is URIComponent.getRawBaseName of the
	    // localized form.
	    String resourceName = URIComponent.getRawBaseName(localizedExtForm);

	    localizedUrl = 
		TranslationInfo.class.getClassLoader().getResource(resourceName);
	    if (localizedUrl != null) {
		localizedMessages = loadProperties(localizedUrl);
	    }
	}

	if (localizedMessages == null) {
	    return;
	}

	// Key shared by both files joins the default text (the key's value in the first file) to its
	// localized text; keys missing from the localized file are skipped.
	for (Map.Entry<Object, Object> entry : defaultMessages.entrySet()) {
	    String source = (String) entry.getKey();
	    String target = localizedMessages.getProperty(source);

	    if (target != null) {
		messages.put((String) entry.getValue(), target);
	    }
	}
    }

    /**
     * Returns null on any IOException, so callers can tell an unreadable file from an empty one.
     */
    private static final Properties loadProperties(URL url) {
	Properties p = new Properties();

	try {
	    loadProperties(url, p);
	    return p; 
	} catch (IOException ex) {
	    return null;
	}
    }

    private static final void loadProperties(URL url, Properties p)
	throws IOException {

	// The stream is closed even when load throws.
	InputStream in = URLUtil.openStreamUseCache(url);
	try {
	    p.load(in);
	} finally {
	    in.close();
	}
    }

    // ---------------------------------------------------------------------
    // Configuration file
    // ---------------------------------------------------------------------

    public boolean load(Element elem, LoadContext context, 
			List<LoadError> errors) {
	Location location = null;

	String s = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
	if (s != null && s.length() > 0) {
	    try {
		location = new Location(s, elem.getBaseURL());
	    } catch (MalformedURLException ex) {
		location = null;
	    }
	}

	// A missing, empty or malformed location attribute records an error and leaves the locations
	// unchanged.
	if (location == null) {
	    LoadError.add(
		errors, elem, "missingOrInvalidAttribute", "location");
	    return false;
	}

	addLocation(location);
	return true;
    }

    public boolean save(NamespaceToPrefixes ntp, Element parentElem) {
	// Writes nothing and returns false when there are no locations.
	if (locations.length == 0) {
	    return false;
	}

	for (int i = 0; i < locations.length; ++i) {
	    Location location = locations[i];

	    Element elem = 
		new Element(Name.get(Namespace.CONFIGURATION, "translation"));
	    parentElem.appendChild(elem);

	    elem.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
	}

	return true;
    }
}
