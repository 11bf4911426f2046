package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

/*package*/ class XPathExpressionNode extends ExpressionNode {
    public String xpath;

    public XPathExpressionNode(String xpath) {
	super(Type.XPATH_EXPRESSION);
	this.xpath = xpath;
    }

    @Override
    public void toString(boolean pretty,
			 CellRef referenceCell,
			 StringBuilder out) {
	ParserUtil.quoteXPath(xpath, out);
    }

    @Override
    public void translate(HashMap<String, Object[]> cellToVar,
			  boolean[] dynamic,
			  StringBuilder out) {
	// Side-effect.
	dynamic[0] = true; // the formula is no longer static

	// Parenthesized so that it stays a single operand.
	out.append('(');
	out.append(this.xpath);
	out.append(')');
    }

    @Override
    public Object check(Checker checker) {
	return checker.check(this);
    }
}
