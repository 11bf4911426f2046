/*
 * Collects the locations of translation property files and turns them into a map from message text
 * in each file's language to the same message in the default locale's language. load appends one
 * location per translation element, save writes them back in order, and getMessageMap builds or
 * reuses a per-URL map through initMessageMap and merges the results. The per-URL maps live in a
 * static cache shared by every instance.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.URIComponent;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

// Used to represent the <x:translation ... /> elements of the
// configuration file.

@SuppressWarnings("serial")
public final class TranslationInfo extends Info
{
    /**
     * Never null, because the constructor swaps null for an empty array; addLocation replaces the
     * array rather than writing into it.
     */
    private Location[] locations;

    // <URL, messageMap> pair. 
    private static HashMap<URL,Map<String,String>> urlToMessageMap =
        new HashMap<URL,Map<String,String>>();

    public TranslationInfo()
    {
        this(null/*locations*/);
    }

    public TranslationInfo(Location[] locations)
    {
        if (locations == null)
        {
            locations = new Location[0];
        }

        this.locations = locations;
    }

    public void addLocation(Location location)
    {
        int length = this.locations.length;
        Location[] a = new Location[length+1];
        System.arraycopy(this.locations, 0, a, 0, length);
        a[length] = location;

        this.locations = a;
    }

    public Location[] getLocations()
    {
        return locations;
    }

    // Merges translations taken from all supplied locations.

    public Map<String,String> getMessageMap()
    {
        // Returns null when there are no locations. A cache entry is stored before initMessageMap
        // fills it, so an unusable file is remembered as an empty map and not read again; since
        // the key is the URL alone, a later change of the default locale does not rebuild it. One
        // location returns the cached map itself; several are merged into a new map where later
        // locations win for the same source text.
        if (locations.length == 0)
        {
            return null;
        }

        Map<String,String>[] messageMaps = new Map[locations.length];
        for (int i = 0; i < locations.length; ++i)
        {
            URL url = locations[i].url;

            Map<String,String> messageMap = 
                urlToMessageMap.get(url);
            if (messageMap == null)
            {
                messageMap = new HashMap<String,String>();
                urlToMessageMap.put(url, messageMap);
                initMessageMap(url, messageMap);
            }

            messageMaps[i] = messageMap;
        }

        if (messageMaps.length == 1)
        {
            return messageMaps[0];
        }
        else
        {
            Map<String,String> m = new HashMap<String,String>();
            
            for (int i = 0; i < messageMaps.length; ++i)
            {
                m.putAll(messageMaps[i]);
            }

            return m;
        }
    }

    // Maps the messages of name_xx.properties to the messages having the
    // same keys in name_yy.properties, yy being the default language.

    private final static void initMessageMap(URL url, Map<String,String> messageMap)
    {
        // Example: for .../messages_fr.properties with default language en, i points at f, j
        // equals i+2, lang is fr, and the target becomes .../messages_en.properties. A URL without
        // such a two-letter suffix, with an unknown language, or already in the default language
        // leaves the map empty.
        String sURL = url.toExternalForm();
        if (!sURL.endsWith(".properties"))
        {
            return;
        }

        int i = sURL.lastIndexOf('_');
        if (i < 0)
        {
            return;
        }
        ++i;

        int j = sURL.indexOf('.', i);
        if (j != i+2)
        {
            return;
        }

        String lang = sURL.substring(i, j);
        if (!LanguageType.isKnownLanguage(lang))
        {
            return;
        }

        String targetLang = Locale.getDefault().getLanguage();
        if (lang.equals(targetLang))
        {
            return;
        }

        Properties baseProps = loadProperties(url);
        if (baseProps == null)
        {
            return;
        }

        // Make target URL.

        String sURL2 = sURL.substring(0, i) + targetLang + sURL.substring(j);
        URL url2 = null;
        
        try
        {
            url2 = new URL(sURL2);
        }
        catch (MalformedURLException e)
        {
        }

        Properties targetProps = null;

        if (url2 != null)
        {
            targetProps = loadProperties(url2);
        }        

        if (targetProps == null)
        {
            // Fall back to a resource found by the class loader.
            String base2 = URIComponent.getRawBaseName(sURL2);
            
            // The lookup uses the raw base name of the target URL.
            url2 = TranslationInfo.class.getClassLoader().getResource(base2);

            if (url2 != null)
            {
                targetProps = loadProperties(url2);
            }
        }
                
        if (targetProps == null)
        {
            return;
        }
        
        // Keys link the two files: each base value maps to the target value of the same key, and
        // keys missing from the target are skipped.
        Set<Map.Entry<Object,Object>> entries = baseProps.entrySet();
        Iterator<Map.Entry<Object,Object>> iter = entries.iterator();
        
        while (iter.hasNext())
        {
            Map.Entry<Object,Object> entry = iter.next();
            String key = (String) entry.getKey();
            String message = targetProps.getProperty(key);
            if (message != null)
            {
                messageMap.put((String) entry.getValue(), message);
            }
        }
    }

    private final static Properties loadProperties(URL url)
    {
        // Returns null when the URL cannot be read, so callers treat an unreadable file like an
        // absent one; Properties.load on a stream reads ISO 8859-1 text.
        Properties props = new Properties();

        try
        {
            loadProperties(url, props);
            return props;
        }
        catch (IOException e)
        {
            // Ignore silently.
        }
        
        return null;
    }
    
    private final static void loadProperties(URL url, Properties props)
        throws IOException
    {
        // The stream is closed in finally even when parsing fails.
        InputStream in = url.openStream();
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
    }

    public TranslationInfo copy()
    {
        // The copy shares the current array, but since addLocation replaces rather than modifies
        // it, later additions to either instance do not show in the other.
        return new TranslationInfo(getLocations());
    }

    // Load.

    public boolean load(Element element, LoadContext loadContext,
        List<LoadError> errors)
    {
        // An absent, empty or malformed location attribute is an error; a valid one is resolved
        // against the element's base URL and appended, so repeated translation elements
        // accumulate.
        Location location = null;

        String sLocation = element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);
        if (sLocation != null && sLocation.length() > 0)
        {
            try 
            {
                location = new Location(sLocation, element.getBaseURL());
            }
            catch (MalformedURLException e)
            {
            }
        }
        
        if (location == null)
        {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "location");
            return false;
        }
        
        addLocation(location);

        return true;
    }

    // Save.

    public boolean save(NamespaceToPrefixes prefixes, Element element)
    {
        // Writes one translation element per location in order, returning false when there is
        // none.
        if (locations.length == 0)
        {
            return false;
        }

        for (int i = 0; i < locations.length; ++i)
        {
            Location location = locations[i];
            Element translationElement = new Element(
                Name.get(Namespace.CONFIGURATION, "translation"));
            element.appendChild(translationElement);

            translationElement.putAttribute(
                LOCATION_ATTRIBUTE, location.systemId);
        }

        return true;
    }
}
