/*
 * Expression tree node for a postfix percent operator on one operand. toString writes it back as
 * (operand)%, translate emits the translated operand divided by 100.0, and check validates the
 * operand before the node itself.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

/**
 * @exclude Exclude this class from public API documentation.
 */
public class PercentageNode extends ExpressionNode
{
    public ExpressionNode operand;

    public PercentageNode(ExpressionNode operand)
    {
        super(Parser.PERCENT);
        this.operand = operand;
    }

    public void toString(final boolean relative, final CellRef relativeTo,
                         StringBuffer d)
    {
        d.append('(');
        operand.toString(relative, relativeTo, d);
        d.append(")%");
    }

    public void translate(final HashMap variableMap,
                          final boolean[] customFunctions,
                          StringBuffer d)
    {
        // Example: an operand translating to 50 gives ((50) div 100.0), which is 0.5.
        d.append("((");
        operand.translate(variableMap, customFunctions, d);
        d.append(") div ");
        d.append("100");
        d.append(".");
        d.append("0");
        d.append(")");
    }

    /**
     * A non-null status from the operand is returned without checking this node.
     */
    public Object check(Checker checker)
    {
        Object status = operand.check(checker);

        if (status != null) {
            return status;
        } else {
            return checker.check(this);
        }
    }
}
