/*
 * Loads and saves a document hook setting: the configuration names a class, load instantiates it
 * by reflection, and save writes back the runtime class name of the hook it holds.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmleditapp.dochook.DocumentHook;

import java.util.ArrayList;

/**
 * Loading and saving of documentHook configuration information.
 */
public final class DocumentHookInfo extends Info {
    private DocumentHook documentHook;

    public DocumentHookInfo() {
	this(null);
    }

    public DocumentHookInfo(DocumentHook documentHook) {
	this.documentHook = documentHook;
    }

    public DocumentHook getDocumentHook() {
	return documentHook;
    }

    public boolean load(Element root, PrefixToNamespace prefixes,
	ArrayList errors) {

	String cls = null;

	// Only the first child element is examined, and it must be the class element; its text is
	// whitespace-collapsed, and empty text counts as missing.
	Element element = root.getChildElement(0);
	if (element != null && element.getName() == Constants.CLASS_ELEMENT) {
	    cls = element.getText();
	    if (cls != null) {
		cls = XMLUtil.collapseWhiteSpace(cls);
		if (cls.length() == 0) {
		    cls = null;
		}
	    }
	}

	if (cls == null) {
	    LoadError.add(errors, root, // invalidElement
		"invalidElement", "documentHook");
	    return false;
	}

	DocumentHook dh = null;
	try {
	    // Uses the class's no-argument constructor; a missing class, an inaccessible constructor
	    // or a class that is not a DocumentHook (ClassCastException) all land in the catch and are
	    // reported with their reason.
	    dh = (DocumentHook) Class.forName(cls).newInstance();
	} catch (Exception ex) {
	    LoadError.add(errors, root, // invalidElement2
		"invalidElement2", "documentHook", MiscUtil.reason(ex));
	    return false;
	}

	this.documentHook = dh;
	return true;
    }

    public boolean save(NamespaceToPrefixes prefixes, Document doc) {
	if (documentHook == null)
	    return false;

	Element out = new Element(Name.get(
	    Constants.CONFIGURATION_NAMESPACE, "documentHook"));
	doc.getRootElement().appendChild(out);
	
	Element element = new Element(Constants.CLASS_ELEMENT);
	out.appendChild(element);

	// The runtime class name is written, so a later load instantiates the same class.
	element.appendChild(new Text(documentHook.getClass().getName()));
	return true;
    }
}
