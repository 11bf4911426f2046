package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;

import java.net.URL;

/**
 * An XInclusion of nodes found in another document (or elsewhere in the
 * same document).
 */
public interface SimpleInclusion
    extends XInclusion
{
    /**
     * Returns the nodes to be included, copies of the source nodes.
     *
     * @param including the directive, or the first node of an inclusion
     *   being updated
     * @param reference same as <code>including</code>, or the last node of
     *   an inclusion being updated
     * @param movePreserveIDs if true, the IDs of the source nodes are kept
     *   as is
     * @param context gives access to the source documents
     * @exception InclusionException if the nodes cannot be found
     */
    public Node[] include(Node including, Node reference,
                          boolean movePreserveIDs, XInclusionContext context)
        throws InclusionException;

    /**
     * Returns the URL of the source document, or null if unknown.
     *
     * @param including the first included node (or the directive)
     */
    public URL getSourceURL(Node including);

    /**
     * Returns the source nodes themselves, found in specified document
     * (the source document, already loaded).
     *
     * @param reference the first included node (or the directive)
     * @exception InclusionException if the nodes cannot be found
     */
    public Node[] getSourceNodes(Document including, Node reference)
        throws InclusionException;

    /**
     * Returns copies of the source nodes suitable for pasting them outside
     * the inclusion, or null if the included nodes can be copied as is.
     */
    public Node[] copySourceNodes(Node including, Node reference);
}
