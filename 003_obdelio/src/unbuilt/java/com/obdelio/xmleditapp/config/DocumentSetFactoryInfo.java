/*
 * Loads and saves a configuration entry that holds one DocumentSetFactory instance. load looks
 * only at the first child element, which must be the class element, and hands the building of the
 * instance to InfoUtil.parseInstance. save writes a documentSetFactory element under the parent
 * and lets InfoUtil.saveInstance fill it.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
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

	@Override
	public boolean load(Element element, LoadContext context, List<LoadError> errors) {
		// Any children after the first are ignored. When there are no children, child is null and
		// the error branch runs.
		Element child = element.getChildElement(0);
		
		if (child != null && child.getName() == CLASS_ELEMENT) {
			// The field is overwritten even when parsing returns null, so a failed parse clears a
			// factory loaded earlier and load returns false.
			documentSetFactory = 
			(DocumentSetFactory) InfoUtil.parseInstance(child, true, false, null,
				DocumentSetFactory.class, errors);
			return documentSetFactory != null;
		} else {
			LoadError.add(errors, element, "invalidElement", "documentSetFactory");
			return false;
		}
	}

	@Override
	public boolean save(NamespaceToPrefixes prefixes, Element parent) {
		// Without a factory nothing is appended, and false tells the caller that no element was
		// written.
		if (documentSetFactory == null) 
			return false;
	
		Element element = 
		new Element(Name.get(Namespace.CONFIGURATION, "documentSetFactory"));
		parent.appendChild(element);
		
		InfoUtil.saveInstance(documentSetFactory, element);
		
		return true;
	}
}
