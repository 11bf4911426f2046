/*
 * Builds the expression for document(), which loads documents through ExprContext.getDocument. The
 * kind of the first argument picks the path taken. A node-set yields one document per node, using
 * each node's string value as a URI. Any other value is converted to a single URI string. A
 * variant expression makes this choice at evaluation time. The optional second argument supplies
 * the node whose source URL serves as the base for resolution.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

// Function document(object, node-set)
//
class DocumentFunction implements Function
{
    public ConvertibleExpr makeCallExpr(ConvertibleExpr[] args, 
					PrefixToNamespace namespace, boolean acceptUnknownPrefix)
	throws ParseException
    {
	if (args.length != 1 && args.length != 2) {
	    throw new ParseException("expected one or two arguments");
	}

	final ConvertibleExpr expr = args[0];
	final ConvertibleNodeSetExpr base =  
	    (args.length == 1) ? null : args[1].makeNodeSetExpr();

	if (expr instanceof NodeSetExpr) {
	    final NodeSetExpr nse = (NodeSetExpr) expr;

	    return new ConvertibleNodeSetExpr() {
		public NodeIterator eval(XNode node, ExprContext cx)
		    throws EvalException
		{
		    // Only the first node of the base node-set is used. An empty base gives null from
		    // next() and so no base node.
		    return document(cx, nse.eval(node, cx), 
				    (base == null) ? null : 
				    base.eval(node, cx).next());
		}
	    };		    
	} else if (expr instanceof VariantExpr) {
	    final VariantExpr ve = (VariantExpr) expr;

	    return new ConvertibleNodeSetExpr() {
		public NodeIterator eval(XNode node, ExprContext cx)
		    throws EvalException
		{
		    Variant variant = ve.eval(node, cx);
		    if (variant.isNodeSet()) {
			return document(cx, variant.convertToNodeSet(), 
					(base == null) ? null : 
					base.eval(node, cx).next());		
		    }

		    return document(cx, variant.convertToString(), 
				    (base == null) ? null : 
				    base.eval(node, cx).next());		
		}
	    };
	} else {
	    final ConvertibleStringExpr se = expr.makeStringExpr();

	    return new ConvertibleNodeSetExpr() {
		public NodeIterator eval(XNode node, ExprContext cx)
		    throws EvalException
		{
		    return document(cx, se.eval(node, cx), 
				    (base == null) ? null : 
				    base.eval(node, cx).next());
		}
	    };	    
	}
    }

    /**
     * Loads one document per node of the iterator and returns them as a single iterator: several
     * results are merged, one is returned as is, and none gives the empty iterator.
     */
    private static final NodeIterator document(ExprContext cx, 
					       NodeIterator iterator, 
					       XNode node)
	throws EvalException
    {
	NodeIterator[] iterators = new NodeIterator[1];
	int niterators = 0;

	for (;;) {
	    XNode n = iterator.next();
	    if (n == null) {
		break;
	    }

	    // The array starts with one slot and doubles as needed (1, 2, 4, ...), so the first node
	    // needs no copy.
	    if (niterators == iterators.length) {
		NodeIterator[] old = iterators;

		iterators = new NodeIterator[iterators.length * 2];
		System.arraycopy(old, 0, iterators, 0, old.length);
	    }

	    // Without an explicit base node, each URI node is resolved against its own source URL.
	    iterators[niterators++] = 
		document(cx, Converter.toString(n), (node == null) ? n : node);
	}

	if (niterators > 1) {
	    return new MergeNodeIterator(iterators, niterators);
	} else if (niterators == 1) {
	    return iterators[0];
	} else {
	    return NullNodeIterator.INSTANCE;
	}
    }

    // -----------------------------------------------------------------------

    private static final NodeIterator document(ExprContext cx, String uriRef, 
					       XNode node)
	throws EvalException
    {
	// The URI reference is resolved against the source URL of the base
	// node, if any.

	return cx.getDocument(uriRef, (node == null) ? null : node.getSourceURL());
    }
}
