package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.lang.reflect.Method;

/**
 * Interface implemented by all simple functions.
 * getObject and getMethod also allow callers to optimize CallExpr
 * nodes (to violently cheat). 
 * See ExprFactory extension mechanism for details. 
 */
public interface SimpleFunction
{
    /**
     * The exact parameter list that getMethod's Method must declare, in this order.
     */
    static final Class[] METHOD_PARAMETER_TYPES = new Class[]{
        VariantExpr[].class, XNode.class, ExprContext.class
    };

    /**
     * Targeted instance. 
     * Required if getMethod returns an non-static method.
     * May be null if getMethod returns a static method.
     */
    Object getObject();

    /**
     * Method implementing the function.
     * Must have 3 parameters: an array of VariantExpr (the
     * arguments to the function), an XNode (the context node),
     * an ExprContext (the expression context) and must return a Variant. 
     */
    Method getMethod();
}
