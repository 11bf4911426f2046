package com.obdelio.xml.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * The XInclusionContext used by the {@link XIncluder}: the documents are
 * loaded once (the including document and the documents given to the
 * constructor are never loaded) and an inclusion loop (a document which
 * includes, directly or not, itself) is reported as an error.
 */
public class XInclusionContextImpl
    implements XInclusionContext
{
    private final boolean processInclusions;

    /**
     * Set by the XIncluder using this context: the schemes used for the
     * loaded documents which have none of their own, and where their
     * inclusion errors are reported.
     */
    XInclusionScheme[] schemes;
    /**
     * When null, errors in loaded documents are reported nowhere, since the nested XIncluder is
     * given no console.
     */
    List<LoadError> errors;
    /**
     * Keyed by URL without fragment, so "a.xml#x" and "a.xml#y" share one loaded document.
     */
    private final HashMap<String, Document> documents =
        new HashMap<String, Document>();
    /**
     * Built per document instance on the first lookup and never rebuilt, so later ID changes in
     * that document are not seen.
     */
    private final IdentityHashMap<Document, HashMap<String, IdEntry>> ids =
        new IdentityHashMap<Document, HashMap<String, IdEntry>>();

    /**
     * URLs of the documents being loaded by the current thread, to detect
     * inclusion loops.
     */
    private static final ThreadLocal<ArrayList<String>> loading =
        new ThreadLocal<ArrayList<String>>() {
            // Static, so one stack per thread is shared by every context, including those created
            // for nested loads; this is what finds a loop spanning several documents.
            protected ArrayList<String> initialValue() {
                return new ArrayList<String>();
            }
        };

    /**
     * @param processInclusions if true, the inclusions of the loaded
     *   documents are processed
     * @param including the including document; may be null
     */
    public XInclusionContextImpl(boolean processInclusions, Document including)
    {
        // A null including document is skipped by the other constructor.
        this(processInclusions, new Document[] { including });
    }

    /**
     * @param processInclusions if true, the inclusions of the loaded
     *   documents are processed
     * @param loaded documents already loaded, used as is; null items are
     *   ignored
     */
    public XInclusionContextImpl(boolean processInclusions, Document[] loaded)
    {
        this.processInclusions = processInclusions;
        for (Document doc : loaded) {
            // A document without a URL could never be matched by getDocument, so it is left out.
            if (doc != null && doc.getSourceURL() != null) {
                documents.put(key(doc.getSourceURL()), doc);
            }
        }
    }

    private static String key(URL url)
    {
        return URLUtil.setFragment(url, null).toExternalForm();
    }

    public Document getDocument(URL url)
        throws InclusionException
    {
        String key = key(url);

        // Checked before the loop test, so a preloaded document is returned even while it is being
        // processed.
        Document doc = documents.get(key);
        if (doc != null) {
            return doc;
        }

        ArrayList<String> stack = loading.get();
        if (stack.contains(key)) {
            throw new InclusionException(Msg.msg("inclusionLoop", url));
        }

        // The inclusions are processed below, while the document is still
        // in the stack of the documents being loaded.
        int options = LoadDocument.getDefaultOptions() | 0x1000;

        // Pushed before loading and popped in finally, so the stack stays balanced on failure;
        // removing the last item matches the nesting.
        stack.add(key);
        try {
            doc = LoadDocument.load(url, options, null, null, null);

            if (processInclusions) {
                XInclusionScheme[] docSchemes = (XInclusionScheme[])
                    doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
                // A document's own schemes take precedence over those of this context.
                if (docSchemes == null) {
                    docSchemes = schemes;
                }
                if (docSchemes != null) {
                    // The nested call uses its own context, so the documents it loads are not
                    // added to this cache.
                    new XIncluder(docSchemes).process(doc, null, null, errors,
                                                      null);
                }
            }
        } catch (SAXParseException e) {
            throw new InclusionException(
                Msg.msg("cannotLoad", url, DocumentLoader.format(e)));
        } catch (Exception e) {
            throw new InclusionException(
                Msg.msg("cannotLoad", url, ThrowableUtil.reason(e)));
        } finally {
            stack.remove(stack.size() - 1);
        }

        // Only a successful load is cached; a failed URL is tried again on the next request.
        documents.put(key, doc);
        return doc;
    }

    public Element findElementById(Document doc, String id)
    {
        HashMap<String, IdEntry> map = ids.get(doc);
        if (map == null) {
            DocumentType docType = (DocumentType)
                doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
            if (docType == null) {
                docType = AnyDocumentType.INSTANCE;
            }

            map = new HashMap<String, IdEntry>();
            Element root = doc.getRootElement();
            if (root != null) {
                DocumentTypeUtil.collectIds(docType, root, map);
            }
            ids.put(doc, map);
        }

        IdEntry entry = map.get(id);
        // When several elements share the ID, the first one collected is returned.
        return (entry == null) ? null : entry.elements[0];
    }
}
