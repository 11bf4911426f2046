/*
 * Passes each ExprContext call unchanged to origContext, so an instance behaves like the wrapped
 * context until a subclass overrides a method. Methods not overridden keep reaching the outer
 * context, so layers can be nested, each replacing only what it changes.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * An ExprContext nested in another one, to which it forwards all the
 * calls. Subclasses override what they change, e.g. some variables or the
 * context position.
 */
public class DelegateExprContext implements ExprContext
{
    /**
     * Set once in the constructor; every method dereferences it, so a null here fails at the first
     * call, not at construction.
     */
    protected final ExprContext origContext;

    public DelegateExprContext(ExprContext origContext)
    {
        this.origContext = origContext;
    }

    public int getPosition() throws EvalException
    {
        return origContext.getPosition();
    }

    public int getLastPosition() throws EvalException
    {
        return origContext.getLastPosition();
    }

    public Variant getVariableValue(Name name, XNode contextNode)
        throws EvalException
    {
        return origContext.getVariableValue(name, contextNode);
    }

    public XNode findElementWithId(XNode context, String id)
        throws EvalException
    {
        return origContext.findElementWithId(context, id);
    }

    public boolean isElementWithId(XNode element, String id)
        throws EvalException
    {
        return origContext.isElementWithId(element, id);
    }

    public NodeIterator getKeyedNodes(Name name, String value, XNode context)
        throws EvalException
    {
        return origContext.getKeyedNodes(name, value, context);
    }

    public NodeIterator getDocument(String uriReference, URL baseURL)
        throws EvalException
    {
        return origContext.getDocument(uriReference, baseURL);
    }
}
