/*
 * Provides the default XPath evaluation context: global variables, ID lookups and loading of
 * documents through a DocumentManager. An ID map is built once per Document and kept in this
 * context's idMaps. When the manager is a DocumentCache, the map is also stored as a property on
 * the cache entry so that other contexts reuse it for the same cached document. getDocument
 * resolves a URI through XML catalogs, loads the document without its fragment, and then looks the
 * fragment up as an element ID. reset drops the variables and this context's ID maps but keeps the
 * manager.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.load.DocumentManager;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The bare minimum implementation of ExprContext specified by XPath version
 * 1.0.
 *
 * {@exclude}
 * @hidden
 * @invisible
 */
public class ExprContextImpl extends OutermostExprContext
{
    protected DocumentManager documentManager;
    protected IdentityLinearHashtable<Name,Variant> globalVariables;
    protected IdentityLinearHashtable<Document,Map<String,IdEntry>> idMaps;	

    /**
     * Defaults to the shared DocumentCache, which lets getIdMap store maps on cache entries.
     */
    public ExprContextImpl() {
	this(DocumentCache.getCache());
    }

    public ExprContextImpl(DocumentManager documentManager)
    {
	setDocumentManager(documentManager);
    }

    public void setDocumentManager(DocumentManager documentManager)
    {
	this.documentManager = documentManager;
    }

    public DocumentManager getDocumentManager()
    {
	return this.documentManager;
    }

    /**
     * The table is created lazily. A null value removes the binding, and the table's result for
     * the remove or put is returned.
     */
    public Variant setGlobalVariable(Name name, Variant value)
    {
	if (globalVariables == null) {
	    globalVariables = new IdentityLinearHashtable<Name,Variant>();
	}

	if (value == null) {
	    return globalVariables.remove(name);
	} else {
	    return globalVariables.put(name, value);
	}
    }

    public Variant getGlobalVariable(Name name, XNode contextNode) 
	throws EvalException
    {
	return (globalVariables == null) ? null : globalVariables.get(name);
    }

    /**
     * Only global variables exist at this level, so every variable reference goes to the global
     * table and the context node plays no part.
     */
    public Variant getVariableValue(Name name, XNode contextNode) 
	throws EvalException
    {
	return getGlobalVariable(name, contextNode);
    }

    public void reset()
    {
	globalVariables = null;
	idMaps = null;
    }

    public XNode findElementWithId(XNode startElement, String id) 
	throws EvalException
    {
	IdEntry idEntry = getIdMap(startElement).get(id);
	// Several elements can share an ID entry; the first element recorded in the entry is the one
	// returned.
	return (idEntry == null) ? null : idEntry.elements[0];
    }

    public boolean isElementWithId(XNode element, String id) 
	throws EvalException
    {
	IdEntry idEntry = getIdMap(element).get(id);
	// True only for the first holder of the ID, consistent with findElementWithId.
	return (idEntry == null) ? false : (idEntry.elements[0] == element);
    }

    protected Map<String,IdEntry> getIdMap(XNode node)
    {
	XNode doc = node.document();

	// Nodes whose document() is not a Document all get the shared empty map, which is not stored
	// in idMaps.
	if (doc == null || !(doc instanceof Document)) {
	    return EMPTY_ID_MAP;
	}

	Document document = (Document) doc;
	if (idMaps == null) {
	    idMaps = new IdentityLinearHashtable<Document,Map<String,IdEntry>>(3);
	}

	// This context's own table is consulted before any cache entry.
	Map<String,IdEntry> map = idMaps.get(document);
	if (map != null) {
	    return map;
	}

	DocumentCache.Entry entry = null;

	// A map stored on a cache entry is used only while that entry still holds this exact Document
	// instance. Otherwise a fresh map is computed and kept in this context alone.
	if (documentManager != null && documentManager instanceof DocumentCache) {
	    URL sourceURL = document.getSourceURL();
	    if (sourceURL != null) {
		entry = ((DocumentCache) documentManager).fetchEntry(sourceURL);
		if (entry != null && entry.document != document) {
		    // The cached entry holds another document instance.
		    entry = null;
		}

		if (entry != null) {
		    map = (Map<String,IdEntry>) entry.getProperty(ID_MAP_PROP);
		}
	    }
	}

	if (map == null) {
	    map = doGetIdMap(document); 

	    if (entry != null) {
		// Stored on the cache entry so that later contexts using the same cached document skip the
		// rebuild.
		entry.putProperty(ID_MAP_PROP, map);
	    }
	}

	idMaps.put(document, map);
	return map;
    }

    /**
     * Without a declared document type, AnyDocumentType is used to collect the IDs, starting from
     * the root element.
     */
    protected Map<String,IdEntry> doGetIdMap(Document document)
    {
	DocumentType documentType = 
	    DocumentTypeUtil.getDocumentType(document);
	if (documentType == null) {
	    documentType = AnyDocumentType.INSTANCE;
	}

	Map<String,IdEntry> map = new HashMap<String,IdEntry>();
	DocumentTypeUtil.collectIds(documentType, document.getRootElement(), 
				    map);
	return map;
    }

    // ----------------------------------------------------------------------

    public NodeIterator getDocument(String uriRef, URL baseURL)
	throws EvalException
    {
	// With no manager, document() yields an empty node-set rather than an error.
	if (documentManager == null) {
	    return NullNodeIterator.INSTANCE;
	}

	URL url = resolveDocumentURL(uriRef, baseURL);
	String fragment = URLUtil.getFragment(url);

	if (fragment != null) {
	    // Remove the fragment before passing the url to the document
	    // manager.
	    url = URLUtil.setFragment(url, null);
	}

	Document document = null;
	try {
	    document = documentManager.getDocument(url);
	} catch (IOException e) {
	    throw new EvalException("cannot load document '" + url + "': " + 
				    ThrowableUtil.reason(e));
	}

	// A manager that returns no document gives an empty node-set. An I/O failure or a fragment
	// that matches no ID raises EvalException.
	if (document == null) {
	    return NullNodeIterator.INSTANCE;
	}

	if (fragment == null) {
	    return new SingleNodeIterator(document);
	} else {
	    XNode node = findNodeByFragment(document, fragment);
	    if (node != null) {
		return new SingleNodeIterator(node);
	    } else {
		throw new EvalException("node specified by fragment '" + 
					fragment + "' is not found in '" + 
					url + "'");
	    }
	}
    }

    protected URL resolveDocumentURL(String uriRef, URL baseURL)
	throws EvalException
    {
	try {
	    return XMLCatalogs.resolveURI(uriRef, baseURL);
	} catch (MalformedURLException e) {
	    throw new EvalException("malformed URL uriRef='" + uriRef + "', " +
				    "baseURL='" + baseURL + "': " + 
				    ThrowableUtil.reason(e));
	}
    }

    /**
     * Fragments are treated only as element IDs; a subclass can override this to accept other
     * fragment forms.
     */
    protected XNode findNodeByFragment(Document document, String fragment)
        throws EvalException
    {
	return findElementWithId(document, fragment);
    }

    // ----------------------------------------------------------------------

    protected static final HashMap<String,IdEntry> EMPTY_ID_MAP = 
	new HashMap<String,IdEntry>(1);	
    protected static final String ID_MAP_PROP = 
	"com.obdelio.xml.xpath.ExprContextImpl.idMap";
}
