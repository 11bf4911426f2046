/*
 * Resolves a possibly relative URI against a base and returns the absolute form as a string. The
 * base is the optional second argument or, failing that, the context node's location. Arity is
 * checked at parse time. An argument that already parses as a URL is returned before any base is
 * looked at, and URL errors become EvalException during evaluation.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * @exclude
 */
class ResolveURIFunction implements Function {
    public ResolveURIFunction()
    {
    }

    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args)
                                        throws ParseException {
        if (args.length < 1 || args.length > 2) {
            throw new ParseException("expected 1 or 2 arguments");
        }

        final ConvertibleStringExpr relativeExpr;
        final ConvertibleStringExpr baseExpr; // null or not null

        relativeExpr = args[0].makeStringExpr();
        baseExpr = (args.length == 1 ? null : args[1].makeStringExpr());

        ConvertibleStringExpr expr = new ConvertibleStringExpr() {
                public String eval(XNode context, ExprContext exprContext)
                                   throws EvalException {
                    String relative = relativeExpr.eval(context, exprContext);

                    try {
                        // Optimization.
                        new URL(relative); // may throw MalformedURLException.

                        return relative;
                    } catch (MalformedURLException e) {
                    }

                    URL baseURL;
                    if (baseExpr != null) {
                        String base = baseExpr.eval(context, exprContext);

                        try {
                            baseURL = new URL(base);
                        } catch (MalformedURLException e) {
                            throw new EvalException("invalid argument to resolve-uri: '"+ base + "' malformed URL");
                        }
                    } else {
                        // Used only in the one-argument form; a node without a location cannot
                        // serve as a base, which is reported as an error.
                        baseURL = context.location();
                        if (baseURL == null) {
                            throw new EvalException("resolve-uri cannot use the context node to resolve its relative URI argument: the context node has no location property");
                        }
                    }

                    URL absoluteURL;
                    try {
                        absoluteURL = new URL(baseURL, relative);
                    } catch (MalformedURLException e) {
                        throw new EvalException("invalid argument to resolve-uri: '"+ relative + "' malformed URL");
                    }

                    // Unlike the early return above, this result is the URL's external form rather
                    // than the argument text.
                    return absoluteURL.toExternalForm();
                }
            };

        return expr;
    }
}
