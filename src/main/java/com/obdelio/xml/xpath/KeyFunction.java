/*
 * Implements the two-argument key lookup, which yields a node set, and provides the qualified-name
 * resolution that FunctionAvailableFunction also uses. At parse time, the second argument's type
 * selects one of three evaluators: a node set, a variant checked at run time, or a plain string.
 * Node-set values pass through KeyedNodeIterator, are sorted into document order and are wrapped
 * in UniqueNodeIterator. String values query ExprContext.getKeyedNodes directly and are sorted.
 * The key name is evaluated on each call and resolved against the prefix mappings captured when
 * the call was parsed.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;

class KeyFunction implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 final PrefixToNamespace prefixToNamespace,
                 final boolean acceptUnknownPrefix) throws ParseException {
        if (arguments.length != 2) {
            throw new ParseException("expected two arguments");
        }
        final ConvertibleExpr name = arguments[0];
        final ConvertibleExpr value = arguments[1];
        // The key name is always treated as a string, whatever the first argument's type.
        final ConvertibleStringExpr nameStreamingExpr = name.makeStringExpr();

        // A statically known node set feeds its nodes individually to the lookup through
        // KeyedNodeIterator.
        if (value instanceof NodeSetExpr) {
            final NodeSetExpr nodeSetExpr = (NodeSetExpr) value;
            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode context, ExprContext exprContext)
                    throws EvalException {
                    String qname = nameStreamingExpr.eval(context, exprContext);
                    return key(qname, prefixToNamespace, acceptUnknownPrefix,
                               nodeSetExpr.eval(context, exprContext),
                               context, exprContext);
                }
            };
        } else if (value instanceof VariantExpr) {
            final VariantExpr variantExpr = (VariantExpr) value;
            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode context, ExprContext exprContext)
                    throws EvalException {
                    Variant value = variantExpr.eval(context, exprContext);
                    // The variant's type is known only at run time: a node-set result uses the
                    // node-set lookup, and any other result is converted to a single string key
                    // value.
                    if (value.isNodeSet()) {
                        String qname = nameStreamingExpr.eval(context, exprContext);
                        return key(qname, prefixToNamespace, acceptUnknownPrefix,
                                   value.convertToNodeSet(), context, exprContext);
                    } else {
                        String qname = nameStreamingExpr.eval(context, exprContext);
                        return key(qname, prefixToNamespace, acceptUnknownPrefix,
                                   value.convertToString(), context, exprContext);
                    }
                }
            };
        } else {
            // Any other argument type is reduced to a string expression when parsed, which gives
            // one lookup value per evaluation.
            ConvertibleStringExpr valueStreamingExpr = value.makeStringExpr();
            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode context, ExprContext exprContext)
                    throws EvalException {
                    String qname = nameStreamingExpr.eval(context, exprContext);
                    return key(qname, prefixToNamespace, acceptUnknownPrefix,
                               valueStreamingExpr.eval(context, exprContext),
                               context, exprContext);
                }
            };
        }
    }

    private static final NodeIterator
    key(String qname,
        PrefixToNamespace prefixToNamespace,
        boolean acceptUnknownPrefix,
        NodeIterator iter,
        XNode context,
        ExprContext exprContext) throws EvalException {
        // Several input nodes can yield overlapping matches, so the combined results are sorted
        // into document order before being wrapped in UniqueNodeIterator.
        Name name = parseName(qname, prefixToNamespace, acceptUnknownPrefix);
        return new UniqueNodeIterator(NodeListSorter.sort(new KeyedNodeIterator(name, iter,
                                                                                context,
                                                                                exprContext),
                                                          new DocumentOrderComparator()));
    }

    private static final NodeIterator
    key(String qname,
        PrefixToNamespace prefixToNamespace,
        boolean acceptUnknownPrefix,
        String value,
        XNode context,
        ExprContext exprContext) throws EvalException {
        // A single string value needs only one lookup, so its result is sorted but not wrapped in
        // UniqueNodeIterator.
        Name name = parseName(qname, prefixToNamespace, acceptUnknownPrefix);
        return NodeListSorter.sort(exprContext.getKeyedNodes(name, value, context),
                                   new DocumentOrderComparator());
    }

    static final Name
    parseName(String qname,
              PrefixToNamespace prefixToNamespace,
              boolean acceptUnknownPrefix) throws EvalException {
        // If normal resolution returns null and unknown prefixes are accepted, a string that
        // passes XMLText.isName is taken literally; for example, 'x:k' with no binding for x
        // becomes Name.get("x:k").
        Name name = Name.parse(qname, true, prefixToNamespace);
        if (name == null && acceptUnknownPrefix && XMLText.isName(qname)) {
            name = Name.get(qname);
        }
        // This failure surfaces at evaluation time, because the name string is only known then.
        if (name == null) {
            throw new EvalException("'" + qname + "', malformed name or" +
                                    " undefined prefix");
        }
        return name;
    }
}
