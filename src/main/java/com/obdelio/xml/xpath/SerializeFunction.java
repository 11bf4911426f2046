/*
 * Builds the XPath serialize() call, which turns a node-set into markup text. makeCallExpr
 * converts its single argument to a node-set expression and returns a string expression. On each
 * evaluation that expression walks the set, rejects node kinds it cannot write, collects the
 * remaining Node objects, and passes them to ClipboardFormat together with the prefix preferences
 * of the first node's document.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixEntry;

import java.util.ArrayList;

/**
 * Implementation of XPath function "serialize".
 * See Function for details.
 */
class SerializeFunction extends Function1
{
    public SerializeFunction() {
    }

    @Override
    ConvertibleExpr makeCallExpr(ConvertibleExpr arg) 
        throws ParseException
    {
        // The argument is converted once at parse time; the node-set it yields is evaluated again
        // on every call.
        final ConvertibleNodeSetExpr ne = arg.makeNodeSetExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                NodeIterator ni = ((NodeSetExpr)ne).eval(
                    context, exprContext);
                ArrayList<Node> nodesOut = new ArrayList<Node>();
                boolean first = true;
                // pref is taken only from the first accepted node and then shared by every node in
                // the output.
                PrefixEntry[] pref = null;

                for (;;) {
                    XNode x = ni.next();
                    if (x == null) {
                        break;
                    }

                    // Really only accept Nodes (or objects
                    // inheriting from the Node interface).
                    switch (x.type()) {
                    // DOCTYPE, attribute and document nodes end evaluation at once with an error;
                    // earlier nodes are not written.
                    case DOCUMENT_TYPE_DECLARATION:
                        throw new EvalException("cannot serialize DOCTYPE nodes");
                        
                    case ATTRIBUTE:
                        throw new EvalException("cannot serialize attribute nodes");
                        
                    case DOCUMENT:
                        throw new EvalException("cannot serialize document nodes");

                    default:
                        // Any other node type is accepted only when the object also implements
                        // Node, because it is cast to Node when collected.
                        if (!(x instanceof Node)) {
                            throw new EvalException(
                                "cannot serialize " + x.getClass().getName() +
                                " objects");
                        }                        
                        break;
                    }

                    if (first) {
                        first = false;
                        // The owner document is cast to Document to read its prefix preferences.
                        // Nodes that come later from a different document still use these
                        // preferences.
                        pref = ((Document)x.document()).getPrefixPreferences(
                            false);
                    }

                    nodesOut.add((Node)x);
                }

                int n = nodesOut.size();
                // An empty set is an error rather than an empty string, so serialize() always
                // yields output for at least one node.
                if (n == 0) {
                    throw new EvalException("cannot serialize the empty node-set");
                }

                Node[] nodesArray = new Node[n];
                nodesOut.toArray(nodesArray);
                // The array and its count n are passed to checkForFormat, and the format it
                // returns is passed to format together with the prefix preferences.
                return ClipboardFormat.format(
                    ClipboardFormat.checkForFormat(nodesArray, n),
                    n, pref, true);
            }
        };
    }
}

/*
  <xsl:copy-of select="parse(serialize(node))"/>
 */
