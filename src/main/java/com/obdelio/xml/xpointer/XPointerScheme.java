/*
 * Handles the xpointer() scheme by parsing its data as an XPath node-set expression with the given
 * namespace map. A parse error is rethrown as an XPointerException carrying the error's reason. On
 * success, the expression and the original data are wrapped together.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

/**
 * Implementation of the xpointer() scheme.
 */
public final class XPointerScheme implements SimpleXPointerScheme
{
    /**
     * The one scheme name handled here; getSchemeNames() returns this shared array itself.
     */
    public static final Name SCHEME_NAMES[] = { Name.get("xpointer") };

    public Name[] getSchemeNames()
    {
	return SCHEME_NAMES;
    }

    public XPointerXPointer parseXPointer(Name name, String data,
					  PrefixToNamespace namespaceMap)
	throws XPointerException
    {
	NodeSetExpr expr;

	try {
	    expr = ExprParser.parseNodeSetExpr(data, namespaceMap, false);
	} catch (ParseException ex) {
	    throw new XPointerException(ThrowableUtil.reason(ex));
	}

	return new XPointerXPointer(expr, data);
    }
}
