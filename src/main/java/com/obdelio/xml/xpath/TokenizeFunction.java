/*
 * Builds the expression for tokenize(), which splits a string around matches of a java.util.regex
 * pattern and returns the pieces, in order, as new Text nodes. The pattern and the flags are
 * evaluated and compiled on every evaluation, and an invalid pattern becomes an EvalException.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.regex.PatternSyntaxException;

// Function tokenize(string, string, string?)
//
class TokenizeFunction implements Function
{
    public ConvertibleExpr makeCallExpr(final ConvertibleExpr[] args, 
					PrefixToNamespace namespace, boolean acceptUnknownPrefix)
	throws ParseException
    {
	if (args.length < 2 || args.length > 3) {
	    throw new ParseException("wrong number of arguments: " + 
				     "should be: input pattern flags?");
	}

	final ConvertibleStringExpr inputExpr = args[0].makeStringExpr();
	final ConvertibleStringExpr patternExpr = args[1].makeStringExpr();
	final ConvertibleStringExpr flagsExpr = 
	    (args.length == 3) ? args[2].makeStringExpr() : null;
	
	return new ConvertibleNodeSetExpr() {
		public NodeIterator eval(XNode node, ExprContext cx)
		    throws EvalException
		{
                    String input = inputExpr.eval(node, cx);
                    String pattern = patternExpr.eval(node, cx);
                    String flags = "";

                    if (flagsExpr != null) {
                        flags = flagsExpr.eval(node, cx);
                    }

                    int flgs = 0;
                    // Only 'i' and 'm' are recognized; other flag letters are ignored.
                    if (flags.indexOf('i') >= 0) {
                        flgs |= java.util.regex.Pattern.CASE_INSENSITIVE;
                    }
                    if (flags.indexOf('m') >= 0) {
                        flgs |= java.util.regex.Pattern.MULTILINE;
                    }

                    java.util.regex.Pattern cp;
                    try {
                        cp = java.util.regex.Pattern.compile(pattern, flgs);
                    } catch (PatternSyntaxException e) {
                        throw new EvalException("invalid pattern '" + 
                                                pattern + "': " + 
                                                e.getMessage());
                    }

                    // The pattern is compiled first, so an invalid pattern is reported even for
                    // empty input. Empty input yields an empty node-set rather than one empty
                    // token.
                    if (input.length() == 0) {
                        return NullNodeIterator.INSTANCE;
                    }

                    // The negative limit keeps trailing empty strings: input "a,b," with pattern
                    // "," gives "a", "b" and "". A leading comma likewise gives a leading empty
                    // token.
                    String[] tokens = cp.split(input, -1);
                    if (tokens.length == 0) {
                        return NullNodeIterator.INSTANCE;
                    }

                    XNode[] nodes = new XNode[tokens.length];
                    for (int i = 0; i < nodes.length; ++i) {
                        // Each token is wrapped in a new Text node.
                        nodes[i] = new Text(tokens[i]);
                    }

                    return new ArrayNodeIterator(nodes);
		}
	    };
    }
}
