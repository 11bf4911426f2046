/*
 * Builds the expression for resolve-uri, which turns a relative URI into an absolute URL string.
 * An argument that already parses as a java.net.URL is returned unchanged. Otherwise it is
 * resolved against the second argument, or against the context node's source URL when only one
 * argument is given; the base must itself parse as a URL.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

// Function resolve-uri(string, string?)
//
class ResolveURIFunction implements Function
{
    /* package */ ResolveURIFunction() {}

    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args, 
					PrefixToNamespace namespace, boolean acceptUnknownPrefix)
	throws ParseException
    {
	if (args.length < 1 || args.length > 2) {
	    throw new ParseException("expected 1 or 2 arguments");
	}

	final ConvertibleStringExpr relativeExpr = args[0].makeStringExpr();
	final ConvertibleStringExpr baseExpr = 
	    (args.length == 1) ? null : args[1].makeStringExpr();

	return new ConvertibleStringExpr() {
		public String eval(XNode node, ExprContext cx)
		    throws EvalException
		{
                    String relativeURI = relativeExpr.eval(node, cx);
                    try {
                        // The parsed URL is discarded. A successful parse only marks the input as
                        // absolute, so its original text is returned without normalization.
                        new URL(relativeURI);
                        return relativeURI;
                    } catch (MalformedURLException e) {
                        // Not an absolute URL: resolve it below.
                    }

                    URL baseURL;
                    if (baseExpr != null) {
                        String baseURI = baseExpr.eval(node, cx);
                        try {
                            baseURL = new URL(baseURI);
                        } catch (MalformedURLException e) {
                            throw new EvalException("invalid argument to " + 
						    "resolve-uri: '" + 
                                                    baseURI + "' malformed URL");
                        }
                    } else {
                        // The base is looked up only when the first argument is relative, so an
                        // absolute argument never fails for lack of a source URL.
                        baseURL = node.getSourceURL();
                        if (baseURL == null) {
                            throw new EvalException("resolve-uri cannot use the context node to " + 
						    "resolve its relative URI argument: " +
						    "the context node has no \"sourceURL\" property");
                        }
                    }

                    try {
                        URL absoluteURL = new URL(baseURL, relativeURI);
                        return absoluteURL.toExternalForm();
                    } catch (MalformedURLException e) {
                        throw new EvalException("invalid argument to resolve-uri: '" + 
                                                relativeURI + "' malformed URL");
                    }
		}
	    };
    }
}
