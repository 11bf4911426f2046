/*
 * Builds the XPath resolve-uri() call, which turns a possibly relative URI into an absolute one.
 * makeCallExpr converts one or two arguments to string expressions and returns a string expression
 * that resolves on each evaluation. The first argument is returned as is when it already parses as
 * a URL. Otherwise it is resolved with java.net.URL against the second argument, or against the
 * context node's source URL when only one argument is given.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of XPath function "resolve-uri".
 * See Function for details.
 */
class ResolveURIFunction implements Function
{
    public ResolveURIFunction() {
    }

    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] args, 
                 PrefixToNamespace namespacePrefixMap, boolean strict) 
        throws ParseException
    {
        // Arity is checked at parse time, so a wrong count fails before any evaluation.
        if (args.length < 1 || args.length > 2) {
            throw new ParseException("expected 1 or 2 arguments");
        }

        final ConvertibleStringExpr relativeExpr = args[0].makeStringExpr();
        // A null base expression marks the one-argument form; evaluation then falls back to the
        // context node's source URL.
        final ConvertibleStringExpr baseExpr =
            args.length == 1 ? null : args[1].makeStringExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                // Assume an absolute relativeString.
                String relativeString =
                    ((StringExpr)relativeExpr).eval(context, exprContext);
                URL absoluteURL = null;
                try {
                    // A string that java.net.URL accepts as absolute is returned exactly as given,
                    // without normalizing it and without evaluating the base argument.
                    absoluteURL = new URL(relativeString);
                    return relativeString;
                } catch (MalformedURLException e) {
                }

                URL baseURL = null;
                if (baseExpr != null) {
                    String baseString =
                        ((StringExpr)baseExpr).eval(context, exprContext);
                    try {
                        // An explicit base must itself parse as an absolute URL; a malformed base
                        // is reported as an EvalException rather than ignored.
                        baseURL = new URL(baseString);
                    } catch (MalformedURLException e) {
                        throw new EvalException(
                            "invalid argument to resolve-uri: '" +
                            baseString + "' malformed URL");
                    }
                } else {
                    // Without a base argument the context node must carry a source URL, otherwise
                    // evaluation fails.
                    baseURL = context.getSourceURL();
                    if (baseURL == null) {
                        throw new EvalException(
                            "resolve-uri cannot use the context node to resolve its relative URI argument: the context node has no \"sourceURL\" property");
                    }
                }

                try {
                    absoluteURL = new URL(baseURL, relativeString);
                } catch (MalformedURLException e) {
                    throw new EvalException(
                        "invalid argument to resolve-uri: '" +
                        relativeString + "' malformed URL");
                }

                return absoluteURL.toExternalForm();
            }
        };
    }
}
