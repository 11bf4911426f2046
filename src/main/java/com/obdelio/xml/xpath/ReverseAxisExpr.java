/*
 * Base for reverse axes. makeDocumentOrderExpr wraps an expression whose nodes come out in reverse
 * document order, and returns them reversed, so they come out in document order. The reversal
 * buffers the whole input before yielding the first node, so it costs memory proportional to the
 * result size.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * @exclude
 */
abstract class ReverseAxisExpr extends AxisExpr
{
    /**
     * Interface for sub-classes.
     */
    ConvertibleNodeSetExpr makeDocumentOrderExpr(
        final ConvertibleNodeSetExpr expr)
    {
        return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(
                    XNode context, ExprContext exprContext) throws 
                                                               EvalException
                {
                    return reverse(expr.eval(context, exprContext));
                }
            };
    }

    private static NodeIterator reverse(NodeIterator nodes) 
        throws EvalException
    {
        // The array is filled from its end downward, so reading it forward gives the reversed
        // order without a second pass; i is always the index of the first filled slot.
        XNode[] array = new XNode[10];
        int i = array.length;

        for (;;) {
            XNode node = nodes.next();

            if (node == null) {
                break;
            }

            // When the front is full, the array doubles and the old contents are copied into the
            // upper half, so the filled part stays at the end. For example, after 10 nodes the
            // array grows to 20, with the old nodes in slots 10 to 19 and i = 10.
            if (i == 0) {
                XNode[] oldArray = array;

                array = new XNode[oldArray.length * 2];
                System.arraycopy(oldArray, 0, array, oldArray.length, 
                                 oldArray.length);
                i = oldArray.length;
            }

            array[--i] = node;
        }

        // Yields slots i to length-1; for empty input i is still 10, so the range is empty.
        return new ArrayNodeIterator(array, i, array.length);
    }
}
