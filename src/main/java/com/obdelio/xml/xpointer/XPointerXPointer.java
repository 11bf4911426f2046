package com.obdelio.xml.xpointer;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.NodeSetExpr;

import java.util.ArrayList;

/**
 * A pointer part of the <code>xpointer()</code> scheme: an XPath
 * expression returning a node-set, evaluated with the document node as
 * the context node.
 */
public final class XPointerXPointer implements SimpleXPointer
{
    public final NodeSetExpr expr;
    public final String data;

    public XPointerXPointer(NodeSetExpr expr, String data)
    {
        this.expr = expr;
        this.data = data;
    }

    /**
     * Returns the nodes (other than attributes) selected by the
     * expression.
     *
     * @param resolver the {@link ExprContext} of the evaluation; a plain
     * {@link ExprContextImpl} is used if <code>null</code>
     */
    public Node[] findNodes(Document doc, Object resolver)
        throws XPointerException
    {
        // A non-null resolver must be an ExprContext, or the cast throws.
        ExprContext exprContext = (resolver == null) ? 
            new ExprContextImpl() : (ExprContext) resolver;

        ArrayList<Node> nodes = new ArrayList<Node>();
        try {
            // The document node is the context node of the expression.
            NodeIterator iter = expr.eval(doc, exprContext);
            for (;;) {
                XNode node = iter.next();
                if (node == null) {
                    break;
                }
                // Other XNodes (such as attributes) are dropped, so e.g. //@id gives an empty
                // array and XPointer tries the next part.
                if (node instanceof Node) {
                    nodes.add((Node) node);
                }
            }
        } catch (EvalException e) {
            // The EvalException is not chained; only its reason text is kept.
            throw new XPointerException("cannot evaluate 'xpointer(" + data +
                                        ")': " + ThrowableUtil.reason(e));
        }

        return nodes.toArray(new Node[nodes.size()]);
    }

    public String toString()
    {
        return "xpointer(" + data + ")";
    }
}
