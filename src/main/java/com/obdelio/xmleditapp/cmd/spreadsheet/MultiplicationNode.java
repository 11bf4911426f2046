/*
 * Node multiplying two operands, printed and translated as (left * right).
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class MultiplicationNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public MultiplicationNode(ExpressionNode operand1, ExpressionNode operand2)
	{
		super(Type.MULTIPLICATION);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// Each operand's own text sits inside this pair of parentheses, so grouping survives
		// without precedence rules.
		buf.append('(');
		operand1.toString(pretty, reference, buf);
		buf.append(" * ");
		operand2.toString(pretty, reference, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// * means the same in XPath, so only the recursion method changes.
		buf.append('(');
		operand1.translate(cellToVar, dynamic, buf);
		buf.append(" * ");
		operand2.translate(cellToVar, dynamic, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// Operands are checked before the product, and the first non-null error is returned as is.
		Object error = operand1.check(checker);
		if (error != null) {
			return error;
		}

		error = operand2.check(checker);
		if (error != null) {
			return error;
		}

		return checker.check(this);
	}
}
