package com.obdelio.xml.xpath;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.xpointer.ElementXPointer;
import com.obdelio.xml.validate.IdEntry;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Default implementation of the ExprContext interface.
 *
 * <p> findElementWithId is implemented by storing the HashMap containing
 * all the IDs defined in an input document the first time
 * findElementWithId is called for one of the elements of this document.
 *
 * <p> ExprContextBase implements a rudimentary document() function. This
 * document() function just forwards the call to the 
 * <code>getDocument</code> method of the configured DocumentManager. 
 * If no DocumentManager has been set the document() function returns 
 * an empty nodeset.
 *
 * <p> reset() clears the cached ID maps.
 */
public class ExprContextBase extends OutermostExprContext implements Cloneable {
    /**
     * Default DocumentManager is null, meaning the document() function
     * returns an empty nodeset.
     */
    public ExprContextBase() {
	this(null);
    }

    public ExprContextBase(DocumentManager dm) {
	setDocumentManager(dm);
    }

    public void setDocumentManager(DocumentManager dm) {
	this.documentManager = dm;
    }

    public DocumentManager getDocumentManager() {
	return documentManager;
    }

    public void reset() {
	if (idMaps != null) {
	    idMaps.clear();
	}
    }
    
    public XNode findElementWithId(XNode context, String id)
	throws EvalException 
    {
	HashMap<String, IdEntry> idMap = getIdMap(context);
	IdEntry e = idMap.get(id);
	// When an ID appears on several elements, the first collected one is returned.
	return (e == null) ? null : e.elements[0];
    }

    public boolean isElementWithId(XNode context, String id)
	throws EvalException 
    {
	HashMap<String, IdEntry> idMap = getIdMap(context);
	IdEntry e = idMap.get(id);
	// Compares by identity: true only when context is the first element collected for that ID.
	return (e == null) ? false : (e.elements[0] == context);
    }

    /**
     * Rudimentary document() implementation.
     *
     */
    public NodeIterator getDocument(String uri, URL base)
	throws EvalException 
    {
	// With no DocumentManager, document() always yields the empty nodeset.
	if (documentManager == null) {
	    return NullNodeIterator.INSTANCE;
	}

	URL documentURL = resolveDocumentURL(uri, base);
	String ref = documentURL.getRef(); // "raw" ref.

	if (ref != null) {
	    // Ignore fragment identifier, if any.
	    documentURL = URLUtil.setRawFragment(documentURL, null);
	}

	Document document = documentManager.getDocument(documentURL);

	if (document == null) {
	    return NullNodeIterator.INSTANCE;
	}

	if (ref == null) {
	    return new SingleNodeIterator(document);
	}

	// Only bare IDs and element() pointers are supported; any other fragment is an error, not an
	// empty result.
	ElementXPointer xpointer = ElementXPointer.parse(ref);

	if (xpointer == null) {
	    throw new EvalException("invalid or unsupported fragment '" + ref +
				    "' in '" + uri + "'");
	}

	Element element = DocumentTypeUtil.findElement(document, xpointer);

	if (element == null) {
	    throw new EvalException("element specified by fragment '" + 
				    ref + "' in '" + uri + "' is not found");
	}

	return new SingleNodeIterator(element);
    }

    protected URL resolveDocumentURL(String uri, URL base) 
	throws EvalException 
    {
	try {
	    return XMLCatalogs.resolveURI(uri, base);
	} catch (MalformedURLException e) {
	    throw new EvalException("malformed URL uriRef='" + uri + 
				    "', baseURL='" + base + "': " + 
				    ThrowableUtil.reason(e));
	}
    }

    // Private.

    protected DocumentManager documentManager;
    /**
     * Keyed by identity, so two distinct documents that compare equal still get separate ID maps.
     * reset() clears the maps so they are rebuilt after documents change.
     */
    protected IdentityHashMap<Document, HashMap<String, IdEntry>> idMaps;

    private static final HashMap<String, IdEntry> EMPTY_HASH_MAP = 
	new HashMap<String, IdEntry>(1);

    private final HashMap<String, IdEntry> getIdMap(XNode context)
    {
	Document document = (Document) context.document();

	if (document == null) {
	    // A node with no document has no IDs; the shared empty map is only read and never filled.
	    return EMPTY_HASH_MAP;
	}

	if (idMaps == null) { 
	    idMaps = new IdentityHashMap<Document, HashMap<String, IdEntry>>(3);
	}

	HashMap<String, IdEntry> idMap = idMaps.get(document);

	if (idMap == null) {
	    DocumentType dtd = DocumentTypeUtil.getDocumentType(document);

	    if (dtd == null) {
		// Without a document type, AnyDocumentType.INSTANCE is used to collect the IDs.
		dtd = AnyDocumentType.INSTANCE;
	    }

	    idMap = new HashMap<String, IdEntry>();
	    DocumentTypeUtil.collectIds(dtd, document.getRootElement(), idMap);
	    idMaps.put(document, idMap);
	}
	    
	return idMap;
    }
}
