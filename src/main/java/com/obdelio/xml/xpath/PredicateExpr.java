/*
 * Filters the node-set of an inner expression by one predicate. The nodes are first read into an
 * array so that each node can be tested with its 1-based position and the total count. A numeric
 * predicate keeps only the node whose position equals its value. Any other result is turned into a
 * boolean. The kept nodes are returned in input order.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

/**
 * Filters the nodes of a node-set by a predicate. The context position of
 * a node is its position in the node-set, which is in the order of the
 * axis for a step.
 */
class PredicateExpr extends ConvertibleNodeSetExpr
{
    private final ConvertibleNodeSetExpr expr;
    private final NumberExpr numberPredicate;
    private final VariantExpr variantPredicate;
    private final BooleanExpr booleanPredicate;

    /**
     * The predicate's type picks exactly one of the three fields to be non-null, and eval branches
     * on that. A number predicate is always positional. A variant predicate is decided at run
     * time. Any other predicate is turned into a boolean expression once, here.
     */
    PredicateExpr(ConvertibleNodeSetExpr expr, ConvertibleExpr predicate)
    {
        this.expr = expr;

        // A number predicate tests the context position.
        if (predicate instanceof ConvertibleNumberExpr) {
            numberPredicate = (NumberExpr) predicate;
            variantPredicate = null;
            booleanPredicate = null;
        } else if (predicate instanceof ConvertibleVariantExpr) {
            numberPredicate = null;
            variantPredicate = (VariantExpr) predicate;
            booleanPredicate = null;
        } else {
            numberPredicate = null;
            variantPredicate = null;
            booleanPredicate = predicate.makeBooleanExpr();
        }
    }

    public NodeIterator eval(XNode context, ExprContext exprContext)
        throws EvalException
    {
        // All nodes are read before any predicate runs, because the context size (count) must be
        // known before the first node is tested.
        XNode[] nodes = NodeListSorter.toArray(expr.eval(context, exprContext));
        int count = nodes.length;
        XNode[] selected = new XNode[count];
        int selectedCount = 0;

        for (int i = 0; i < count; ++i) {
            XNode node = nodes[i];
            // Each test sees its own position and the size; for example, the third of five nodes
            // is evaluated with 3 and 5.
            ExprContext positionContext = 
                new PositionExprContext(exprContext, i + 1, count);

            boolean keep;
            if (numberPredicate != null) {
                // A predicate like [2] on five nodes keeps only the second; a NaN or fractional
                // result equals no position and keeps nothing.
                keep = numberPredicate.eval(node, positionContext) == i + 1;
            } else if (variantPredicate != null) {
                Variant value = variantPredicate.eval(node, positionContext);
                // The type is known only now: a number result is compared with the position, and
                // any other result is taken as its boolean value.
                if (value.isNumber()) {
                    keep = value.convertToNumber() == i + 1;
                } else {
                    keep = value.convertToBoolean();
                }
            } else {
                keep = booleanPredicate.eval(node, positionContext);
            }

            if (keep) {
                selected[selectedCount++] = node;
            }
        }

        // The array was sized for the case where every node is kept; the iterator covers only the
        // first selectedCount entries.
        return new ArrayNodeIterator(selected, 0, selectedCount);
    }

    int getOptimizeFlags()
    {
        return expr.getOptimizeFlags();
    }
}
