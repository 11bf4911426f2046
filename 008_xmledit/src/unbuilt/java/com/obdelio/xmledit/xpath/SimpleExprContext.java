package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.ElementXPointer;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * Simple {@link ExprContext} implementation.
 *
 * <p>
 * Developers who need to provide their own {@link ExprContext}
 * implementation can subclass this class.
 */
public class SimpleExprContext extends OutermostExprContext
    implements Cloneable
{
    protected static DocumentManager defaultDocumentManager = null;

    /**
     * Specifies the default {@link DocumentManager} to be used to implement
     * the document() extension function.
     *
     * @see #getDocumentManager
     * @see #getDocument
     */
    public static void setDefaultDocumentManager(
        DocumentManager documentManager)
    {
        defaultDocumentManager = documentManager;
    }

    /**
     * Returns the default {@link DocumentManager}.
     *
     * @see #setDefaultDocumentManager
     */
    public static DocumentManager getDefaultDocumentManager()
    {
        return defaultDocumentManager;
    }

    protected DocumentManager documentManager;

    /**
     * Built lazily, and keyed by identity, so two equal documents still get separate entries.
     */
    protected IdentityHashMap idMaps; // Document (interface) --> HashMap (id --> IdEntry)

    /**
     * Constructor.
     */
    public SimpleExprContext() 
    {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param documentManager the {@link DocumentManager} to be used
     * to implement the document() extension function. May be <code>null</code>,
     * in which case the default DocumentManager (see {@link
     * #setDefaultDocumentManager setDefaultDocumentManager}) will be used.
     * @see #getDocumentManager
     * @see #getDocument
     */
    public SimpleExprContext(DocumentManager documentManager) 
    {
        setDocumentManager(documentManager);
    }

    /**
     * Changes the {@link DocumentManager} to be used to implement the
     * document() extension function.
     *
     * @see #setDefaultDocumentManager
     * @see #getDocument
     */
    public void setDocumentManager(DocumentManager documentManager)
    {
        this.documentManager = documentManager;
    }

    /**
     * Returns the {@link DocumentManager} to be used to implement the
     * document() extension function.
     *
     * @see #setDocumentManager
     * @see #getDocument
     */
    public DocumentManager getDocumentManager() 
    {
        return documentManager;
    }

    /**
     * Drops the cached ID maps, which must be done after documents change, or stale IDs will be
     * returned.
     */
    public void reset()
    {
        if (idMaps != null) {
            idMaps.clear();
        }
    }

    public XNode findElementWithId(XNode context, String id) 
                                                  throws EvalException
    {
        HashMap map = getIdMap(context);
        IdEntry entry = (IdEntry) map.get(id);
        // When an ID is held by several elements, the first one wins.
        return (entry == null ? null : entry.elements[0]);
    }

    public boolean isElementWithId(XNode context, String id) 
                                                  throws EvalException
    {
        HashMap map = getIdMap(context);
        IdEntry entry = (IdEntry) map.get(id);
        // True only when context is the first element holding this ID.
        return (entry == null ? false : entry.elements[0] == context);
    }

    /**
     * Shared and never written to: it is stored only for documents without a constrained document
     * type and returned for detached nodes.
     */
    private static final HashMap EMPTY_HASH_MAP = new HashMap(1);

    private final HashMap getIdMap(XNode node)
    {
        Document doc = (Document) node.document();
        // A node that is not in a document has no IDs.
        if (doc == null) {
            return EMPTY_HASH_MAP;
        }

        if (idMaps == null) {
            idMaps = new IdentityHashMap(3);
        }

        HashMap map = (HashMap) idMaps.get(doc);
        if (map == null) {
            DocumentType dt = DocumentTypeUtil.getDocumentType(doc);

            // Only a constrained document type can say which attributes are IDs; for any other
            // document, no ID is ever found.
            if (!DocumentTypeUtil.isConstrainedDocumentType(dt)) {
                map = EMPTY_HASH_MAP;
            } else {
                map = new HashMap();
                dt.collectIds(doc.getRootElement(), map);
            }

            // The result is cached per document until reset, including the empty case.
            idMaps.put(doc, map);
        }

        return map;
    }

    public NodeIterator getDocument(String uriReference, URL baseURL)
                                                  throws EvalException
    {
        // The instance manager takes precedence over the static default; with neither set,
        // document() yields an empty node set.
        DocumentManager dm = (documentManager == null ? defaultDocumentManager 
                                                      : documentManager);
        if (dm == null) {
            return new NullNodeIterator();
        }

        URL url;
        try {
            url = XMLCatalogs.resolveURI(uriReference, baseURL);
        } catch (MalformedURLException e) {
            throw new EvalException("malformed URL uriRef='"+ uriReference + "', baseURL='"+ baseURL + "': " + MiscUtil.reason(e));
        }

        // The fragment is removed before loading, so every fragment of one URL shares one
        // document.
        Document doc = dm.getDocument(URLUtil.trimFragment(url));
        if (doc == null) {
            return new NullNodeIterator();
        }

        String fragment = url.getRef();
        if (fragment == null) {
            return new SingleNodeIterator(doc);
        }

        // A fragment must be an element XPointer, and one that cannot be parsed or matched is an
        // error rather than an empty set.
        ElementXPointer xpointer = ElementXPointer.parse(fragment);
        if (xpointer == null) {
            throw new EvalException("invalid or unsupported fragment '"+ fragment + "' in '"+ uriReference + "'");
        } else {
            Element element = DocumentTypeUtil.findElement(doc, xpointer);

            if (element == null) {
                throw new EvalException("element specified by fragment '"+ fragment + "' in '"+ uriReference + "' is not found");
            }

            return new SingleNodeIterator(element);
        }
    }
}
