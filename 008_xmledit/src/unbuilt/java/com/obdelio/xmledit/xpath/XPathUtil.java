package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Various XPath related utility functions.
 */
public final class XPathUtil
{
    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * string and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @return string.
     */
    public static String evalAsString(String expr, XNode context)
        throws ParseException, EvalException
    {
        // Delegates with no variables, so only the variable-free context is built.
        return evalAsString(expr, context, null);
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * string and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return string.
     */
    public static String evalAsString(
        String expr, XNode context, HashMap variables)
        throws ParseException, EvalException
    {
        // The expression is reparsed on every call; prefixes in it resolve against the namespace
        // declarations in scope at the context node.
        StringExpr se = ExprParser.parseStringExpr(
            expr, context.namespacePrefixMap(), true);
        // Conversion to string happens in the parsed expression itself, so any XPath result type
        // is accepted.
        return se.eval(context, createExprContext(variables));
    }

    /**
     * Builds the evaluation context; a null map gives a plain context with no external variables.
     */
    private static ExprContext createExprContext(final HashMap variables)
    {
        ExprContext ctx;
        if (variables == null) {
            ctx = new SimpleExprContext();
        } else {
            ctx = new SimpleExprContext()
                {
                    // Variables are looked up by local name only, so a prefixed reference binds to
                    // the same entry as an unprefixed one with that local part.
                    public Variant getVariableValue(
                        Name variableName, XNode node)
                        throws EvalException
                    {
                        Object value = variables.get(
                            variableName.getLocalPart());
                        // An unbound name, or one mapped to null, yields null rather than an
                        // exception, leaving the handling to the caller of this method.
                        if (value == null) {
                            return null;
                        } else {
                            // Any Java object in the map is wrapped as a variant; whatever types
                            // that wrapper refuses cause the failure there.
                            return VariantBase.create(value);
                        }
                    }
                };
        }

        return ctx;
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * floating-point number and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @return floating-point number.
     */
    public static double evalAsNumber(String expr, XNode context)
        throws ParseException, EvalException
    {
        // Delegates with no variables.
        return evalAsNumber(expr, context, null);
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * floating-point number and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return floating-point number.
     */
    public static double evalAsNumber(
        String expr, XNode context, HashMap variables)
        throws ParseException, EvalException
    {
        // Parsed as a number expression so the result is converted to a double during evaluation.
        NumberExpr ne = ExprParser.parseNumberExpr(
            expr, context.namespacePrefixMap(), true);
        return ne.eval(context, createExprContext(variables));
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * boolean value and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @return boolean value.
     */
    public static boolean evalAsBoolean(String expr, XNode context)
        throws ParseException, EvalException
    {
        // Delegates with no variables.
        return evalAsBoolean(expr, context, null);
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * boolean value and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return boolean value.
     */
    public static boolean evalAsBoolean(
        String expr, XNode context, HashMap variables)
        throws ParseException, EvalException
    {
        // Parsed as a boolean expression so the result is converted during evaluation.
        BooleanExpr be = ExprParser.parseBooleanExpr(
            expr, context.namespacePrefixMap(), true);
        return be.eval(context, createExprContext(variables));
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * node set and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @return array of nodes.
     */
    public static XNode[] evalAsNodeSet(String expr, XNode context)
        throws ParseException, EvalException
    {
        // Delegates with no variables.
        return evalAsNodeSet(expr, context, null);
    }

    /**
     * Parses and evaluates an XPath expression. The result is converted to a
     * node set and returned.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return array of nodes.
     */
    public static XNode[] evalAsNodeSet(
        String expr, XNode context, HashMap variables)
        throws ParseException, EvalException
    {
        // Only expressions whose result is a node set are accepted here.
        NodeSetExpr nse = ExprParser.parseNodeSetExpr(
            expr, context.namespacePrefixMap(), true);

        NodeIterator iter = nse.eval(context, createExprContext(variables));

        // The iterator signals its end by returning null, so the nodes are gathered before the
        // array size is known.
        ArrayList nodes = new ArrayList();
        for (;;) {
            XNode n = iter.next();
            if (n == null) {
                break;
            }
            nodes.add(n);
        }

        // An empty node set gives an empty array, never null.
        XNode[] ret = new XNode[nodes.size()];
        nodes.toArray(ret);
        return ret;
    }

    /**
     * Parses and evaluates an XPath expression. The result is returned as a
     * variant.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @return variant value.
     */
    public static Variant evalAsVariant(String expr, XNode context)
        throws ParseException, EvalException
    {
        // Delegates with no variables.
        return evalAsVariant(expr, context, null);
    }

    /**
     * Parses and evaluates an XPath expression. The result is returned as a
     * variant.
     *
     * @param expr XPath expression to parse and evaluate.
     * @param context evaluation context.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return variant value.
     */
    public static Variant evalAsVariant(
        String expr, XNode context, HashMap variables)
        throws ParseException, EvalException
    {
        // The result keeps its own XPath type instead of being converted.
        VariantExpr ve = ExprParser.parseVariantExpr(
            expr, context.namespacePrefixMap(), true);
        return ve.eval(context, createExprContext(variables));
    }

    /**
     * Parses an XPath pattern then tells if it matches a given context node 
     * XPath pattern.
     *
     * @param node evaluation context.
     * @param pattern XPath pattern to parse and match.
     * @return true if matches.
     */
    public static boolean matches(XNode node, String pattern)
        throws ParseException, EvalException
    {
        // Delegates with no variables.
        return matches(node, pattern, null);
    }

    /**
     * Parses an XPath pattern then tells if it matches a given context node 
     * XPath pattern.
     *
     * @param node evaluation context.
     * @param pattern XPath pattern to parse and match.
     * @param variables external variables to bind to their values; 
     * may be null.
     * @return true if matches.
     */
    public static boolean matches(
        XNode node, String pattern, HashMap variables)
        throws ParseException, EvalException
    {
        // Namespace prefixes in the pattern resolve against the declarations in scope at the node
        // being tested.
        ExprPattern p = ExprParser.parsePattern(
            pattern, node.namespacePrefixMap(), true);
        return p.matches(node, createExprContext(variables));
    }
}
