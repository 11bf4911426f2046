package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * An expression whose value is a node-set.
 */
abstract class ConvertibleNodeSetExpr extends ConvertibleExpr
    implements NodeSetExpr
{
    /**
     * Optimize flag: no node of the result is an ancestor of another
     * node of the result.
     */
    static final int SINGLE_LEVEL = 1;

    /**
     * Optimize flag: all the nodes of the result are the context node or
     * are contained in the subtree of the context node.
     */
    static final int STAYS_IN_SUBTREE = 2;

    /**
     * Returns a combination of SINGLE_LEVEL and STAYS_IN_SUBTREE. Nothing
     * is known about the result by default.
     */
    int getOptimizeFlags()
    {
        // Zero is always a correct answer. It only turns off the concatenation shortcut in
        // compose.
        return 0;
    }

    /**
     * Returns the expression <i>this</i>/<i>expr</i>: <code>expr</code> is
     * evaluated for each node of this expression and the results are
     * united.
     */
    ConvertibleNodeSetExpr compose(ConvertibleNodeSetExpr expr)
    {
        // Results for distinct nodes of a single-level node-set contained
        // in the subtree of these nodes are disjoint and ordered: they can
        // simply be concatenated.
        if (getOptimizeFlags() == (SINGLE_LEVEL | STAYS_IN_SUBTREE) &&
            (expr.getOptimizeFlags() & STAYS_IN_SUBTREE) != 0) {
            return new SequenceComposeExpr(this, expr);
        }

        // expr1 is evaluated once per call, and expr2 once for each node it yields.
        final ConvertibleNodeSetExpr expr1 = this;
        final ConvertibleNodeSetExpr expr2 = expr;
        return new ConvertibleNodeSetExpr() {
            public NodeIterator eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                NodeIterator nodes = new SequenceComposeNodeIterator(
                    expr1.eval(context, exprContext), expr2, exprContext);
                // Results for different nodes may overlap or come out of order. The united nodes
                // are sorted into document order before UniqueNodeIterator is applied.
                return new UniqueNodeIterator(
                    NodeListSorter.sort(nodes, new DocumentOrderComparator()));
            }
        };
    }

    ConvertibleStringExpr makeStringExpr()
    {
        final ConvertibleNodeSetExpr ne = this;
        return new ConvertibleStringExpr() {
            public String eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // Only the first node the iterator returns is read. The empty node-set gives "".
                XNode node = ne.eval(context, exprContext).next();
                return (node == null) ? "" : Converter.toString(node);
            }
        };
    }

    ConvertibleNumberExpr makeNumberExpr()
    {
        // Goes through the string value, so an empty node-set is converted as "" would be.
        final ConvertibleStringExpr se = makeStringExpr();
        return new ConvertibleNumberExpr() {
            public double eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return Converter.toNumber(se.eval(context, exprContext));
            }
        };
    }

    ConvertibleBooleanExpr makeBooleanExpr()
    {
        final ConvertibleNodeSetExpr ne = this;
        return new ConvertibleBooleanExpr() {
            public boolean eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                // True as soon as one node exists. No node after the first is asked for.
                return ne.eval(context, exprContext).next() != null;
            }
        };
    }

    ConvertibleVariantExpr makeVariantExpr()
    {
        final ConvertibleNodeSetExpr ne = this;
        return new ConvertibleVariantExpr() {
            public Variant eval(XNode context, ExprContext exprContext)
                throws EvalException
            {
                return new NodeSetVariant(ne.eval(context, exprContext));
            }
        };
    }

    /**
     * Already a node-set, so no wrapper is needed.
     */
    ConvertibleNodeSetExpr makeNodeSetExpr()
    {
        return this;
    }
}
