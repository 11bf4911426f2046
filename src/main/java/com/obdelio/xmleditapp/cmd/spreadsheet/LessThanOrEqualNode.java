/*
 * Node for a <= comparison; formula text and XPath share the spelling, so toString and translate
 * differ only in which method they call on the operands.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class LessThanOrEqualNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public LessThanOrEqualNode(ExpressionNode operand1,
		ExpressionNode operand2)
	{
		super(Type.LESS_THAN_OR_EQUAL);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// Example: number literal operands 1 and 2 print as (1 <= 2).
		buf.append('(');
		operand1.toString(pretty, reference, buf);
		buf.append(" <= ");
		operand2.toString(pretty, reference, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// Both operands write into the same buffer in order, so the left text always precedes the
		// right in the XPath.
		buf.append('(');
		operand1.translate(cellToVar, dynamic, buf);
		buf.append(" <= ");
		operand2.translate(cellToVar, dynamic, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// Errors come from the operands first, left before right; the node itself reaches checker
		// only when both return null.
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
