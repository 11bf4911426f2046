/*
 * Builds the expression for relativize-uri, which turns an absolute URL into a reference relative
 * to a base URL. The base is the second argument when it is given, and otherwise the context
 * node's source URL. Both are parsed as java.net.URL, and a parse failure becomes an
 * EvalException. The fragment is split off first, so a target in the same file as the base reduces
 * to just "#fragment"; otherwise URLUtil computes the relative path and the fragment is appended
 * to it again.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.net.MalformedURLException;
import java.net.URL;

// Function relativize-uri(string, string?)
//
class RelativizeURIFunction implements Function
{
    /* package */ RelativizeURIFunction() {}

    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args, 
					PrefixToNamespace namespace)
	throws ParseException
    {
	// With one argument the context node's source URL is the base; a second argument gives the
	// base explicitly.
	if (args.length < 1 || args.length > 2) {
	    throw new ParseException("expected 1 or 2 arguments");
	}

	// The arguments are converted to string expressions once, when the call is parsed; the
	// returned expression only evaluates them.
	final ConvertibleStringExpr absoluteExpr = args[0].makeStringExpr();
	final ConvertibleStringExpr baseExpr = 
	    (args.length == 1) ? null : args[1].makeStringExpr();

	return new ConvertibleStringExpr() {
		public String eval(XNode node, ExprContext cx)
		    throws EvalException
		{
                    String absoluteURI = absoluteExpr.eval(node, cx);
                    URL absoluteURL = null;
                    try {
                        absoluteURL = new URL(absoluteURI);
                    } catch (MalformedURLException e) {
                        throw new EvalException("invalid argument to relativize-uri: '" + 
                                                absoluteURI + "' malformed URL");
                    }

                    URL baseURL;
                    if (baseExpr != null) {
                        String baseURI = baseExpr.eval(node, cx);
                        try {
                            baseURL = new URL(baseURI);
                        } catch (MalformedURLException e) {
                            throw new EvalException("invalid argument to relativize-uri: '" + 
                                                    baseURI + "' malformed URL");
                        }
                    } else {
                        baseURL = node.getSourceURL();
                        if (baseURL == null) {
                            throw new EvalException("relativize-uri cannot use the context node to " + 
                                                    "relativize its absolute URI argument: " +
                                                    "the context node has no " +
                                                    "\"sourceURL\" property");
                        }
                    }

                    // The fragment is cleared from the URL before the comparison so that sameFile
                    // sees only the rest. An empty fragment, as in "a.xml#", is then dropped
                    // entirely and never appended again.
                    String ref = absoluteURL.getRef();
                    if (ref != null) {
                        absoluteURL = URLUtil.setRawFragment(absoluteURL, null);
                        if (ref.length() == 0) {
                            ref = null;
                        }
                    }

                    if (absoluteURL.sameFile(baseURL) && ref != null) {
                        return "#" + ref;
                    } else {
                        String relativePath = 
                            URLUtil.getRawRelativePath(absoluteURL, baseURL);
                        // When URLUtil cannot express one URL relative to the other, the argument
                        // string is returned as given, fragment included.
                        if (relativePath == null) {
                            return absoluteURI;
                        }

                        if (ref != null) {
                            relativePath += "#" + ref;
                        }
                        return relativePath;
                    }
		}
	    };
    }
}
