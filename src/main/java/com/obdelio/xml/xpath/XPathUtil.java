package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.util.ArrayList;

/**
 * A set of convenience methods wrapping the XPath 1.0 parser/evaluator.
 */
public final class XPathUtil 
{
    private XPathUtil() {}

    // ----------------------------------------------------------------------

    /**
     * Evaluates an expression returning a string.
     * @see ExprParser#parseStringExpr
     * @see StringExpr#eval
     */
    public static String evalAsString(String expr, XNode node)
	throws ParseException, EvalException
    {
	return evalAsString(expr, node, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #evalAsString(String,XNode)
     * @param objects entries are ordered by pairs. Even entries are name of the
     * variables; odd ones are their values. Name is either a a
     * {@link Name} instance or a <code>String</code>, in which case it must
     * be an NCName and is converted using {@link Name#get}; other names are
     * ignored. Value is either a
     * {@link Variant} instance or an object that can be converted to a
     * <code>Variant</code> using 
     * {@link VariantBase#create(Object) VariantBase.create()}.
     *
     */
    public static String evalAsString(String expr, XNode node, 
				      Object[] objects)
	throws ParseException, EvalException
    {
	// Prefixes in expr are resolved with the namespace mappings of the context node.
	StringExpr sexpr = 
	    ExprParser.parseStringExpr(expr, node.namespacePrefixMap());

	// Every call builds a fresh context, so variables and cached ID maps are never shared between
	// calls.
	return sexpr.eval(node, createExprContext(objects));
    }

    /**
     * Turns name/value pairs into global variables. The context uses the shared DocumentCache, so
     * document() calls in these expressions go through that cache.
     */
    private static ExprContext createExprContext(Object[] objects)
    {
	ExprContextImpl context = new ExprContextImpl();

	int last;
	if (objects == null || (last = objects.length) <= 0) {
	    return context;
	}

	// A trailing odd entry has no value and is dropped: with length 5 only the pairs 0-1 and 2-3
	// are used.
	last = 2 * (last / 2); // Don't bother if odd.

	for (int i = 0; i < last; i += 2) {
	    Object name = objects[i];
	    Object value = objects[i + 1];

	    Name vname = null;

	    if (name instanceof Name) {
		vname = (Name) name;
	    } else if (name instanceof String && XMLText.isNCName((String) name)) {
		vname = Name.get((String) name);
	    }

	    // A pair whose name is neither a Name nor an NCName string is skipped without error.
	    if (vname == null) {
		continue;
	    }

	    Variant vbase;
	    if (value instanceof Variant) {
		vbase = (Variant) value;
	    } else {
		vbase = VariantBase.create(value);
	    }

	    // A later pair naming the same Name instance replaces the earlier value.
	    context.setGlobalVariable(vname, vbase);
	}

	return context;
    }

    // ----------------------------------------------------------------------

    /**
     * Evaluates an expression returning a number.
     * @see ExprParser#parseNumberExpr
     * @see NumberExpr#eval
     */
    public static double evalAsNumber(String expr, XNode node)
	throws ParseException, EvalException
    {
	return evalAsNumber(expr, node, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #evalAsNumber(String,XNode)
     * @see #evalAsString(String,XNode,Object[])
     */
    public static double evalAsNumber(String expr, XNode node, 
				      Object[] objects)
	throws ParseException, EvalException
    {
	NumberExpr nexpr = 
	    ExprParser.parseNumberExpr(expr, node.namespacePrefixMap());
	return nexpr.eval(node, createExprContext(objects));
    }

    // ----------------------------------------------------------------------

    /**
     * Evaluates an expression returning a boolean.
     * @see ExprParser#parseBooleanExpr
     * @see BooleanExpr#eval
     */
    public static boolean evalAsBoolean(String expr, XNode node)
	throws ParseException, EvalException
    {
	return evalAsBoolean(expr, node, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #evalAsBoolean(String,XNode)
     * @see #evalAsString(String,XNode,Object[])
     */    
    public static boolean evalAsBoolean(String expr, XNode node, 
					Object[] objects)
	throws ParseException, EvalException
    {
	BooleanExpr bexpr = 
	    ExprParser.parseBooleanExpr(expr, node.namespacePrefixMap());
	return bexpr.eval(node, createExprContext(objects));
    }

    // ----------------------------------------------------------------------

    /**
     * Evaluates an expression returning a node-set.
     * @see ExprParser#parseNodeSetExpr
     * @see NodeSetExpr#eval
     */    
    public static XNode[] evalAsNodeSet(String expr, XNode node)
	throws ParseException, EvalException
    {
	return evalAsNodeSet(expr, node, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #evalAsNodeSet(String,XNode)
     * @see #evalAsString(String,XNode,Object[])
     */    
    public static XNode[] evalAsNodeSet(String expr, XNode node, 
					Object[] objects)
	throws ParseException, EvalException
    {
	NodeSetExpr nsexpr = 
	    ExprParser.parseNodeSetExpr(expr, node.namespacePrefixMap());
	NodeIterator iterator = nsexpr.eval(node, createExprContext(objects));

	// Copies the nodes in iterator order. An empty node-set gives a zero-length array, never null.
	ArrayList list = new ArrayList();
	for (;;) {
	    XNode n = iterator.next();
	    if (n == null) {
		break;
	    }
	    list.add(n);
	}

	XNode[] nodes = new XNode[list.size()];
	list.toArray(nodes);

	return nodes;
    }

    // ----------------------------------------------------------------------

    /**
     * Evaluates an expression returning a variant. Straightforward.
     * @see ExprParser#parseVariantExpr
     * @see VariantExpr#eval
     */
    public static Variant evalAsVariant(String expr, XNode node)
	throws ParseException, EvalException
    {
	return evalAsVariant(expr, node, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #evalAsVariant(String,XNode)
     * @see #evalAsString(String,XNode,Object[])
     */
    public static Variant evalAsVariant(String expr, XNode node, 
					Object[] objects)
	throws ParseException, EvalException
    {
	VariantExpr vexpr = 
	    ExprParser.parseVariantExpr(expr, node.namespacePrefixMap());
	return vexpr.eval(node, createExprContext(objects));
    }

    // ----------------------------------------------------------------------

    /**
     * Tests if a given node matches a pattern.
     */
    public static boolean matches(XNode node, String pattern)
	throws ParseException, EvalException
    {
	return matches(node, pattern, null);
    }

    /**
     * Variant which accepts global variables.
     * @see #matches(XNode, String)
     * @see #evalAsString(String,XNode,Object[])
     */    
    public static boolean matches(XNode node, String pattern, Object[] objects)
	throws ParseException, EvalException
    {
	// The pattern is parsed with the namespace mappings of the node, then matched in a fresh
	// context.
	return ExprParser.parsePattern(pattern, node.namespacePrefixMap())
	    .matches(node, createExprContext(objects));
    }
}
