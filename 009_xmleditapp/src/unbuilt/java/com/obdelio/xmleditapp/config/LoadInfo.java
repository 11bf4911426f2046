/*
 * Keeps the set of configuration locations to load. It reads each location from an element's
 * location attribute and writes the set back as load elements under a document's root. Equal
 * Location objects collapse into one entry, because each one is stored as both the key and the
 * value of a HashMap.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class
LoadInfo extends Info
{
    /**
     * Used as a set, with the same Location as both key and value.
     */
    private HashMap loaded;

    public
    LoadInfo()
    {
        this(null);
    }

    public
    LoadInfo(Location[] locations)
    {
        this.loaded = new HashMap();

        if (locations != null)
        {
            for (int i = 0; i < locations.length; ++i)
            {
                Location location = locations[i];
                loaded.put(location, location);
            }
        }
    }

    /**
     * The order follows HashMap iteration and is not defined; save sorts the locations before
     * writing them.
     */
    public Location[]
    getLocations()
    {
        Location[] ret = new Location[loaded.size()];
        loaded.values().toArray(ret);

        return ret;
    }

    public boolean
    load(Element child, PrefixToNamespace prefixTable, ArrayList errors)
    {
        Location location = null;

        String loc = child.getAnyURIAttribute(Constants.LOCATION_ATTRIBUTE, null);

        if (loc != null && loc.length() > 0)
        {
            try
            {
                // The attribute value is resolved against the child's own document location. A
                // malformed URL leaves location null, which is then reported like a missing
                // attribute.
                location = new Location(loc, child.getLocation());
            }
            catch (MalformedURLException ignored)
            {
                // Do nothing here
            }
        }

        if (location == null)
        {
            LoadError.add(errors, child, "missingOrInvalidAttribute", "location"); // NOI18N
            return false;
        }

        loaded.put(location, location); // OK if location already present

        return true;
    }

    /**
     * Returns false and writes nothing when no location is held. Otherwise it sorts by Location's
     * natural order, so the output does not depend on hash order, and appends one load element per
     * location to the owner's root element, carrying that location's system id.
     */
    public boolean
    save(NamespaceToPrefixes nspTable,
             Document owner)
    {
        if (loaded.size() == 0)
            return false;

        Location[] locations = getLocations();

        if (locations.length > 1)
            Arrays.sort(locations);

        Element root = owner.getRootElement();

        for (int i = 0; i < locations.length; ++i)
        {
            Location location = locations[i];

            Element e = new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, "load"));
            root.appendChild(e);

            e.putAttribute(Constants.LOCATION_ATTRIBUTE, location.getSystemId());
        }

        return true;
    }
}
