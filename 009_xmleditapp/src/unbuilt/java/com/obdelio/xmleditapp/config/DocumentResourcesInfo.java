/*
 * Loads and saves a list of document resources, each an XPath plus an action code. load turns
 * every resource child element into a DocumentResource and rejects unknown children, a bad path or
 * an empty list. save writes the resources back, omitting the action when it is the default.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.edit.DocumentResource;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;

/**
 * Loading and saving of documentResources configuration information.
 */
public final class DocumentResourcesInfo extends Info {
    /**
     * The no-argument constructor sets an empty array rather than null, so save's length check
     * works; a successful load replaces the array wholesale.
     */
    private DocumentResource[] resources;

    // Indexed by action code.
    private static final String[] ACTIONS = { "auto", "reference", "copy" };

    public DocumentResourcesInfo() {
	this(new DocumentResource[0]);
    }

    public DocumentResourcesInfo(DocumentResource[] resources) {
	this.resources = resources;
    }

    public DocumentResource[] getDocumentResources() {
	return resources;
    }

    public boolean load(Element root, PrefixToNamespace prefixes,
	ArrayList errors) {

	ArrayList list = new ArrayList();
	for (Node lastNode, node = root.getFirstChild(); node != null;
	     node = lastNode.getNextSibling()) {

	    lastNode = node;

	    if (!(node instanceof Element))
		continue;
	    Element element = (Element) node;
	    Name name = element.getName();

	    if (name != Constants.RESOURCE_ELEMENT) {
		LoadError.add(errors, element, // unknownElement
		    "unknownElement", name.getLocalPart());
		return false;
	    }

	    XPath path = null;

	    String str = element.getAttribute(Constants.PATH_ATTRIBUTE);
	    // The path attribute is trimmed; a blank or absent attribute leaves path null, and that is
	    // reported just below together with any null result from XPath.fromString.
	    if (str != null && (str = str.trim()).length() > 0) {
		path = XPath.fromString(str, element, true);
	    }

	    if (path == null) {
		LoadError.add(errors, element, // missingOrInvalidAttribute
		    "missingOrInvalidAttribute", "path");
		return false;
	    }

	    // Optional.
	    str = element.getEnumAttribute(
		Constants.ACTION_ATTRIBUTE, ACTIONS, "auto");
	    // The position in ACTIONS is the action code, e.g. action="copy" gives 2, and an absent
	    // attribute falls back to "auto", giving 0.
	    int action = StringUtil.indexOf(ACTIONS, str);

	    list.add(new DocumentResource(path, action));
	}

	int size = list.size();
	// A documentResources element with no resource children is rejected, so a loaded list is never
	// empty.
	if (size == 0) {
	    LoadError.add(errors, root, // invalidElement
		"invalidElement", "documentResources");
	    return false;
	}

	this.resources = new DocumentResource[size];
	list.toArray(resources);
	return true;
    }

    public boolean save(NamespaceToPrefixes prefixes, Document doc) {
	// An empty list writes nothing and returns false, mirroring load, which never accepts an empty
	// list.
	if (resources.length == 0)
	    return false;

	Element out = new Element(Name.get(
	    Constants.CONFIGURATION_NAMESPACE, "documentResources"));
	doc.getRootElement().appendChild(out);
	
	for (int i = 0; i < resources.length; ++i) {
	    DocumentResource resource = resources[i];

	    Element element = new Element(Constants.RESOURCE_ELEMENT);
	    out.appendChild(element);

	    element.putAttribute(Constants.PATH_ATTRIBUTE, 
		resource.getPath().toString(prefixes));

	    int action = resource.getAction();
	    // Codes 1 and 2 are written by name; 0 and any other code write no attribute, so reloading
	    // reads them as auto.
	    switch (action) {
	    case 1:
	    case 2:
		element.putAttribute(Constants.ACTION_ATTRIBUTE, ACTIONS[action]);
		break;
	    default:
		// "auto" is the default: no attribute.
		break;
	    }
	}

	return true;
    }
}
