/*
 * Expression node for the postfix percent operator applied to a single operand.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

class PercentageNode extends ExpressionNode {
    public ExpressionNode operand;

    public PercentageNode(ExpressionNode operand1) {
        super(Type.PERCENTAGE);
        this.operand = operand1;
    }

    public void toString(boolean pretty, CellRef reference,
        StringBuilder destination)
    {
        // The operand is parenthesized so it stays grouped before the "%" whatever its own
        // precedence.
        destination.append('(');
        operand.toString(pretty, reference, destination);
        destination.append(')');
        destination.append('%');
    }

    public void translate(HashMap<String, Object[]> cellToVar,
        boolean[] dynamic, StringBuilder destination)
    {
        // Translated as the operand divided by 100.0, so an operand worth 50 evaluates to 0.5.
        destination.append("((");
        operand.translate(cellToVar, dynamic, destination);
        destination.append(") div 100.0)");
    }

    /**
     * The operand is checked first and its first error returned; the node itself is checked only
     * when the operand passes.
     */
    public Object check(Checker checker) {
        Object firstError = operand.check(checker);
        if (firstError != null) {
            return firstError;
        }
        return checker.check(this);
    }
}

// end of PercentageNode.java
