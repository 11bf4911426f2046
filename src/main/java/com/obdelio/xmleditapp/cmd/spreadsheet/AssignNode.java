/*
 * Holds the assignment of a formula value to a named variable, stored lowercase, which is printed
 * as 'name = value' but translated as 'name := value'.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class AssignNode extends ExpressionNode {
    public String variable; // Lowercase.
    public ExpressionNode value;

    public AssignNode(String variable, ExpressionNode value) {
        super(Type.ASSIGN);

        // Lowercasing here means 'X' and 'x' name the same variable in both output forms.
        this.variable = variable.toLowerCase();
        this.value = value;
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        buf.append(variable);
        buf.append(" = ");
        value.toString(pretty, reference, buf);
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        buf.append(variable);
        buf.append(" := ");
        value.translate(cellToVar, dynamic, buf);
    }

    /**
     * The value is checked before the assignment itself, and a non-null result from it is returned
     * without calling the checker on this node.
     */
    public Object check(Checker checker) {
        Object r = value.check(checker);
        if (r != null) {
            return r;
        }

        return checker.check(this);
    }
}
