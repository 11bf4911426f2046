/*
 * Joins two subexpressions as text. The join is printed with the '&' operator and translated into
 * a two-argument concat() call, and the operands are checked before the node itself.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class ConcatenationNode extends ExpressionNode {
    public ExpressionNode operand1;
    public ExpressionNode operand2;

    public ConcatenationNode(ExpressionNode operand1, ExpressionNode operand2) {
        super(Type.CONCATENATION);

        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    public void toString(
        boolean pretty, CellRef reference, StringBuilder buf) {

        buf.append('(');
        operand1.toString(pretty, reference, buf);
        buf.append(" & ");
        operand2.toString(pretty, reference, buf);
        buf.append(')');
    }

    public void translate(
        HashMap<String, Object[]> cellToVar, boolean[] dynamic,
        StringBuilder buf) {

        // The call form needs no outer parentheses because concat() already groups its arguments.
        buf.append("concat(");
        operand1.translate(cellToVar, dynamic, buf);
        buf.append(", ");
        operand2.translate(cellToVar, dynamic, buf);
        buf.append(')');
    }

    /**
     * Checks operands left then right and returns the first non-null result without checking this
     * node.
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
