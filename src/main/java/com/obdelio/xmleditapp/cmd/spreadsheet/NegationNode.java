/*
 * Unary minus node: a number literal operand is printed and translated as -n, and any other
 * operand as -(...).
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class NegationNode extends ExpressionNode implements ParserConstants
{
	public ExpressionNode operand;

	public NegationNode(ExpressionNode operand)
	{
		super(Type.NEGATION);
		this.operand = operand;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// Example: negating the number literal 2.0 prints -2, while a non-literal operand keeps
		// its own text inside -(...).
		if (operand instanceof LiteralNode &&
			((LiteralNode)operand).valueType == NUMBER_LITERAL) {
			buf.append("-");
			operand.toString(pretty, reference, buf);
		} else {
			buf.append("-(");
			operand.toString(pretty, reference, buf);
			buf.append(')');
		}
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// Same split as in toString, so a negated literal translates to a minus sign followed by
		// the number as LiteralNode formats it through Converter.
		if (operand instanceof LiteralNode &&
			((LiteralNode)operand).valueType == NUMBER_LITERAL) {
			buf.append("-");
			operand.translate(cellToVar, dynamic, buf);
		} else {
			buf.append("-(");
			operand.translate(cellToVar, dynamic, buf);
			buf.append(')');
		}
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// The operand is checked first; the node reaches checker only if the operand reports no
		// error.
		Object error = operand.check(checker);
		return (error != null) ? error : checker.check(this);
	}
}
