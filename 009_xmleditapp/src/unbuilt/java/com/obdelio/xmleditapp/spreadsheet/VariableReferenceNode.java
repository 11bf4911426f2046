/*
 * Expression node of type 2 naming a variable; toString prints the bare name for formulas, while
 * translate prefixes it with $ for XPath.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class VariableReferenceNode extends ExpressionNode
{
	public String name;
	
	public VariableReferenceNode(String name)
	{
		super(2);
		// Lowercased once here, so Total and TOTAL both become $total.
		this.name = name.toLowerCase();
	}
	
	public void toString(boolean formatDates, CellRef origin, StringBuffer buffer)
	{
		buffer.append(name);
	}
	
	public void translate(HashMap cellToVar, boolean[] dynamic, StringBuffer buffer)
	{
		buffer.append('$');
		buffer.append(name);
	}
	
	public Object check(Checker checker)
	{
        return checker.check(this);
    }
}
