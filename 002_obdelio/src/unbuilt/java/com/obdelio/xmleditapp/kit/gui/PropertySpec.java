/*
 * Collects system properties from "property" elements. The name comes from the start tag and the
 * value from the character data, and url="true" makes the value resolve against the parsed
 * document's URL. Each named property is stored by name in the property set, and createProperty
 * later installs it with System.setProperty.
 */
package com.obdelio.xmleditapp.kit.gui;

import java.io.PrintWriter;
import java.net.URL;

import org.xml.sax.Attributes;

final class PropertySpec extends GUIItemSpec
{
    // localName="property", attribute="name", mandatory.
    public String name;

    // character data, mandatory.
    public String value;

    // --------------------------------------------------------------------

    private URL baseURL;

    // --------------------------------------------------------------------

    public void startElement(String localName, Attributes attributes,
        GUISpec spec)
    {
        if ("property".equals(localName)) {
            if (systemId == null) {
                recordLocation(spec);
                name = getNMTOKEN(attributes, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }

                boolean url = getBoolean(attributes, "url", false);
                if (url)
                    baseURL = spec.getLocatorURL();
            } else {
                unknownChildElement(localName, spec);
            }

        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] ch, int start, GUISpec spec)
    {
        spec.popLoader();
        if (name != null) {
            // The value is built from the first start characters of ch.
            value = new String(ch, 0, start);

            if (baseURL != null) {
                // The trimmed value is resolved against the document URL; if resolution gives
                // null, the raw text is kept.
                URL url = resolveURL(value.trim(), baseURL);
                if (url != null)
                    // Normalized.
                    value = url.toExternalForm();
            }

            // Because this is a Map.put, a later property with the same name replaces the earlier
            // one.
            spec.propertySet.put(name, this);
        }
        // Cleared so the URL flag applies only to the element just ended.
        baseURL = null;
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("property "); out.print(name);
        out.print(" value="); out.println(value);
    }

    // --------------------------------------------------------------------

    /** Setting a system property.
     */
    public void createProperty(GUISpec spec)
    {
        System.setProperty(name, value);
    }
}
