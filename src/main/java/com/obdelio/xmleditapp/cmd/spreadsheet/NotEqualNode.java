/*
 * Node for an inequality: formula text writes <> between the operands, and XPath writes !=.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class NotEqualNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public NotEqualNode(ExpressionNode operand1, ExpressionNode operand2)
	{
		super(Type.NOT_EQUAL);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// Example: number literal operands 1 and 2 print as (1 <> 2).
		buf.append('(');
		operand1.toString(pretty, reference, buf);
		buf.append(" <> ");
		operand2.toString(pretty, reference, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// XPath has no <> operator, so this is where the two outputs differ, giving (x != y).
		buf.append('(');
		operand1.translate(cellToVar, dynamic, buf);
		buf.append(" != ");
		operand2.translate(cellToVar, dynamic, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// Checks run on the left operand, then the right, then the node; the first non-null error
		// is returned.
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
