/*
 * Holds the settings of one relaxng configuration element: a required schema Location and an
 * optional name, syntax code and encoding. load checks every attribute into local variables and
 * assigns the fields only after all checks pass, so a failed load keeps the previous values and
 * records one LoadError. save writes the same attributes back and skips any that are unset, so a
 * loaded instance round-trips.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.RelaxngSyntax;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * XMLEditApp configuration: info about a <code>&lt;relaxng&gt;</code>
 * element.
 *
 * @exclude
 */
public final class RelaxngInfo extends Info implements RelaxngSyntax
{
    private Location location;
    private String   name;
    /**
     * 0 when the compact-syntax attribute is absent, 1 when it is false, 2 when it is true; it is
     * stored as a byte, so constructor values outside -128..127 wrap.
     */
    private byte     syntax;
    private String   encoding;

    public RelaxngInfo()
    {
        // With a null location this instance saves nothing until a load succeeds.
        this(null, null, 0, null);
    }

    public RelaxngInfo(Location location, String name, int syntax,
                       String encoding)
    {
        this.location = location;
        this.name = name;
        this.syntax = (byte) syntax;
        this.encoding = encoding;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getName()
    {
        return name;
    }

    public int getSyntax()
    {
        return syntax;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public boolean load(Element root, PrefixToNamespace p2ns,
                        ArrayList errors)
    {
        Location location = null;

        String location0 = root.getAnyURIAttribute
            (Constants.LOCATION_ATTRIBUTE, null);
        // An absent attribute, an empty one, or one that Location rejects as malformed all lead to
        // the same missingOrInvalidAttribute error.
        if (location0 != null && location0.length() > 0) {
            try {
                location = new Location(location0, root.getLocation());
            } catch (MalformedURLException ignored) {
                // Ignored.
            }
        }

        if (location == null) {
            LoadError.add(errors, root, "missingOrInvalidAttribute",
                          "location");

            return false;
        }

        String name = root.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
        // A missing name is allowed and stays null, but a name attribute that is present and empty
        // is rejected.
        if (name != null && name.length() == 0) {
            LoadError.add(errors, root, "invalidAttribute", "name");

            return false;
        }

        int syntax = 0; // unspecified
        // hasAttribute is checked first so that an absent attribute gives 0 rather than the 1 that
        // the false default would produce.
        if (root.hasAttribute(Constants.COMPACT_SYNTAX_ATTRIBUTE)) {
            if (root.getBooleanAttribute(Constants.COMPACT_SYNTAX_ATTRIBUTE,
                                         false)) {
                syntax = 2;
            } else {
                syntax = 1;
            }
        }

        String encoding = null;
        if (root.hasAttribute(Constants.ENCODING_ATTRIBUTE)) {
            encoding = root.getNmtokenAttribute(Constants.ENCODING_ATTRIBUTE,
                                                null);
            // The attribute is present but getNmtokenAttribute returned no value, so it is
            // reported as an error rather than treated as absent.
            if (encoding == null) {
                LoadError.add(errors, root, "invalidAttribute", "encoding");

                return false;
            }
        }

        this.location = location;
        this.name = name;
        this.syntax = (byte) syntax;
        this.encoding = encoding;

        return true;
    }

    public boolean save(NamespaceToPrefixes ns2p, Document document)
    {
        // Without a location there is nothing valid to write; false tells the caller that no
        // element was added.
        if (location == null) {
            return false;
        }

        Element relaxng = new Element
            (Name.get(Constants.CONFIGURATION_NAMESPACE, "relaxng"));
        document.getRootElement().appendChild(relaxng);

        relaxng.putAttribute(Constants.LOCATION_ATTRIBUTE,
                             location.getSystemId());

        if (name != null) {
            relaxng.putAttribute(Constants.NAME_ATTRIBUTE, name);
        }

        // Code 2 writes "true" and code 1 writes "false", matching how load mapped them; code 0
        // writes no attribute.
        if (syntax != 0) {
            relaxng.putAttribute(Constants.COMPACT_SYNTAX_ATTRIBUTE,
                                 (syntax == 2)? "true" : "false");
        }

        if (encoding != null) {
            relaxng.putAttribute(Constants.ENCODING_ATTRIBUTE, encoding);
        }

        return true;
    }
};
