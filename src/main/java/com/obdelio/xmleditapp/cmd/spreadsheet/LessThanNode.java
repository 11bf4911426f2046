/*
 * Node comparing two operands with <; both the formula text and the XPath take the form (left <
 * right).
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class LessThanNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public LessThanNode(ExpressionNode operand1, ExpressionNode operand2)
	{
		super(Type.LESS_THAN);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// The outer parentheses make each comparison self-delimiting inside larger expressions.
		buf.append('(');
		operand1.toString(pretty, reference, buf);
		buf.append(" < ");
		operand2.toString(pretty, reference, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// XPath uses the same < operator, so translation just recurses with the same map, flag
		// array and buffer.
		buf.append('(');
		operand1.translate(cellToVar, dynamic, buf);
		buf.append(" < ");
		operand2.translate(cellToVar, dynamic, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// Left operand, then right, then the node; any non-null error ends the check at once.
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
