/*
 * Expression node for raising operand1 to the power operand2, written as "a ^ b" in formula text
 * and translated to a pow(a, b) call.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class PowerNode extends ExpressionNode {
    public ExpressionNode operand1;
    public ExpressionNode operand2;

    public PowerNode(ExpressionNode operand1,
        ExpressionNode operand2)
    {
        super(Type.POWER);
        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    public void toString(boolean pretty, CellRef reference,
        StringBuilder destination)
    {
        // The whole power is parenthesized so its grouping survives when it is nested in another
        // operator.
        destination.append('(');
        operand1.toString(pretty, reference, destination);
        destination.append(" ^ ");
        operand2.toString(pretty, reference, destination);
        destination.append(')');
    }

    public void translate(HashMap<String, Object[]> cellToVar,
        boolean[] dynamic, StringBuilder destination)
    {
        destination.append("pow(");
        operand1.translate(cellToVar, dynamic, destination);
        destination.append(", ");
        operand2.translate(cellToVar, dynamic, destination);
        destination.append(')');
    }

    /**
     * Checks operand1, then operand2, then this node, and stops at the first non-null result, so
     * an error on the left hides one on the right.
     */
    public Object check(Checker checker) {
        Object firstError = operand1.check(checker);
        if (firstError != null) {
            return firstError;
        }
        firstError = operand2.check(checker);
        if (firstError != null) {
            return firstError;
        }
        return checker.check(this);
    }
}

// end of PowerNode.java
