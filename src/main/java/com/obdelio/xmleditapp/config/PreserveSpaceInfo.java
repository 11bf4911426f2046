/*
 * Holds the element paths of a preserveSpace configuration element inside an ElementMatcher, which
 * getElementMatcher hands out for matching. load parses the space-separated elements attribute
 * into XPath objects and replaces the matcher only if every path parses and there is at least one.
 * save writes the paths back joined by spaces, and writes nothing when the list is empty.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

/**
 * <configuration ...>
 *     <preserveSpace elements="..."/>?
 * </configuration>
 */
public final class PreserveSpaceInfo extends Info
{
    /**
     * Replaced as a whole by a successful load, and set by every constructor.
     */
    private ElementMatcher matcher;

    public PreserveSpaceInfo()
    {
        // Starts with an empty path list, so save on a default instance appends no element.
        this(new XPath[0]);
    }

    public PreserveSpaceInfo(XPath[] xpaths)
    {
        super();

        matcher = new ElementMatcher(xpaths);
    }

    /**
     * Returns the matcher's own array, not a copy.
     */
    public XPath[] getXPaths()
    {
        return matcher.xpaths;
    }

    public ElementMatcher getElementMatcher()
    {
        return matcher;
    }

    public PreserveSpaceInfo copy()
    {
        return new PreserveSpaceInfo(getXPaths());
    }

    public boolean load(Element element, LoadContext context,
        List<LoadError> errorList)
    {
        XPath[] xpaths = null;

        String[] paths = element.getListAttribute(ELEMENTS_ATTRIBUTE, null);
        // An unprefixed name is in no namespace (DocBook 4's programlisting), as elsewhere in a
        // configuration, not in the configuration's default namespace.
        PrefixToNamespace p2ns = (prefix) ->
            (prefix.length() == 0) ? Namespace.NONE : element.prefixToNamespace(prefix);
        // An attribute that is present but lists no paths yields a zero-length array, which falls
        // through to the missing-or-invalid error below.
        if (paths != null) {
            xpaths = new XPath[paths.length];
            for (int i = 0; i < paths.length; ++i) {
                xpaths[i] = XPath.fromString(paths[i], p2ns);
                // The first path that fails to parse aborts the load, and the current matcher is
                // kept.
                if (xpaths[i] == null) {
                    LoadError.add(errorList, element, "invalidAttribute",
                        "elements");
                    return false;
                }
            }
        }

        if (xpaths == null || xpaths.length == 0) {
            LoadError.add(errorList, element, "missingOrInvalidAttribute",
                "elements");
            return false;
        }

        matcher = new ElementMatcher(xpaths);
        return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element preparedElement)
    {
        XPath[] xpaths = matcher.xpaths;

        if (xpaths.length == 0) {
            return false;
        }

        Element preserveSpaceElement = new Element(
            Name.get(Namespace.CONFIGURATION, "preserveSpace"));
        preparedElement.appendChild(preserveSpaceElement);

        StringBuilder builder = new StringBuilder();

        // Each path is written with prefixes taken from n2p and separated by one space, so two
        // paths a and b give "a b".
        for (int i = 0; i < xpaths.length; ++i) {
            if (i > 0) {
                builder.append(' ');
            }

            builder.append(xpaths[i].toString(n2p));
        }

        preserveSpaceElement.putAttribute(ELEMENTS_ATTRIBUTE,
            builder.toString());
        return true;
    }

    // ---------------------------------------------------------------------

    public static final Name ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "elements");
}
