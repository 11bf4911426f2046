/*
 * Expression node of type 22 holding raw XPath text; toString quotes it through ParserUtil, and
 * translate embeds it verbatim inside parentheses.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class XPathExpressionNode extends ExpressionNode
{
	public String xpath;
	
	public XPathExpressionNode(String string)
	{
		super(22);
		xpath = string;
	}
	
	public void toString(boolean formatDates, CellRef origin, StringBuffer buffer)
	{
		ParserUtil.quoteXPath(xpath, buffer);
	}
	
	public void translate(HashMap cellToVar, boolean[] dynamic, StringBuffer buffer)
	{
		// TranslatedFormula.translate reads this shared flag back, so the resulting formula's
		// isStatic returns false.
		dynamic[0] = true;
		buffer.append('(');
		buffer.append(xpath);
		buffer.append(')');
	}
	
	/**
	 * Visits this node with the specified Checker.
	 */
	public Object check(Checker checker)
	{
        return checker.check(this);
    }
}
