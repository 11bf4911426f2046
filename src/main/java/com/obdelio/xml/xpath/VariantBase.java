package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Base class of all variants. By default, a variant is of no XPath type,
 * is not a node-set and is permanent.
 */
public abstract class VariantBase implements Variant
{
    public boolean isString()
    {
        return false;
    }

    public boolean isNumber()
    {
        return false;
    }

    public boolean isBoolean()
    {
        return false;
    }

    public boolean isNodeSet()
    {
        return false;
    }

    public boolean isObject()
    {
        return false;
    }

    /**
     * Subclasses without a node-set keep this, so converting e.g. a string or number to a node-set
     * fails.
     */
    public NodeIterator convertToNodeSet() throws EvalException
    {
        throw new EvalException("value is not a node-set");
    }

    public Variant makePermanent() throws EvalException
    {
        return this;
    }

    /**
     * Wraps a Java object into a variant: a Variant is returned as is, a
     * String, a Number, a Boolean, an XNode, an array of XNodes and a
     * NodeIterator give the corresponding XPath type, any other object
     * (including null) gives an {@link ObjectVariant}.
     */
    public static Variant create(Object object)
    {
        // Variant is tested first so an existing variant is never wrapped a second time.
        if (object instanceof Variant) {
            return (Variant) object;
        } else if (object instanceof String) {
            return new StringVariant((String) object);
        } else if (object instanceof Number) {
            // Any Number becomes a double, e.g. a Long above 2^53 may lose precision.
            return new NumberVariant(((Number) object).doubleValue());
        } else if (object instanceof Boolean) {
            return new BooleanVariant(((Boolean) object).booleanValue());
        } else if (object instanceof XNode) {
            return PermanentNodeSetVariant.create(new XNode[] {(XNode) object});
        } else if (object instanceof XNode[]) {
            return PermanentNodeSetVariant.create((XNode[]) object);
        } else if (object instanceof NodeIterator) {
            return new NodeSetVariant((NodeIterator) object);
        } else {
            // null also ends here, since instanceof is false for null.
            return new ObjectVariant(object);
        }
    }
}
