/*
 * Treats a master XML document and the files it pulls in through inclusions as one document set,
 * whose members are the master URL plus every source URL recorded on the nodes of the loaded tree.
 * The constructor and update() both end in doUpdate(), which rebuilds the sorted member list from
 * the current master tree. updateOutline() records the URLs of the member documents it is given in
 * savedMemberURLs. It then walks the master's inclusions with this object as the handler, so
 * processInclusion() can flag each XInclusion whose nodes come from one of those URLs. If any were
 * flagged, an XIncluder refreshes them; markCount carries the count between the callbacks and
 * updateOutline().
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
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class ModularDocument 
    implements DocumentSet,
               InclusionTraversal.Handler
{
    private Document masterDoc;
    private final URL masterDocURL;
    /**
     * Read from the master's properties and may be null, in which case updateOutline() only
     * returns its argument.
     */
    private final XInclusionScheme[] xinclSchemes;
    
    private final URL styleSheetURL;

    private URL[] memberURLs;
    
    /**
     * URLs of the documents just passed to updateOutline(); read by mustMarkForUpdate() during the
     * traversal and emptied after it.
     */
    private HashSet<URL> savedMemberURLs = new HashSet<URL>();
    private int markCount;
    
    public ModularDocument(Document masterDoc, URL styleSheetURL)
    {
        this.masterDoc = masterDoc;
        masterDocURL = masterDoc.getSourceURL();

        xinclSchemes = (XInclusionScheme[]) 
            masterDoc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        
        this.styleSheetURL = styleSheetURL;
        
        doUpdate(masterDoc);
    }

    // --------------------------------------------------------------------
    // DocumentSet
    // --------------------------------------------------------------------

    public URL getSpecificationURL()
    {
        return masterDocURL;
    }

    public URL [] getMemberURLs()
    {
        return memberURLs;
    }

    /**
     * If loading fails, the old tree and member list stay in place and an IOException with a
     * localized message and the reason is thrown.
     */
    public void update(Component dialogParent) throws IOException
    {
        String reason = null;

        try {
            masterDoc = LoadDocument.load(masterDocURL, 256, 
                                          null, null, null);
        }
        catch (SAXParseException e) {
            // Caught before its superclass SAXException so that parse errors are formatted by
            // DocumentLoader instead.
            reason = DocumentLoader.format(e);
        }
        catch (SAXException e) {
            reason = ThrowableUtil.reason(e);
        }
        catch (IOException e) {
            reason = ThrowableUtil.reason(e);
        }
        catch (Exception e) {
            reason = ThrowableUtil.detailedReason(e);
        }

        if (reason != null) {
            throw new IOException(Msg.msg("cannotReloadDoc", URLUtil.toLabel(masterDocURL), reason));
        }

        doUpdate(masterDoc);
    }
    
    /**
     * A hash set drops duplicates, so a file that supplies many nodes is listed once; the root's
     * URL is added separately because collectMemberURLs() looks only at descendants.
     */
    private void doUpdate(Document masterDoc)
    {
        HashSet<URL> set = new HashSet<URL>();
        set.add(masterDocURL);
        
        Element root = masterDoc.getRootElement();
        
        URL url = (URL) root.getProperty(Constants.SOURCE_URL_PROPERTY);
        if (url != null) {
            set.add(url);
        }
        
        collectMemberURLs(root, set);
        
        int size = set.size();
        memberURLs = new URL [size];
        set.toArray(memberURLs);
        
        if (size > 1) {
            Arrays.sort(memberURLs, URLUtil.COMPARATOR);
        }
    }
    
    private void collectMemberURLs(Element element, Set<URL> set)
    {
        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            URL url = (URL) child.getProperty(Constants.SOURCE_URL_PROPERTY);
            if (url != null) {
                set.add(url);
            }
            
            if (child.getType() == Node.Type.ELEMENT) {
                collectMemberURLs((Element) child, set);
            }
        }
    }

    // --------------------------------------------------------------------
    // DocumentSet: Outline
    // --------------------------------------------------------------------
    
    public Document createOutline()
    {
        return masterDoc;
    }
    
    /**
     * The parameter masterDoc shadows the field: the traversal and the refresh use this.masterDoc,
     * and the argument is returned unchanged. With null memberDocs the saved set is still empty
     * from the last clearing, so nothing gets marked.
     */
    public Document updateOutline(Document masterDoc, Document [] memberDocs)
    {
        if (xinclSchemes != null) {
            if (memberDocs != null) {
                if (savedMemberURLs == null) {
                    savedMemberURLs = new HashSet<URL>();
                } 
                else {
                    savedMemberURLs.clear(); // Just in case.
                }

                // With the master's URL saved, included nodes that record the master as their
                // source also cause marking.
                savedMemberURLs.add(masterDocURL);
            
                for (Document memberDoc : memberDocs) {
                    URL url = memberDoc.getSourceURL();
                    if (url != null) {
                        savedMemberURLs.add(url);
                    }
                }
            }

            markCount = 0;
            
            InclusionTraversal.traverse(this.masterDoc, this);

            savedMemberURLs.clear();
            
            if (markCount > 0) {
                // Members with the master's URL are skipped, then the array is trimmed: three
                // members, one of them carrying the master's URL, give four slots, i stops at 3,
                // and three documents remain.
                Document [] allDocs = 
                    new Document [1 + (memberDocs == null ? 0 : memberDocs.length)]; 
                int i = 0;

                // Original "masterDoc".
                allDocs[i++] = this.masterDoc;

                if (memberDocs != null) {
                    for (Document memberDoc : memberDocs) {
                        if (! masterDocURL.equals(memberDoc.getSourceURL())) {
                            allDocs[i++] = memberDoc;
                        }
                    }
                }

                if (i != allDocs.length) {
                    allDocs = ArrayUtil.trimToSize(allDocs, i);
                }

                // Result is, obviously, ignored.
                new XIncluder(xinclSchemes).update(allDocs, null, null, null);
            }
         }

        return masterDoc;
    }

    /**
     * For an XInclusion, scans the siblings from first through last and stops at the first node
     * that mustMarkForUpdate() accepts; a hit marks the inclusion and counts it once. Other kinds
     * of inclusion are left alone.
     */
    public Object processInclusion(Inclusion inclusion, Node first, Node last)
    {
        if (inclusion instanceof XInclusion) {
            boolean mustMark = false;

            for (Node it = first; it != null; it = it.getNextSibling()) {
                mustMark = mustMarkForUpdate(it);
                if (mustMark || it == last) {
                    break;
                }
            }

            if (mustMark) {
                ((XInclusion) inclusion).setMarkedForUpdate(true);
                markCount++;
            }
        }
        return null;
    }
    
    /**
     * Depth-first: returns true as soon as the node or any descendant has a source URL in
     * savedMemberURLs.
     */
    private boolean mustMarkForUpdate(Node node)
    {
        URL url = (URL) node.getProperty(Constants.SOURCE_URL_PROPERTY);

        if (url != null && savedMemberURLs.contains(url)) {
            return true;
        }

        if (node.getType() == Node.Type.ELEMENT) {
            for (Node it = ((Element) node).getFirstChild();
                 it != null; it = it.getNextSibling()) {
                if (mustMarkForUpdate(it)) {
                    return true;
                }
            }
        }

        return false;
    }

    public URL getOutlineStyleSheetURL()
    {
        return styleSheetURL;
    }

    // --------------------------------------------------------------------
    // DocumentSet: Edit
    // --------------------------------------------------------------------
    
    public URL getMemberURL(Element topic)
    {
        // When XIncludeScheme computes an XPointer for the topic, it becomes the URL's fragment;
        // otherwise the plain source URL is returned.
        URL url = topic.getSourceURL();
        String xpointer = XIncludeScheme.computeXPointer(topic, topic);
        if (xpointer != null) {
            url = URLUtil.setFragment(url, xpointer);
        }
        
        return url;
    }
    
    // --------------------------------------------------------------------
    // Options
    // --------------------------------------------------------------------
    
    public boolean hasOptions()
    {
        return false;
    }

    public boolean editOptions(Component app)
    {
        return false;
    }
}
