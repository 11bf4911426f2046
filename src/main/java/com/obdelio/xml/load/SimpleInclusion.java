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
     * @param firstNode the directive, or the first node of an inclusion
     *   being updated
     * @param lastNode same as <code>firstNode</code>, or the last node of
     *   an inclusion being updated
     * @param movePreserveIDs if true, the IDs of the source nodes are kept
     *   as is
     * @param context gives access to the source documents
     * @exception InclusionException if the nodes cannot be found
     */
    public Node[] include(Node firstNode, Node lastNode,
                          boolean movePreserveIDs, XInclusionContext context)
        throws InclusionException;

    /**
     * Returns the URL of the source document, or null if unknown.
     *
     * @param firstNode the first included node (or the directive)
     */
    public URL getSourceURL(Node firstNode);

    /**
     * Returns the source nodes themselves, found in specified document
     * (the source document, already loaded).
     *
     * @param firstNode the first included node (or the directive)
     * @exception InclusionException if the nodes cannot be found
     */
    public Node[] getSourceNodes(Document sourceDoc, Node firstNode)
        throws InclusionException;

    /**
     * Returns copies of the source nodes suitable for pasting them outside
     * the inclusion, or null if the included nodes can be copied as is.
     */
    public Node[] copySourceNodes(Node firstNode, Node lastNode);
}
