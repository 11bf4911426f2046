package com.obdelio.xml.xpointer;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;

/**
 * A part of an XPointer: a shorthand pointer or a pointer part of a given
 * scheme, parsed by a {@link SimpleXPointerScheme}.
 */
public interface SimpleXPointer
{
    /**
     * Returns the nodes pointed to in <code>doc</code>; <code>null</code>
     * or an empty array if there are none.
     *
     * @param resolver an object which helps finding the nodes; its type
     * depends on the scheme (e.g. an
     * {@link ElementXPointer.Context} or an
     * {@link com.obdelio.xml.xpath.ExprContext}). May be <code>null</code>
     * for schemes which need none.
     * @exception XPointerException if the pointer cannot be evaluated
     */
    public Node[] findNodes(Document doc, Object resolver)
        throws XPointerException;
}
