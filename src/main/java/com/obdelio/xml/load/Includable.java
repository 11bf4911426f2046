package com.obdelio.xml.load;

import com.obdelio.xml.doc.Node;

/**
 * Nodes of a document which can be included using a
 * {@link SimpleInclusionScheme}.
 */
public class Includable
{
    /**
     * Label added to the label of a root element.
     */
    public static final String ROOT_ELEMENT_PSEUDO_LABEL =
        Msg.msg("rootElement");

    /**
     * firstNode to lastNode delimit the included nodes.
     */
    public final Node firstNode;
    public final Node lastNode;

    /**
     * What identifies these nodes in their document (e.g. an ID).
     */
    public final String id;

    /**
     * A label describing these nodes.
     */
    public final String label;

    public Includable(Node firstNode, Node lastNode, String id, String label)
    {
        this.firstNode = firstNode;
        this.lastNode = lastNode;
        this.id = id;
        // The label, not the id, is what toString shows.
        this.label = label;
    }

    public String toString()
    {
        return label;
    }
}
