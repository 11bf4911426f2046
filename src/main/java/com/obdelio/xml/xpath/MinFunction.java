/*
 * Implements a numeric minimum over either one node-set argument or several number arguments,
 * ignoring NaN values; the result is NaN if no numeric value is found.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

class MinFunction implements Function {
    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] arguments,
                 PrefixToNamespace prefixToNamespace,
                 boolean acceptUnknownPrefix) throws ParseException {
        // Only an empty argument list is rejected; a single argument is read as a node set, while
        // two or more are read as numbers.
        if (arguments.length < 1) {
            throw new ParseException("expected 1 node-set argument or at" +
                                     " least 2 number arguments");
        }

        if (arguments.length == 1) {
            final ConvertibleNodeSetExpr expr = arguments[0].makeNodeSetExpr();
            return new ConvertibleNumberExpr() {
                public double eval(XNode context, ExprContext exprContext)
                    throws EvalException {
                    double min = Double.NaN;
                    for (NodeIterator iter = expr.eval(context, exprContext);;) {
                        XNode node = iter.next();
                        if (node == null) {
                            break;
                        }
                        // Node text is trimmed before conversion, so '\n4 ' counts as 4; text that
                        // converts to NaN does not affect the result.
                        String str = Converter.toString(node).trim();
                        double x = Converter.toNumber(str);
                        if (!Double.isNaN(x)) {
                            // NaN acts as the empty marker: the first number found takes its
                            // place, and after that only smaller numbers do; for example, nodes
                            // '6', 'n/a', '2' give 2.
                            if (Double.isNaN(min) || x < min) {
                                min = x;
                            }
                        }
                    }
                    return min;
                }
            };
        } else {
            // The number conversions are set up once when the call is parsed, not on each
            // evaluation.
            final NumberExpr[] exprs = new NumberExpr[arguments.length];
            for (int i = 0; i < exprs.length; ++i) {
                exprs[i] = arguments[i].makeNumberExpr();
            }

            return new ConvertibleNumberExpr() {
                public double eval(XNode context, ExprContext exprContext)
                    throws EvalException {
                    double min = Double.NaN;

                    for (int i = 0; i < exprs.length; ++i) {
                        double x = exprs[i].eval(context, exprContext);
                        // Non-numeric values are skipped in the same way: arguments 9, NaN, 4 give
                        // 4, and if every argument is NaN the result stays NaN.
                        if (!Double.isNaN(x)) {
                            if (Double.isNaN(min) || x < min) {
                                min = x;
                            }
                        }
                    }

                    return min;
                }
            };
        }
    }
}
