/*
 * Formula tree node for a > comparison between two operands.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class GreaterThanNode extends ExpressionNode
{
	public ExpressionNode operand1;
	public ExpressionNode operand2;

	public GreaterThanNode(ExpressionNode operand1, ExpressionNode operand2)
	{
		super(9);
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public void toString(boolean localStyle, CellRef ref, StringBuffer buf)
	{
		// The whole comparison sits in one pair of parentheses, so a parent node never needs
		// precedence rules to print it.
		buf.append('(');
		operand1.toString(localStyle, ref, buf);
		buf.append(" > ");
		operand2.toString(localStyle, ref, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap nameRemap, boolean[] data, StringBuffer buf)
	{
		// The operator is spelled the same in XPath, so only the recursion into translate differs
		// from toString.
		buf.append('(');
		operand1.translate(nameRemap, data, buf);
		buf.append(" > ");
		operand2.translate(nameRemap, data, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker fct)
	{
		// Operands are checked before the node, left first; the first non-null error is returned
		// without checking further.
		Object error = operand1.check(fct);
		if (error != null) {
			return error;
		}

		error = operand2.check(fct);
		if (error != null) {
			return error;
		}

		return fct.check(this);
	}
}
