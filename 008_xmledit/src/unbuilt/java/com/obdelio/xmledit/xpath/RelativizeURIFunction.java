/*
 * Builds the evaluation expression for a relativize-uri call. Arity is checked when the call is
 * parsed, and one or two arguments are converted to string expressions once. Each evaluation then
 * parses the first argument as a URL and takes a base from the second argument, or from the
 * context node's location when there is no second argument. It asks URLUtil for a relative path
 * and falls back to the first argument unchanged. A malformed URL or a missing location raises
 * EvalException at evaluation time, not at parse time.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * @exclude
 */
class RelativizeURIFunction implements Function {
    public RelativizeURIFunction()
    {
    }

    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args)
                                        throws ParseException {
        // Checked once at parse time, so the inner eval can rely on there being exactly one or two
        // arguments.
        if (args.length < 1 || args.length > 2) {
            throw new ParseException("expected 1 or 2 arguments");
        }

        final ConvertibleStringExpr absoluteExpr;
        final ConvertibleStringExpr baseExpr; // null or not null

        absoluteExpr = args[0].makeStringExpr();
        // A null baseExpr marks the one-argument form, which is what makes eval fall back to the
        // context node's location.
        baseExpr = (args.length == 1 ? null : args[1].makeStringExpr());

        ConvertibleStringExpr expr = new ConvertibleStringExpr() {
                public String eval(XNode context, ExprContext exprContext)
                                   throws EvalException {
                    String absolute = absoluteExpr.eval(context, exprContext);
                    URL absoluteURL;
                    try {
                        absoluteURL = new URL(absolute);
                    } catch (MalformedURLException e) {
                        throw new EvalException("invalid argument to relativize-uri: '"+ absolute + "' malformed URL");
                    }

                    URL baseURL;
                    if (baseExpr != null) {
                        String base = baseExpr.eval(context, exprContext);

                        try {
                            baseURL = new URL(base);
                        } catch (MalformedURLException e) {
                            throw new EvalException("invalid argument to relativize-uri: '"+ base + "' malformed URL");
                        }
                    } else {
                        // The location is read from each context node at evaluation time, so the
                        // same call can relativize against different bases for different nodes.
                        baseURL = context.location();

                        if (baseURL == null) {
                            throw new EvalException("relativize-uri cannot use the context node to relativize its absolute URI argument: the context node has no location property");
                        }
                    }

                    String relative = URLUtil.getRelativeRawPath(absoluteURL,
                                                                 baseURL);
                    // When no relative path is returned, the caller gets the original string
                    // exactly as evaluated, not the URL's reformatted form.
                    return (relative == null) ? absolute : relative;
                }
            };

        return expr;
    }
}
