package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * The dynamic context of the evaluation of an XPath expression, besides
 * the context node: the context position and size, the values of
 * variables, the IDs and keys of documents and the documents loaded by the
 * document() function.
 *
 * @see OutermostExprContext
 * @see DelegateExprContext
 */
public interface ExprContext
{
    /**
     * Returns the context position (1-based), the value of the position()
     * function.
     */
    public int getPosition() throws EvalException;

    /**
     * Returns the context size, the value of the last() function.
     */
    public int getLastPosition() throws EvalException;

    /**
     * Returns the value of variable <code>name</code> or
     * <code>null</code> if there is no such variable.
     *
     * @param contextNode the context node of the expression referencing the
     * variable
     */
    public Variant getVariableValue(Name name, XNode contextNode)
        throws EvalException;

    /**
     * Returns the element having ID <code>id</code> in the document
     * containing <code>context</code> or <code>null</code> if there is no
     * such element.
     */
    public XNode findElementWithId(XNode context, String id)
        throws EvalException;

    /**
     * Returns true if <code>element</code> is the element having ID
     * <code>id</code> in its document.
     */
    public boolean isElementWithId(XNode element, String id)
        throws EvalException;

    /**
     * Returns the nodes having value <code>value</code> for key
     * <code>name</code> in the document containing <code>context</code>
     * (key() function).
     */
    public NodeIterator getKeyedNodes(Name name, String value, XNode context)
        throws EvalException;

    /**
     * Returns the node (a document or, when <code>uriReference</code> has a
     * fragment, an element of a document) specified by
     * <code>uriReference</code> resolved against <code>baseURL</code>
     * (document() function).
     *
     * @param baseURL may be <code>null</code>
     */
    public NodeIterator getDocument(String uriReference, URL baseURL)
        throws EvalException;
}
