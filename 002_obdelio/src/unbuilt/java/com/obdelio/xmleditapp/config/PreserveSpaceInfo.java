/*
 * Holds the XPath patterns naming elements whose whitespace is preserved, wrapped in an
 * ElementMatcher that callers obtain through getElementMatcher. load parses the elements list
 * attribute into XPaths and replaces the matcher only when every item parses. save writes the
 * patterns back as one space-joined attribute on a new preserveSpace element.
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
 * Information on the elements whose whitespace is preserved.
 */
public final class PreserveSpaceInfo extends Info
{
    private ElementMatcher matcher;

    public static final Name ELEMENTS_ATTRIBUTE = 
	Name.get(Namespace.NONE, "elements"); 

    public PreserveSpaceInfo()
    {
	// Starts with no patterns, so save writes nothing until a load succeeds.
	this(new XPath[0]);
    }

    public PreserveSpaceInfo(XPath[] xpaths)
    {
	matcher = new ElementMatcher(xpaths);
    }

    public XPath[] getXPaths()
    {
	return matcher.xpaths;
    }

    public ElementMatcher getElementMatcher()
    {
	return matcher;
    }

    public boolean load(Element element, PrefixToNamespace p2n, 
			List<LoadError> errors)
    {
	XPath[] xpaths = null;

	String[] e = element.getListAttribute(ELEMENTS_ATTRIBUTE, null);

	if (e != null) {
	    xpaths = new XPath[e.length];

	    for (int i = 0; i < e.length; ++i) {
		// Each item is parsed with element as context. The first item that fails rejects the whole
		// attribute and keeps the old matcher.
		xpaths[i] = XPath.fromString(e[i], element, false);

		if (xpaths[i] == null) {
		    LoadError.add(errors, element, "invalidAttribute", "elements");
		    return false;
		}
	    }
	}

	// An absent attribute and one with no items are both reported as missing or invalid.
	if (xpaths == null || xpaths.length == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "elements");
	    return false;
	}

	matcher = new ElementMatcher(xpaths);
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	XPath[] xpaths = matcher.xpaths;

	// An empty pattern list produces no preserveSpace element.
	if (xpaths.length == 0) {
	    return false;
	}

	Element preserveSpace = new Element(Name.get(
	    Namespace.CONFIGURATION, "preserveSpace"));
	element.appendChild(preserveSpace);

	StringBuilder buffer = new StringBuilder();

	for (int i = 0; i < xpaths.length; ++i) {
	    if (i > 0) {
		buffer.append(' ');
	    }

	    // Each XPath is rendered using n2p's prefixes and separated by single spaces, so two
	    // patterns a and b give "a b".
	    buffer.append(xpaths[i].toString(n2p));
	}

	preserveSpace.putAttribute(ELEMENTS_ATTRIBUTE, buffer.toString());

	return true;
    }

}
