/*
 * Holds the RELAX NG schema reference of a configuration: its location, whether it uses the
 * compact syntax, and an optional encoding. load checks all three attributes before assigning any
 * field, so a rejected element leaves the previous values in place. save writes a relaxng element
 * only when a location is set. copy builds a new instance that shares the same Location object.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.List;

/**
 * <configuration ...>
 *     <relaxng location="..."
 *              compactSyntax="false|true"?
 *              encoding="..."?/>
 * </configuration>
 */
public final class RelaxngInfo extends Info
{
    /**
     * Stays null until a successful load or the three-argument constructor supplies a location;
     * save treats null as nothing to write.
     */
    private Location location;
    private boolean compactSyntax;
    private String encoding;

    public RelaxngInfo()
    {
        super();

        this.location = null;
        this.compactSyntax = false;
        this.encoding = null;
    }

    public RelaxngInfo(Location location, boolean compactSyntax, String encoding)
    {
        super();

        this.location = location;
        this.compactSyntax = compactSyntax;
        this.encoding = encoding;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isCompactSyntax() {
        return compactSyntax;
    }

    public String getEncoding() {
        return encoding;
    }

    public RelaxngInfo copy() {
        return new RelaxngInfo(getLocation(), isCompactSyntax(), getEncoding());
    }

    public boolean load(Element element, LoadContext context,
        List<LoadError> errorList)
    {
        Location location = null;

        String locationURI = element.getAnyURIAttribute(
            LOCATION_ATTRIBUTE, null);

        if (locationURI != null && locationURI.length() > 0) {
            // The two reserved identifiers are matched exactly and built with the one-argument
            // Location constructor, instead of being resolved against the element's base URL.
            if (SCHEMA_FOR_RELAXNG.equals(locationURI)) {
                location = new Location(SCHEMA_FOR_RELAXNG);
            } else if (SCHEMA_FOR_SCHEMATRON.equals(locationURI)) {
                location = new Location(SCHEMA_FOR_SCHEMATRON);
            } else {
                try {
                    location = new Location(locationURI, element.getBaseURL());
                } catch (MalformedURLException ignored) {
                }
            }
        }

        // This covers an absent or empty attribute as well as a URI that does not form a valid
        // URL.
        if (location == null) {
            LoadError.add(errorList, element, "missingOrInvalidAttribute",
                "location");
            return false;
        }

        boolean compactSyntax;
        if (element.hasAttribute(COMPACT_SYNTAX_ATTRIBUTE)) {
            compactSyntax = element.getBooleanAttribute(
                COMPACT_SYNTAX_ATTRIBUTE, false);
        } else {
            // Without an explicit attribute, the syntax follows the file extension in exactly two
            // spellings: "s.rnc" and "s.RNC" give true, while "s.rng" or "s.Rnc" give false.
            // locationURI cannot be null here, because a null or empty one has already returned
            // above.
            compactSyntax = locationURI.endsWith(".rnc") ||
                locationURI.endsWith(".RNC");
        }

        String encoding = null;
        if (element.hasAttribute(ENCODING_ATTRIBUTE)) {
            encoding = element.getNmtokenAttribute(ENCODING_ATTRIBUTE, null);
            // An encoding that is present but not a valid name token is an error, while an absent
            // one leaves encoding null.
            if (encoding == null) {
                LoadError.add(errorList, element, "invalidAttribute", "encoding");
                return false;
            }
        }

        // The fields are assigned together only after every check has passed, so the state changes
        // all at once or not at all.
        this.location = location;
        this.compactSyntax = compactSyntax;
        this.encoding = encoding;

        return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element preparedElement)
    {
        if (location == null) {
            return false;
        }

        Element relaxngElement = new Element(RELAXNG_ELEMENT);
        preparedElement.appendChild(relaxngElement);

        relaxngElement.putAttribute(LOCATION_ATTRIBUTE, location.systemId);

        // compactSyntax is written only when true; on reload, an absent attribute is inferred
        // again from the location's extension.
        if (compactSyntax) {
            relaxngElement.putAttribute(COMPACT_SYNTAX_ATTRIBUTE,
                Boolean.toString(compactSyntax));
        }

        if (encoding != null) {
            relaxngElement.putAttribute(ENCODING_ATTRIBUTE, encoding);
        }
        return true;
    }

    // ----------------------------------------------------------------------

    public static final Name RELAXNG_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "relaxng");

    public static final Name COMPACT_SYNTAX_ATTRIBUTE =
        Name.get(Namespace.NONE, "compactSyntax");

    public static final Name ENCODING_ATTRIBUTE =
        Name.get(Namespace.NONE, "encoding");

    public static final String SCHEMA_FOR_RELAXNG = "xxe-schema-for-relaxng";

    public static final String SCHEMA_FOR_SCHEMATRON =
        "xxe-schema-for-schematron";
}
