/*
 * Holds a formula as a sequence of statements whose last one gives the result. toString writes
 * them one per line with '=' before the last, translate writes them one per line with "return "
 * before the last, and check validates each statement before the formula node itself.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public class FormulaNode extends ExpressionNode {
    public ExpressionNode[] statements;

    public FormulaNode(ExpressionNode[] statements) {
        super(5);
        this.statements = statements;
    }

    // From ExpressionNode...
    public void toString(boolean relative, CellRef referrer, StringBuffer buf) {
        // Example: statements [a, b] print as "a", a newline, then "=b"; an empty array appends
        // nothing.
        int k = statements.length - 1;

        for (int i = 0; i <= k; ++i) {
            if (i == k) { // Last statement.
                buf.append('=');
            }

            statements[i].toString(relative, referrer, buf);

            if (i != k) {
                buf.append('\n');
            }
        }
    }

    // From ExpressionNode...
    public void translate(HashMap indexes, boolean[] isRange, StringBuffer buf) {
        int k = statements.length - 1;

        for (int i = 0; i <= k; ++i) {
            if (i == k) { // Last statement.
                buf.append("return ");
            }

            statements[i].translate(indexes, isRange, buf);

            if (i != k) {
                buf.append('\n');
            }
        }
    }

    // From ExpressionNode...
    public Object check(Checker checker) {
        for (int i = 0, n = statements.length; i < n; ++i) {
            // Stops at the first statement with a non-null status and returns it; the checker sees
            // the formula node only when every statement returns null.
            Object status = statements[i].check(checker);

            if (status != null) {
                return status;
            }
        }

        return checker.check(this);
    }
}
