/*
 * Node comparing two operands with >=, which is spelled the same in formula text and in XPath.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class GreaterThanOrEqualNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public GreaterThanOrEqualNode(ExpressionNode operand1,
		ExpressionNode operand2)
	{
		super(Type.GREATER_THAN_OR_EQUAL);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		// Parenthesized as a whole, e.g. operands a and b give (a >= b).
		buf.append('(');
		operand1.toString(pretty, reference, buf);
		buf.append(" >= ");
		operand2.toString(pretty, reference, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// The same map and flag array pass to both operands, so a context-dependent part in either
		// one marks the whole result.
		buf.append('(');
		operand1.translate(cellToVar, dynamic, buf);
		buf.append(" >= ");
		operand2.translate(cellToVar, dynamic, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		// Post-order walk: left operand, right operand, then this node through checker; the first
		// non-null result wins.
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
