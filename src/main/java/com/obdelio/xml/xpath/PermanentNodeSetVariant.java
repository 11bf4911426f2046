package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * A node-set value which can be converted any number of times: the nodes
 * are read once, when this variant is created, and kept in an array.
 */
public class PermanentNodeSetVariant extends VariantBase
{
    private final XNode[] nodes;

    /**
     * Reads all the nodes of <code>iterator</code>, which must be in
     * document order.
     */
    public PermanentNodeSetVariant(NodeIterator iterator)
        throws EvalException
    {
        // Reads the iterator to the end now; later conversions never touch it.
        this(NodeListSorter.toArray(iterator));
    }

    private PermanentNodeSetVariant(XNode[] nodes)
    {
        this.nodes = nodes;
    }

    /**
     * Same as the constructor but with nodes already in an array (which is
     * not copied).
     */
    static PermanentNodeSetVariant create(XNode[] nodes)
    {
        // The array becomes this variant's storage, so changing it afterwards changes the value.
        return new PermanentNodeSetVariant(nodes);
    }

    public boolean isNodeSet()
    {
        return true;
    }

    public NodeIterator convertToNodeSet()
    {
        // A fresh iterator each time, so the value can be read any number of times.
        return new ArrayNodeIterator(nodes);
    }

    public String convertToString()
    {
        return (nodes.length == 0) ? "" : Converter.toString(nodes[0]);
    }

    public double convertToNumber()
    {
        return Converter.toNumber(convertToString());
    }

    public boolean convertToBoolean()
    {
        // True for any non-empty node-set.
        return (nodes.length > 0);
    }

    /**
     * Returns the nodes as a NodeIterator, the type of the node-set parameters of extension
     * functions.
     */
    public Object convertToObject()
    {
        return new ArrayNodeIterator(nodes);
    }
}
