package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A node-set value wrapping a NodeIterator. As the iterator can be read
 * only once, such a variant may be converted only once; use
 * {@link #makePermanent} to get a variant which can be converted many
 * times.
 */
public class NodeSetVariant extends VariantBase
{
    private final NodeIterator nodes;

    /**
     * @param nodes the nodes of the node-set, in document order
     */
    public NodeSetVariant(NodeIterator nodes)
    {
        this.nodes = nodes;
    }

    public boolean isNodeSet()
    {
        return true;
    }

    public NodeIterator convertToNodeSet()
    {
        return nodes;
    }

    /**
     * The string-value of the first node, or "" for the empty node-set.
     */
    public String convertToString() throws EvalException
    {
        // Reads one node from the shared iterator, so a later conversion starts after it.
        XNode node = nodes.next();
        return (node == null) ? "" : Converter.toString(node);
    }

    public double convertToNumber() throws EvalException
    {
        return Converter.toNumber(convertToString());
    }

    public boolean convertToBoolean() throws EvalException
    {
        // Consumes at most one node.
        return (nodes.next() != null);
    }

    /**
     * Returns the nodes as a NodeIterator, the type of the node-set parameters of extension
     * functions.
     */
    public Object convertToObject() throws EvalException
    {
        return nodes;
    }

    public Variant makePermanent() throws EvalException
    {
        // Drains only what the iterator has not yet returned; call it before any conversion to
        // keep every node.
        return new PermanentNodeSetVariant(nodes);
    }
}
