/*
 * Loads and saves one document set factory, described by a class element that is the first child
 * of the configuration element, and hands it out through the getter.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.util.List;

public final class DocumentSetFactoryInfo extends Info {
    private DocumentSetFactory documentSetFactory;

    public DocumentSetFactoryInfo() {
	this(null);
    }

    public DocumentSetFactoryInfo(DocumentSetFactory documentSetFactory) {
	this.documentSetFactory = documentSetFactory;
    }

    public DocumentSetFactory getDocumentSetFactory() {
	return documentSetFactory;
    }

    // ----------------------------------------------------------------

    public boolean load(Element root, PrefixToNamespace p2n,
			List<LoadError> errors) {
	Element ce = root.getChildElement(0);
	if (ce == null || ce.getName() != CLASS_ELEMENT) {
	    LoadError.add(errors, root,
			  "invalidElement", "documentSetFactory");
	    return false;
	}

	// The field takes the parse result even when it is null, so a failed load discards any factory
	// set before and a later save returns false.
	documentSetFactory = (DocumentSetFactory)
	    InfoUtil.parseInstance(ce, true, null,
				   DocumentSetFactory.class, errors);
	return (documentSetFactory != null);
    }

    public boolean save(NamespaceToPrefixes n2p, Element root) {
	if (documentSetFactory == null) {
	    return false;
	}

	// The instance is written straight into root, with no wrapping element of its own.
	InfoUtil.saveInstance(documentSetFactory, root);
	return true;
    }
}
