/*
 * Reads and writes the list of node selectors that pick out a document's resources, kept as an
 * array that load replaces and save writes back. load accepts two child forms: a resource element
 * whose path attribute is parsed as an XPath, and a selector element whose first child names a
 * class to instantiate as a selector. save mirrors this, writing XPath selectors as resource
 * elements and any other selector as a selector element, so a saved list reloads in the same form.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.XNodeSelector;
import com.obdelio.xml.sxpath.XPath;

import java.util.ArrayList;
import java.util.List;

public final class DocumentResourcesInfo extends Info {
    public static final Name RESOURCE_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "resource");

    public static final Name SELECTOR_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "selector");

    public static final Name PATH_ATTRIBUTE =
	Name.get(Namespace.NONE, "path");

    /**
     * Empty when built by the no-argument constructor; load replaces it only on success.
     */
    private XNodeSelector[] resourceSelectors;

    public DocumentResourcesInfo() {
	this(new XNodeSelector[0]);
    }

    public DocumentResourcesInfo(XNodeSelector[] resourceSelectors) {
	this.resourceSelectors = resourceSelectors;
    }

    // ----------------------------------------------------------------

    public XNodeSelector[] getResourceSelectors() {
	return resourceSelectors;
    }

    // ----------------------------------------------------------------

    public boolean load(Element root, PrefixToNamespace p2n,
			List<LoadError> errors) {
	ArrayList<XNodeSelector> sel = new ArrayList<XNodeSelector>();

	Node child = root.getFirstChild();
	// Non-element children, such as text, are skipped; the first bad element stops the walk and
	// returns false, leaving resourceSelectors as it was.
	while (child != null) {
	    if (child.getType() == Node.Type.ELEMENT) {
		Element ce = (Element) child;
		Name ceName = ce.getName();

		if (ceName == RESOURCE_ELEMENT) {
		    XPath r = null;
		    String path = ce.getAttribute(PATH_ATTRIBUTE);
		    if (path != null) {
			// A path that is blank after trimming counts as missing, as does one XPath.fromString
			// cannot parse.
			path = path.trim();
			if (path.length() > 0) {
			    r = XPath.fromString(path, ce, false);
			}
		    }

		    if (r == null) {
			LoadError.add(errors, ce,
				      "missingOrInvalidAttribute", "path");
			return false;
		    }

		    sel.add(r);
		} else if (ceName == SELECTOR_ELEMENT) {
		    XNodeSelector r = getSelector(ce, errors);
		    if (r == null) {
			return false;
		    }

		    sel.add(r);
		} else {
		    LoadError.add(errors, ce,
				  "unknownElement", ceName.localPart);
		    return false;
		}
	    }

	    child = child.getNextSibling();
	}

	int n = sel.size();
	// A documentResources element with no resource or selector child is rejected rather than
	// stored as an empty list.
	if (n == 0) {
	    LoadError.add(errors, root,
			  "invalidElement", "documentResources");
	    return false;
	}

	resourceSelectors = new XNodeSelector[n];
	sel.toArray(resourceSelectors);

	return true;
    }

    private static final
    XNodeSelector getSelector(Element el, List<LoadError> errors) {
	XNodeSelector sel = null;

	// Only the first child element is examined; a null from parseInstance returns without adding a
	// second error, while a missing or non-class child reports invalidElement.
	Element ce = el.getChildElement(0);
	if (ce != null && ce.getName() == CLASS_ELEMENT) {
	    sel = (XNodeSelector)
		InfoUtil.parseInstance(ce, false, null,
				       XNodeSelector.class, errors);
	    if (sel == null) {
		return null;
	    }
	}

	if (sel == null) {
	    LoadError.add(errors, el, "invalidElement", "selector");
	    return null;
	}

	return sel;
    }

    public boolean save(NamespaceToPrefixes n2p, Element root) {
	// Nothing is appended for an empty list, so no empty documentResources element is written.
	if (resourceSelectors.length == 0) {
	    return false;
	}

	Element parent = new Element(Name.get(Namespace.CONFIGURATION,
					      "documentResources"));
	root.appendChild(parent);

	for (int i = 0; i < resourceSelectors.length; ++i) {
	    XNodeSelector rs = resourceSelectors[i];

	    Element el;
	    if (rs instanceof XPath) {
		el = new Element(RESOURCE_ELEMENT);
		el.putAttribute(PATH_ATTRIBUTE, ((XPath) rs).toString(n2p));
	    } else {
		el = new Element(SELECTOR_ELEMENT);
		InfoUtil.saveInstance(rs, el);
	    }

	    parent.appendChild(el);
	}

	return true;
    }
}
