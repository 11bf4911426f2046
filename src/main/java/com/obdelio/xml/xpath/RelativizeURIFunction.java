/*
 * Builds the XPath relativize-uri() call, the inverse of resolving: it expresses an absolute URI
 * relative to a base. makeCallExpr converts one or two arguments to string expressions and returns
 * a string expression evaluated per context. The base is the second argument, or the context
 * node's source URL when there is none. The fragment is removed before comparison and put back
 * afterwards. The relative path comes from URLUtil.getRawRelativePath, and the input is returned
 * unchanged when no relative form is produced.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of XPath function "relativize-uri".
 * See Function for details.
 */
class RelativizeURIFunction implements Function
{
    public RelativizeURIFunction() {
    }

    public ConvertibleExpr
    makeCallExpr(ConvertibleExpr[] args, 
                 PrefixToNamespace namespacePrefixMap, boolean acceptUnknownPrefix) 
        throws ParseException
    {
        // Arity is checked at parse time; the namespacePrefixMap and acceptUnknownPrefix
        // parameters are not used.
        if (args.length < 1 || args.length > 2) {
            throw new ParseException("expected 1 or 2 arguments");
        }

        final ConvertibleStringExpr absoluteExpr = args[0].makeStringExpr();
        final ConvertibleStringExpr baseExpr =
            args.length == 1 ? null : args[1].makeStringExpr();

        return new ConvertibleStringExpr() {
            @Override
            public String eval(XNode context, ExprContext exprContext) 
                throws EvalException 
            {
                // Must at least be an absolute URI.
                String absoluteString =
                    ((StringExpr)absoluteExpr).eval(context, exprContext);
                URL absoluteURL = null;
                try {
                    // Unlike resolve-uri, the first argument must parse as an absolute URL;
                    // anything else is an evaluation error.
                    absoluteURL = new URL(absoluteString);
                } catch (MalformedURLException e) {
                    throw new EvalException(
                        "invalid argument to relativize-uri: '" +
                        absoluteString + "' malformed URL");
                }

                URL baseURL = null;
                if (baseExpr != null) {
                    String baseString = ((StringExpr)baseExpr).eval(
                        context, exprContext);
                    try {
                        baseURL = new URL(baseString);
                    } catch (MalformedURLException e) {
                        throw new EvalException(
                            "invalid argument to relativize-uri: '" +
                            baseString + "' malformed URL");
                    }
                } else {
                    // In the one-argument form the context node must have a source URL to
                    // relativize against.
                    baseURL = context.getSourceURL();
                    if (baseURL == null) {
                        throw new EvalException(
                            "relativize-uri cannot use the context node to relativize its absolute URI argument: the context node has no \"sourceURL\" property");
                    }
                }

                // The fragment is removed from the URL before comparison so that it does not
                // affect the file match or the path computation. An empty fragment, as in
                // "a.xml#", counts as none and is dropped from the result.
                String ref = absoluteURL.getRef();
                if (ref != null) {
                    absoluteURL = URLUtil.setRawFragment(absoluteURL, null);
                    if (ref.length() == 0) {
                        ref = null;
                    }
                }

                if (absoluteURL.sameFile(baseURL) && ref != null) {
                    return "#" + ref;
                }

                String result = URLUtil.getRawRelativePath(
                    absoluteURL, baseURL);
                // When URLUtil finds no relative path, the original string is returned, fragment
                // included.
                if (result == null) {
                    return absoluteString;
                }

                // The fragment removed earlier is appended to the relative path, so "#s" is kept
                // across relativization.
                if (ref != null) {
                    result += "#" + ref;
                }
                return result;
            }
        };
    }
}
