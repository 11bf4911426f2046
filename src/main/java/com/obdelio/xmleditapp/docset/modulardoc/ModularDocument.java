/*
 * Treats a master document and the documents it pulls in through XInclude as one document set,
 * whose outline is the master document itself. Member URLs come from the source-URL property of
 * the root and of every descendant node; they are deduplicated and sorted, and update() reloads
 * the master and recomputes them. updateOutline() records the URLs of the given member documents.
 * It then traverses the master's inclusions with this object as the handler, so that
 * processInclusion() marks the affected inclusions, and finally lets an XIncluder refresh the
 * marked ones.
 */
package com.obdelio.xmleditapp.docset.modulardoc;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A document member of which are documents included by XInclude references.
 */
public final class ModularDocument 
    extends DocumentSetBase 
    implements InclusionTraversal.Handler
{
    // XML document containing the XInclude references.
    private Document masterDoc;
    // Same as masterDoc.getSourceURL().
    private final URL masterDocURL;

    // null if this modular document contains no XInclude references.
    private final XInclusionScheme[] xinclSchemes;

    private final URL styleSheetURL;

    /**
     * Deduplicated, always contains masterDocURL, and sorted with URLUtil.COMPARATOR when it holds
     * more than one URL.
     */
    private URL[] memberURLs;

    // Next few fields are relevant only if xinclSchemes != null.

    private HashSet<URL> savedMemberURLs = new HashSet<URL>();
    // Number of inclusions marked for update.
    private int markCount;

    public ModularDocument(Document masterDoc, URL styleSheetURL)
    {
        this.masterDoc = masterDoc;
        this.masterDocURL = masterDoc.getSourceURL();
        // Stays null when the master document has no inclusion-schemes property, which turns off
        // the refresh in updateOutline().
        this.xinclSchemes = (XInclusionScheme[]) masterDoc.getProperty(
            Constants.XINCLUSION_SCHEMES_PROPERTY);
        this.styleSheetURL = styleSheetURL;

        doUpdate(masterDoc);
    }

    // ----------------------------------------------------------------------
    // DocumentSet implementation
    // ----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public URL getSpecificationURL()
    {
        return masterDocURL;
    }

    /**
     * {@inheritDoc}
     */
    public URL[] getMemberURLs()
    {
        return memberURLs;
    }

    /**
     * {@inheritDoc}
     */
    public void update(Component parent) throws IOException
    {
        String msg = null;

        try {
            // Any failure leaves masterDoc unchanged and is reported as an IOException whose
            // message names the document. A SAXParseException is formatted by
            // DocumentLoader.format; other exceptions get a reason or a detailed reason.
            masterDoc = LoadDocument.load(masterDocURL, 256,
                                          null, null, null);
        } catch (SAXParseException e) {
            msg = DocumentLoader.format(e);

        } catch (SAXException e) {
            msg = ThrowableUtil.reason(e);

        } catch (IOException e) {
            msg = ThrowableUtil.reason(e);

        } catch (Exception e) {
            msg = ThrowableUtil.detailedReason(e);
        }

        if (msg != null) {
            msg = Msg.msg("cannotReloadDoc", 
                          URLUtil.toLabel(masterDocURL),
                          msg);
            throw new IOException(msg);
        }

        doUpdate(masterDoc);
    }

    private void doUpdate(Document masterDoc)
    {
        HashSet<URL> urlSet = new HashSet<URL>();
        urlSet.add(masterDocURL);
        
        Element rootElement = masterDoc.getRootElement();

        // The root's own source URL may differ from the document URL, so it is collected too. The
        // set drops it when the two are equal.
        URL url = (URL) rootElement.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (url != null) {
            urlSet.add(url);
        }

        collectMemberURLs(rootElement, urlSet);

        int count = urlSet.size();
        memberURLs = new URL[count];
        urlSet.toArray(memberURLs);

        if (count > 1) {
            Arrays.sort(memberURLs, URLUtil.COMPARATOR);
        }
    }

    /**
     * Collects the source URL of every node, not only of elements, but descends only into
     * elements.
     */
    private void collectMemberURLs(Element element, Set<URL> urlSet)
    {
        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            URL url = (URL) child.getProperty(Constants.SOURCE_URL_PROPERTY);
            if (url != null) {
                urlSet.add(url);
            }

            if (child.getType() == Node.Type.ELEMENT) {
                collectMemberURLs((Element) child, urlSet);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Document createOutline()
    {
        return masterDoc;
    }
 
    /**
     * {@inheritDoc}
     */
    public Document updateOutline(Document outline, Document[] members)
    {
        if (xinclSchemes != null) {
            if (members != null) {
                // A non-null members array replaces the saved set with the master URL plus each
                // member's source URL. When members is null, the set is still empty from the clear
                // at the end of the previous call, so no inclusion gets marked.
                if (savedMemberURLs == null) {
                    savedMemberURLs = new HashSet<URL>();
                } else {
                    savedMemberURLs.clear();
                }

                savedMemberURLs.add(masterDocURL);

                for (Document member : members) {
                    URL url = member.getSourceURL();
                    if (url != null) {
                        savedMemberURLs.add(url);
                    }
                }
            }

            markCount = 0;
            InclusionTraversal.traverse(masterDoc, this);

            // Emptied right after the traversal so that stale URLs cannot affect a later call.
            savedMemberURLs.clear();

            if (markCount > 0) {
                // Not very efficient but who cares.

                Document[] docs = new Document[1 + 
                    (members == null ? 0 : members.length)];

                // The master document goes first, and any member with the master URL is skipped so
                // the master appears only once. Example: members [master, a, b] give a four-slot
                // array filled up to 3, which is then trimmed to [master, a, b].
                int src = 0;
                docs[src++] = masterDoc;

                if (members != null) {
                    for (Document member : members) {
                        if (masterDocURL.equals(member.getSourceURL())) {
                            continue; // Skip.
                        }
                    
                        docs[src++] = member;
                    }
                }

                if (src != docs.length) {
                    docs = ArrayUtil.trimToSize(docs, src);
                }

                // Built with the schemes read from the master document's property. The inclusions
                // flagged by processInclusion() are the ones carrying the update mark.
                XIncluder xincluder = new XIncluder(xinclSchemes);
                xincluder.update(docs, null, null, null);
            }
        }

        // The outline object passed in is returned as is.
        return outline;
    }

    /**
     * {@inheritDoc}
     */
    public Object processInclusion(
        Inclusion inclusion, Node start, Node end)
    {
        // Only XInclude inclusions are considered. The return value is null in every case.
        if (!(inclusion instanceof XInclusion)) {
            return null;
        }
      
        boolean mark = false;

        // Walks the included siblings from start through end inclusive. It stops at the first one
        // that, by itself or through a descendant, came from a saved member URL.
        for (Node node = start; node != null; node = node.getNextSibling()) {
            mark = mustMarkForUpdate(node);
            if (mark || node == end) {
                break;
            }
        }

        if (mark) {
            ((XInclusion) inclusion).setMarkedForUpdate(true);
            ++markCount;
        }

        return null;
    }

    /**
     * Depth first: returns true as soon as the node or any of its descendants carries a source URL
     * that is in savedMemberURLs.
     */
    private boolean mustMarkForUpdate(Node node)
    {
        URL url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (url != null && savedMemberURLs.contains(url)) {
            return true;
        }

        if (node.getType() == Node.Type.ELEMENT) {
            for (Node child = ((Element) node).getFirstChild();
                 child != null; child = child.getNextSibling()) {
                if (mustMarkForUpdate(child)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public URL getOutlineStyleSheetURL()
    {
        return styleSheetURL;
    }

    /**
     * {@inheritDoc}
     */
    public URL getMemberURL(Element outlineElement)
    {
        // Synthetic source URL. Not the source URL of the actual content
        // of the element.
        URL url = outlineElement.getSourceURL();

        // The element's source URL is combined with an XPointer computed for the element. A null
        // result leaves the URL without a fragment.
        String id = XIncludeScheme.computeXPointer(outlineElement, 
                                                   outlineElement);
        if (id != null) {
            Node[] inclusionRef = new Node[1];
            // When the lookup fills inclusionRef and the element stored there has no ID attribute
            // in its document type, the fragment is dropped and the plain source URL is returned.
            if (outlineElement.lookupInclusion(inclusionRef) != null) {
                if (DocumentTypeUtil.getIdAttributeName(
                        (Element) inclusionRef[0]) == null) {
                    // The included element has no ID attribute: no fragment.
                    id = null;
                }
            }
        }

        if (id != null) {
            url = URLUtil.setFragment(url, id);
        }

        return url;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean findOutlineElement(
        Element element, URL url, URL plainURL, Element[] ans)
    {
        // Unlike the inherited walk, this one reads each element's source-URL property instead of
        // getMemberURL() and ignores fragments entirely. The first element in document order whose
        // property equals plainURL wins.
        URL u = (URL) element.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (u != null && u.equals(plainURL)) { // Ignore "#fragment".
            ans[0] = element;
            return false;
        }

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            // The exact URL is not used below this point, so null is passed.
            if (!findOutlineElement((Element) child, null, plainURL, ans)) {
                return false;
            }
        }

        return true;
    }

}
