/*
 * Expression tree node for the binary ^ operator. toString writes (left ^ right) with both sides
 * rendered in the same way. translate emits a pow call with the translated operands as its
 * arguments. check visits the left operand, then the right one, then the node.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

/**
 * @exclude Exclude this class from public API documentation.
 */
public class PowerNode extends ExpressionNode
{
    public ExpressionNode operand1;
    public ExpressionNode operand2;

    public PowerNode(ExpressionNode operand1, ExpressionNode operand2)
    {
        super(Parser.POWER);
        this.operand1 = operand1;
        this.operand2 = operand2;
    }

    public void toString(final boolean relative, final CellRef relativeTo,
                         StringBuffer d)
    {
        // The outer parentheses keep the text unambiguous whatever operators surround it.
        d.append('(');
        operand1.toString(relative, relativeTo, d);
        d.append(" ");
        d.append("^");
        d.append(" ");
        operand2.toString(relative, relativeTo, d);
        d.append(')');
    }

    public void translate(final HashMap variableMap,
                          final boolean[] customFunctions,
                          StringBuffer d)
    {
        // Example: operands translating to 2 and 3 give pow(2, 3).
        d.append("pow");
        d.append("(");
        operand1.translate(variableMap, customFunctions, d);
        d.append(", ");
        operand2.translate(variableMap, customFunctions, d);
        d.append(")");
    }

    /**
     * Any non-null status from an operand stops the walk, so the right operand is not checked when
     * the left one fails.
     */
    public Object check(Checker checker)
    {
        Object status = operand1.check(checker);

        if (status != null) {
            return status;
        }

        status = operand2.check(checker);

        if (status != null) {
            return status;
        } else {
            return checker.check(this);
        }
    }
}
