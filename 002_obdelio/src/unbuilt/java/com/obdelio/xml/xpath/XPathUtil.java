package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * Utility methods that ease manipulation of XPath expressions 
 * and patterns.
 */
public final class XPathUtil
{
    private XPathUtil() {
    }

    /**
     * Parses and evaluates a string expression with no variables; prefixes come from the context
     * node.
     */
    public static String evalAsString(String expr, XNode context)
        throws ParseException, EvalException
    {
        return evalAsString(expr, context, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static String evalAsString(
        String expr, XNode context, Object[] varValues)  
        throws ParseException, EvalException
    {
        return ExprParser.parseStringExpr(
            expr, context.namespacePrefixMap(), false).eval(
                context, createExprContext(varValues));
    }

    /**
     * Builds a context from name/value pairs. An odd trailing element is ignored, and so is a pair
     * whose name is neither a Name nor an NCName string.
     */
    private static ExprContext createExprContext(Object[] varValues)
    {
        ExprContextImpl exprContext = new ExprContextImpl();

        if (varValues != null) {
            int numberOfValues = varValues.length;
            if (numberOfValues > 0) {
                // Rounds down to an even count. With 5 values, 4 are read as 2 pairs.
                int numberOfCouples = 2 * (numberOfValues / 2);
                
                for (int i = 0; i < numberOfCouples; i += 2) {
                    Object varName, varValue;

                    varName = varValues[i];
                    varValue = varValues[i + 1];

                    Name name = null;
                    if (varName instanceof Name) {
                        name = (Name) varName;
                    } else if (varName instanceof String && 
                        XMLText.isNCName((String) varName)) {
                        // Only non-colonized strings are accepted as names, so "a:b" is skipped
                        // instead of being resolved.
                        name = Name.get((String) varName);
                    }

                    if (name != null) {
                        Variant value = null;
                        if (varValue instanceof Variant) {
                            value = (Variant) varValue;
                        } else {
                            // Values that are not already a Variant are wrapped with
                            // VariantBase.create.
                            value = VariantBase.create(varValue);
                        }

                        // Variables are set as globals; a later pair with the same name overwrites
                        // the earlier one.
                        exprContext.setGlobalVariable(name, value);
                    }
                }
            }
        }

        return exprContext;
    }

    public static double evalAsNumber(String expr, XNode context)
        throws ParseException, EvalException
    {
        return evalAsNumber(expr, context, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static double evalAsNumber(
        String expr, XNode context, Object[] varValues)  
        throws ParseException, EvalException
    {
        return ExprParser.parseNumberExpr(
            expr, context.namespacePrefixMap(), false).eval(
                context, createExprContext(varValues));
    }

    public static boolean evalAsBoolean(String expr, XNode context)
        throws ParseException, EvalException
    {
        return evalAsBoolean(expr, context, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static boolean evalAsBoolean(
        String expr, XNode context, Object[] varValues)  
        throws ParseException, EvalException
    {
        return ExprParser.parseBooleanExpr(
            expr, context.namespacePrefixMap(), false).eval(
                context, createExprContext(varValues));
    }

    /**
     * Parses and evaluates a node-set expression with no variables.
     */
    public static XNode[] evalAsNodeSet(String expr, XNode context)
        throws ParseException, EvalException
    {
        return evalAsNodeSet(expr, context, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static XNode[] evalAsNodeSet(
        String expr, XNode context, Object[] varValues)  
        throws ParseException, EvalException
    {
        // Every node of the iterator is copied into an array; an empty set gives a zero-length
        // array.
        NodeIterator i = ExprParser.parseNodeSetExpr(
            expr, context.namespacePrefixMap(), false).eval(
                context, createExprContext(varValues));

        ArrayList<XNode> l = new ArrayList<XNode>();
        for (;;) {
            XNode x = i.next();
            if (x == null) {
                break;
            }

            l.add(x);
        }

        XNode[] result = new XNode[l.size()];
        l.toArray(result);
        return result;
    }
    
    /**
     * Parses and evaluates an expression of any result type, with no variables.
     */
    public static Variant evalAsVariant(String expr, XNode context)
        throws ParseException, EvalException
    {
        return evalAsVariant(expr, context, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static Variant evalAsVariant(
        String expr, XNode context, Object[] varValues)  
        throws ParseException, EvalException
    {
        return ExprParser.parseVariantExpr(
            expr, context.namespacePrefixMap(), false).eval(
                context, createExprContext(varValues));
    }

    /**
     * Tests x against a pattern with no variables; prefixes come from x itself.
     */
    public static boolean matches(XNode x, String pattern)
        throws ParseException, EvalException
    {
        return matches(x, pattern, null);
    }

    /**
     * @param varValues even elements must be a Name
     * or a String (XML non-colonized name).
     * Subsequent odd elements must be Variant or objects that can be 
     * converted to Variant's via VariantBase.create()
     */
    public static boolean matches(
        XNode x, String pattern, Object[] varValues)  
        throws ParseException, EvalException
    {
        // The pattern is parsed again on every call; nothing is cached between calls.
        return ExprParser.parsePattern(
            pattern, x.namespacePrefixMap(), false).matches(
                x, createExprContext(varValues));
    }
}
