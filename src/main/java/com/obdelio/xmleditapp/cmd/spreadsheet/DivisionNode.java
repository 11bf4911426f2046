/*
 * Represents dividing one subexpression by another. The division is printed with '/', translated
 * with the 'div' operator, and checked operand by operand before the node itself.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class DivisionNode extends ExpressionNode {
    public ExpressionNode operand1;
    public ExpressionNode operand2;

    public DivisionNode(ExpressionNode operand1, ExpressionNode operand2) {
        super(Type.DIVISION);

        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        // Always parenthesized, so nested operations print unambiguously without precedence
        // handling.
        buf.append('(');
        operand1.toString(pretty, reference, buf);
        buf.append(" / ");
        operand2.toString(pretty, reference, buf);
        buf.append(')');
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        buf.append('(');
        operand1.translate(cellToVar, dynamic, buf);
        buf.append(" div ");
        operand2.translate(cellToVar, dynamic, buf);
        buf.append(')');
    }

    /**
     * Returns the first non-null result from operand1, operand2, then this node, so a failing
     * operand stops the walk before this node is checked.
     */
    public Object check(Checker checker) {
        Object r = operand1.check(checker);
        if (r != null) {
            return r;
        }

        r = operand2.check(checker);
        if (r != null) {
            return r;
        }

        return checker.check(this);
    }
}
