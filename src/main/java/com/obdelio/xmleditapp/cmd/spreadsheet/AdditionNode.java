/*
 * Represents the sum of two subexpressions in a formula tree. It prints the sum back as
 * parenthesized formula text, translates it into an expression using '+', and runs a checker over
 * both operands before the node itself.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class AdditionNode extends ExpressionNode {
    public ExpressionNode operand1;
    public ExpressionNode operand2;

    public AdditionNode(ExpressionNode operand1, ExpressionNode operand2) {
        super(Type.ADDITION);

        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        buf.append('(');
        operand1.toString(pretty, reference, buf);
        buf.append(" + ");
        operand2.toString(pretty, reference, buf);
        buf.append(')');
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        buf.append('(');
        operand1.translate(cellToVar, dynamic, buf);
        buf.append(" + ");
        operand2.translate(cellToVar, dynamic, buf);
        buf.append(')');
    }

    /**
     * Visits operand1, then operand2, then this node, and returns the first non-null result, which
     * stops the walk; null comes back only when all three calls return null.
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
