/*
 * Collects the locations of translation properties files from <translation> elements and builds a
 * map from text in one language to text in the default locale's language. getMessageMap loads each
 * URL once into a static cache shared by all instances, then merges the maps in location order, so
 * later locations win on the same key. initMessageMap pairs a "…_xx.properties" file with its
 * counterpart for the default language. load appends one location per element, and save writes one
 * element per location.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.URIComponent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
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
import java.util.Set;

/**
 * {@code <translation>} configuration element information.
 */
public final class TranslationInfo extends Info {
    /**
     * Never null; the constructor turns null into an empty array.
     */
    private Location[] locations;

    /**
     * Maps from Properties URLs to message maps.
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
     * Copies the array on each append, so insertion order is kept for getMessageMap's merge.
     */
    public void addLocation(Location location) {
        int len = locations.length;
        Location[] newLocations = new Location[len+1];
        System.arraycopy(locations, 0, newLocations, 0, len);

        newLocations[len] = location;
        locations = newLocations;
    }

    /**
     * Returns the internal array itself.
     */
    public Location[] getLocations() {
        return locations;
    }

    ///////////////////////////////////////////////////////////
 
    public Map<String, String> getMessageMap() {
        // Null means no translation was configured.
        if (locations.length == 0) {
            return null;
        }
  
        Map<String, String>[] maps = new HashMap[locations.length];
 
        for (int i = 0; i < locations.length; ++i) {
            URL url = locations[i].url;

            Map<String, String> map = urlToMessageMap.get(url);
            if (map == null) {
                map = new HashMap<String, String>();
                // The map is cached before it is filled, so a file that fails to load is still
                // cached, as an empty map.
                urlToMessageMap.put(url, map);

                initMessageMap(url, map);
            }

            maps[i] = map;
        }
        
        // With one location, the cached map itself is returned, so any change a caller makes to it
        // alters the cache.
        if (maps.length == 1) {
            return maps[0];
        } else {
            HashMap<String, String> map = new HashMap<String, String>();

            for (int i = 0; i < maps.length; ++i) {
                // putAll in location order lets a later file override an earlier file's entries.
                map.putAll(maps[i]);
            }

            return map;
        }
    }

    /**
     * Fills map from each value in the "_xx" file to the value under the same key in the file for
     * the default language. For example, with an English default, "messages_fr.properties" pairs
     * with "messages_en.properties", and a key "save" with values "Enregistrer" and "Save" yields
     * "Enregistrer" to "Save". Any failure leaves map empty.
     */
    private static final void initMessageMap(URL url, Map<String, String> map) {
        String base = url.toExternalForm();

        // Must end with ".properties".
        if (!base.endsWith(".properties")) {
            return;
        }

        // Must end with "_xx.properties", where "xx" is a known language
        // code other than the language of the default locale.

        int pos = base.lastIndexOf('_');
        if (pos < 0) {
            return;
        }
        ++pos;

        int pos2 = base.indexOf('.', pos);
        // Exactly two characters must lie between the last '_' and the next '.', as in
        // "_fr.properties".
        if (pos2 != pos+2) {
            return;
        }

        String lang = base.substring(pos, pos2);
        if (!LanguageType.isKnownLanguage(lang)) {
            return;
        }

        String defaultLang = Locale.getDefault().getLanguage();
        // A file already in the default language needs no translation.
        if (lang.equals(defaultLang)) {
            return;
        }

        Properties baseProp = loadProperties(url);
        if (baseProp == null) {
            return; 
        }
        
        // Replaces the two-letter code with the default language, keeping the prefix and
        // ".properties".
        String newBase = 
            base.substring(0, pos) + defaultLang + base.substring(pos2);

        // Load the properties of the default language. First, try as a URL.
                
        Properties defaultProp = null;
                
        URL url2 = null;
        try {
            url2 = new URL(newBase);
        } catch (MalformedURLException exc) {
        } 
        // If newBase is not a valid URL or can't be read, the file is looked up on the class
        // loader by the name that URIComponent.getRawBaseName takes from newBase.
        if (url2 == null || (defaultProp = loadProperties(url2)) == null) {
            // Now, try as a resource.

            String res = URIComponent.getRawBaseName(newBase);
            url2 = TranslationInfo.class.getClassLoader().getResource(res);
            if (url2 != null) {
                defaultProp = loadProperties(url2);
            }
        }
        if (defaultProp == null) {
            return;
        }

        Set<Map.Entry<Object, Object>> set = baseProp.entrySet();
        // Keys missing from the default-language file are skipped. When two keys share a value,
        // the one iterated last wins.
        for (Map.Entry<Object, Object> entry : set) {
            String s = (String) entry.getKey();
            s = defaultProp.getProperty(s);
            
            if (s != null) {
                map.put((String) entry.getValue(), s);
            }
        }
    }

    /**
     * Returns null on any IOException, so callers only need to check for null.
     */
    private static final Properties loadProperties(URL url) {
        Properties prop = new Properties();

        try {
            loadProperties(url, prop);                    
            return prop;
        } catch (IOException exc) {  
            return null;
        }
    }

    /**
     * Properties.load(InputStream) reads the stream as ISO-8859-1. The finally block closes the
     * stream even when load throws.
     */
    private static final void loadProperties(URL url, Properties prop) throws IOException { 
        InputStream in = url.openStream();
        try {
            prop.load(in);
        } finally {
            in.close();
        }
    }

    ///////////////////////////////////////////////////////////

    @Override
    public boolean load(Element elem, PrefixToNamespace namespaces, 
                        List<LoadError> errorList) {
        Location location = null;
        String s = elem.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
        if (s != null && s.length() > 0) {
            try {
                // A malformed URL leaves location null, which is reported below as invalid.
                location = new Location(s, elem.getBaseURL());
            } catch (MalformedURLException exc) {
            }
        }

        if (location == null) {
            // Error: invalid or missing "location" attribute.
            LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                           "location");
            return false;
        }

        // Each <translation> element adds one more location rather than replacing earlier ones.
        addLocation(location);
        return true;
    }
    
    @Override
    public boolean save(NamespaceToPrefixes namespaces, Element report) {
        // Returns false when no location is configured, so nothing is written.
        if (locations.length == 0) {
            return false;
        }

        for (int i=0; i<locations.length; ++i) {
            Location location = locations[i];
                
            Name elemName = 
                Name.get(Namespace.CONFIGURATION, "translation");
            Element elem = new Element(elemName);
            report.appendChild(elem);
            
            // Writes the systemId, so load resolves the same location again.
            elem.putAttribute(LOCATION_ATTRIBUTE, location.systemId);
        }   

        return true;
    }
}
