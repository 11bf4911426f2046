/*
 * Leaf node for an id reference, written $(id) in a formula and translated to the XPath call
 * id('id').
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

public class IdReferenceNode extends ExpressionNode
{
	public String id;

	public IdReferenceNode(String id)
	{
		super(Type.ID_REFERENCE);
		this.id = id;
	}

	public void toString(boolean pretty, CellRef reference, StringBuilder buf)
	{
		buf.append("$(");
		buf.append(id);
		buf.append(')');
	}

	// ---

	// See JavaDoc for ExpressionNode.translate().

	public void translate(HashMap<String, Object[]> cellToVar, boolean[] dynamic, StringBuilder buf)
	{
		// XPath id() looks the value up in the document of the context node, so the result varies
		// with that context.
		dynamic[0] = true; // contextDependent

		buf.append("id('");
		buf.append(id);
		buf.append("')");
	}

	// See JavaDoc for ExpressionNode.check().

	public Object check(ExpressionNode.Checker checker)
	{
		return checker.check(this);
	}
}
