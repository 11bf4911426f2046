/*
 * Abstract base of formula syntax-tree nodes. Each node records its kind in nodeType, and
 * subclasses supply three things: rendering back to formula text, translation, and visiting by a
 * Checker. The String-returning helpers wrap the StringBuilder versions that subclasses implement.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import java.util.HashMap;

abstract class ExpressionNode
{
    /**
     * Callback passed to check; it returns one Object per node it is given.
     */
    public static interface Checker {
        Object check(ExpressionNode node);
    }

    public static enum Type 
    {
        COMMENT_LINE,

        LITERAL,
        VARIABLE_REFERENCE,
        FUNCTION_CALL,

        ASSIGN,
        FORMULA,
        EQUAL,
        NOT_EQUAL,
        LESS_THAN,
        GREATER_THAN,
        LESS_THAN_OR_EQUAL,
        GREATER_THAN_OR_EQUAL,
        CONCATENATION,
        ADDITION,
        SUBTRACTION,
        MULTIPLICATION,
        DIVISION,
        PERCENTAGE,
        POWER,
        NEGATION,

        CELLS_REFERENCE,
        ID_REFERENCE,
        XPATH_EXPRESSION
    }

    /**
     * Kind tag, set once by the constructor.
     */
    public Type nodeType;

    protected ExpressionNode(Type nodeType) {
        this.nodeType = nodeType;
    }

    @Override
    public String toString() {
        // The default rendering is pretty-printed, with no reference cell.
        return toString(true, null);
    }

    public String toString(boolean pretty, CellRef reference)
    {
        StringBuilder buf = new StringBuilder();
        toString(pretty, reference, buf);
        return buf.toString();
    }

    public abstract void toString(boolean pretty, CellRef reference, 
                StringBuilder buf);

    // Returns the translation of this node and of its subnodes.
    public String translate(HashMap<String,Object[]> cellToVar, 
                boolean[] dynamic)
    {
        StringBuilder buf = new StringBuilder();
        translate(cellToVar, dynamic, buf);
        return buf.toString();
    }

    /**
     * Appends this node's translation to buf; the String form above only wraps it.
     */
    public abstract void translate(HashMap<String,Object[]> cellToVar, 
                boolean[] dynamic, StringBuilder buf);

    public abstract Object check(Checker checker);
}
