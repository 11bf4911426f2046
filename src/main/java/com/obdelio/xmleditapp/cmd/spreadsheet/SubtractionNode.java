/*
 * Subtraction node; toString and translate wrap both operands in parentheses around " - ", and
 * check visits operand1, then operand2, then this node, returning the first non-null result.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class SubtractionNode extends ExpressionNode
{
	public ExpressionNode operand1, operand2;
	
	public SubtractionNode(ExpressionNode op1, ExpressionNode op2)
	{
		super(Type.SUBTRACTION);
		operand1 = op1;
		operand2 = op2;
	}
	
	public void toString(boolean pretty, CellRef reference, StringBuilder buffer)
	{
		// The outer parentheses keep a - (b - c) from printing as a - b - c.
		buffer.append('(');
		operand1.toString(pretty, reference, buffer);
		buffer.append(" - ");
		operand2.toString(pretty, reference, buffer);
		buffer.append(')');
	}
	
	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buffer)
	{
		buffer.append('(');
		operand1.translate(cellToVar, dynamic, buffer);
		// The spaces around the minus stop XPath from reading it as part of a name such as a-b.
		buffer.append(" - ");
		operand2.translate(cellToVar, dynamic, buffer);
		buffer.append(')');
	}
	
	public Object check(Checker checker)
	{
        Object op1 = operand1.check(checker);
        if (op1 != null)
            return op1;
        Object op2 = operand2.check(checker);
        if (op2 != null)
            return op2;
        return checker.check(this);
    }
}
