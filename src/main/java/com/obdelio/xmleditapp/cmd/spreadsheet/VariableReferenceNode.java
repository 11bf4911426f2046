/*
 * Formula node for a named variable, with the name stored lowercase. It prints the bare name and
 * translates to an XPath $name reference, which is resolved against the evaluation's local
 * variables.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

/*package*/ class VariableReferenceNode extends ExpressionNode {
    public String name;

    public VariableReferenceNode(String name) {
	super(Type.VARIABLE_REFERENCE);
	this.name = name.toLowerCase();
    }

    @Override
    public void toString(boolean pretty,
			 CellRef referenceCell,
			 StringBuilder out) {
	out.append(name);
    }

    @Override
    public void translate(HashMap<String, Object[]> cellToVar,
			  boolean[] dynamic,
			  StringBuilder out) {
	// Translated to a variable reference.
	out.append('$');
	out.append(name);
    }

    @Override
    public Object check(Checker checker) {
	return checker.check(this);
    }
}
