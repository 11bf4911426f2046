/*
 * Holds the location of help content named by a configuration element and writes it back as a help
 * element. load builds a Location from the location attribute and the element's own location, and
 * replaces the stored value only when that succeeds. save writes nothing while no location is set.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;

public final class HelpInfo extends Info {
    /**
     * Null when built with the no-argument constructor, and stays null until a load succeeds.
     */
    private Location location;

    // -----------------------------------------------------------------------
    // Constructor(s)
    // -----------------------------------------------------------------------

    public HelpInfo() {
        this(null);
    }

    public HelpInfo(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    // -----------------------------------------------------------------------
    // Info overrides
    // -----------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
                        ArrayList loadErrors) {
        Location locationObj = null;

        String locationStr =
            element.getAnyURIAttribute(LOCATION_ATTRIBUTE, null);

        if (locationStr != null && locationStr.length() > 0) {
            try {
                // A MalformedURLException leaves locationObj null, so an unusable value and an
                // absent one produce the same missingOrInvalidAttribute error.
                locationObj =
                    new Location(locationStr, element.getLocation());
            } catch (MalformedURLException unused) {
                // Reported below as a missing or invalid attribute.
            }
        }

        // On failure the previously stored location is kept, so one bad entry does not clear a
        // good earlier one.
        if (locationObj == null) {
            LoadError.add(loadErrors, element,
                          "missingOrInvalidAttribute", "location");
            return false;
        }

        // Success.
        location = locationObj;
        return true;
    }

    public boolean save(NamespaceToPrefixes namespaceToPrefixes, Document doc) {
        if (location == null) {
            return false;
        }

        // --------------------------------------------------------------------

        Element contextElement = doc.getRootElement();

        Element info =
            new Element(Name.get(CONFIGURATION_NAMESPACE, "help"));
        contextElement.appendChild(info);

        // The Location's system ID is written, not the original attribute text.
        info.putAttribute(LOCATION_ATTRIBUTE, location.getSystemId());

        return true;
    }
}
