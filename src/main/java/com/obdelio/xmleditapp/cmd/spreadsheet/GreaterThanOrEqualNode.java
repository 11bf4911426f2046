package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

/**
 * Binary "greater than or equal" node; the same ">=" operator is written for both formula text and
 * XPath.
 */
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

	public void toString(boolean localStyle, CellRef ref, StringBuilder buf)
	{
		buf.append('(');
		operand1.toString(localStyle, ref, buf);
		buf.append(" >= ");
		operand2.toString(localStyle, ref, buf);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> nameRemap, boolean[] data, StringBuilder buf)
	{
		buf.append('(');
		operand1.translate(nameRemap, data, buf);
		buf.append(" >= ");
		operand2.translate(nameRemap, data, buf);
		buf.append(')');
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker fct)
	{
		// The first operand error is returned before this node itself is checked.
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
