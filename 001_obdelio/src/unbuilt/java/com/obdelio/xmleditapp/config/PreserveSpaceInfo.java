/*
 * Holds a list of XPath patterns, wrapped in an ElementMatcher, and moves them between a
 * configuration element and memory. load parses the space-separated "elements" attribute into
 * XPaths. It replaces the matcher only when every token parses and at least one exists. save
 * writes the patterns back as one space-separated attribute on a new preserveSpace child. An empty
 * pattern list, as after the no-argument constructor, makes save write nothing.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

public final class PreserveSpaceInfo extends Info
{
	public PreserveSpaceInfo()
	{
		this(new XPath[0]);
	}

	public PreserveSpaceInfo(XPath[] xpaths)
	{
		matcher = new ElementMatcher(xpaths);
	}

	public PreserveSpaceInfo copy()
	{
		return new PreserveSpaceInfo(getXPaths());
	}

	public XPath[] getXPaths()
	{
		return matcher.xpaths;
	}

	public ElementMatcher getElementMatcher()
	{
		return matcher;
	}

	public boolean load(Element elem, LoadContext context, List<LoadError> errors)
	{
		XPath[] xpaths = null;

		// Each list item is parsed with elem as its context; a single unparsable item rejects the
		// whole element, and the current matcher is kept.
		String[] elements = elem.getListAttribute(ELEMENTS_ATTRIBUTE, null);

		if (elements != null) {
			xpaths = new XPath[elements.length];

			for (int i = 0; i < elements.length; ++i) {
				xpaths[i] = XPath.fromString(elements[i], elem);
				if (xpaths[i] == null) {
					LoadError.add(errors, elem, "invalidAttribute", "elements");
					return false;
				}
			}
		}

		if (xpaths == null || xpaths.length == 0) {
			LoadError.add(errors, elem, "missingOrInvalidAttribute", "elements");
			return false;
		}

		matcher = new ElementMatcher(xpaths);
		return true;
	}

	public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
	{
		XPath[] xpaths = matcher.xpaths;

		// Returning false tells the caller that no child was appended.
		if (xpaths.length == 0) {
			return false;
		}

		Element elem = new Element(Name.get(Namespace.CONFIGURATION, "preserveSpace"));
		parent.appendChild(elem);

		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < xpaths.length; ++i) {
			if (i > 0) {
				buf.append(' ');
			}

			buf.append(xpaths[i].toString(nsToPrefixes));
		}

		elem.putAttribute(ELEMENTS_ATTRIBUTE, buf.toString());

		return true;
	}

	public static final Name ELEMENTS_ATTRIBUTE =
		Name.get(Namespace.NONE, "elements");

	private ElementMatcher matcher;
}
