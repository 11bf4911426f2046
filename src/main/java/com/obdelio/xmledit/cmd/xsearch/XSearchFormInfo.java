package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.xml.xpath.NodeSetExpr;

/**
 * Information returned by an {@link XPathSearchForm}.
 */
public final class XSearchFormInfo
{
	/**
	 * A selector stored as an XPath expression.
	 */
	public String expression;

	/**
	 * The selector as a node-set expression.
	 */
	public NodeSetExpr selector;

	/**
	 * Both values are stored as given. The fields stay public and mutable.
	 */
	public XSearchFormInfo(String expression, NodeSetExpr selector)
	{
		this.expression = expression;
		this.selector = selector;
	}
}
