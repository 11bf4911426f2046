/*
 * Holds one document set factory, read from a documentSetFactory element whose first child element
 * is a class element, and written back with InfoUtil. The copy method shares the factory object.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.util.List;

/**
 * A container for (part of) the info contained by Configuration.
 * This info can be loaded from and saved to DOM element
 * configure/documentSetFactory.
 */
public final class DocumentSetFactoryInfo extends Info {
    private DocumentSetFactory documentSetFactory;
    
    public DocumentSetFactoryInfo() {
	this(null);
    }

    public DocumentSetFactoryInfo(DocumentSetFactory documentSetFactory) {
	this.documentSetFactory = documentSetFactory;
    }

    public DocumentSetFactoryInfo copy() {
	return new DocumentSetFactoryInfo(getDocumentSetFactory());
    }

    public DocumentSetFactory getDocumentSetFactory() {
	return documentSetFactory;
    }

    public boolean load(Element element, LoadContext loadContext,
			List<LoadError> errors) {
	// See DTD.

	Element firstChild = element.getChildElement(0);

	// The first child element must be a class element. Otherwise the load fails and the current
	// factory is kept.
	if (firstChild == null || firstChild.getName() != CLASS_ELEMENT) {
	    LoadError.add(errors, element, 
		"invalidElement", "documentSetFactory");
	    return false;
	}

	// Overwrites the current factory even when parsing fails. In that case the field becomes null,
	// and save then writes nothing.
	documentSetFactory = (DocumentSetFactory) 
	    InfoUtil.parseInstance(firstChild, true, false, null, 
				   DocumentSetFactory.class, errors);
	return (documentSetFactory != null);
    }

    public boolean save(NamespaceToPrefixes n2p, Element element) {
	// A missing factory writes no element, and the false result tells the caller that nothing was
	// added.
	if (documentSetFactory == null) {
	    return false;
	}

	Element documentSetFactoryElement = 
	    new Element(Name.get(Namespace.CONFIGURATION, "documentSetFactory"));
	element.appendChild(documentSetFactoryElement);

	InfoUtil.saveInstance(documentSetFactory, documentSetFactoryElement);
	return true;
    }
}
