/*
 * Holds the XPath patterns naming elements whose whitespace is preserved, wrapped in an
 * ElementMatcher for lookups. Load reads a list attribute and parses each item with the source
 * element as context. Save writes the patterns back space-separated, formatting prefixes through
 * the given NamespaceToPrefixes.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementMatcher;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;

public final class PreserveSpaceInfo extends Info {

    public PreserveSpaceInfo() {
        this(new XPath[0]);
    }

    public PreserveSpaceInfo(XPath[] elements) {
        matcher = new ElementMatcher(elements);
    }

    public XPath[] getXPaths() {
        return matcher.getXPaths();
    }

    public ElementMatcher getElementMatcher() {
        return matcher;
    }

// Xml I/O

    public boolean load(Element elem, PrefixToNamespace ptn, ArrayList errs) {
        XPath[] elements = null;

        String[] elemArray =
            elem.getListAttribute(ELEMENTS_ATTRIBUTE, null);
        if (elemArray != null) {
            elements = new XPath[elemArray.length];
            for (int i = 0; i < elemArray.length; ++i) {
                // One unparsable item rejects the whole attribute, and the current matcher stays
                // unchanged.
                elements[i] = XPath.fromString(elemArray[i], elem, true);

                if (elements[i] == null) {
                    LoadError.add(
                        errs, elem, "invalidAttribute", "elements");
                    return false;
                }
            }
        }

        // A missing attribute and an empty list are reported the same way.
        if (elements == null || elements.length == 0) {
            LoadError.add(errs, elem, "missingOrInvalidAttribute",
                "elements");

            return false;
        }

        // The matcher is replaced only once every pattern has parsed.
        matcher = new ElementMatcher(elements);
        return true;
    }

    public boolean save(NamespaceToPrefixes ntp, Document doc) {
        XPath[] elements = matcher.getXPaths();
        // An empty pattern list writes no element and returns false.
        if (elements.length == 0) {
            return false;
        }

        Element elem =
            new Element(Name.get(CONFIGURATION_NAMESPACE, "preserveSpace"));
        doc.getRootElement().appendChild(elem);

        // Joins the patterns with single spaces. For example, two patterns a and b give "a b",
        // which load splits back into two items.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < elements.length; ++i) {
            if (i > 0) {
                buf.append(' ');
            }
            buf.append(elements[i].toString(ntp));
        }

        elem.putAttribute(ELEMENTS_ATTRIBUTE, buf.toString());
        return true;
    }

// Private

    private ElementMatcher matcher;
}
