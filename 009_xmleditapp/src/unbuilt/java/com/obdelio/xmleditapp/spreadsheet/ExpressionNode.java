/*
 * Abstract node of a parsed formula tree. Each node carries one of the type codes below. A node
 * can render itself back to formula text and translate itself into another text form. The
 * String-returning overloads create a buffer and delegate to the abstract appending forms, so a
 * subclass implements only the buffer versions. check passes control to a Checker and returns its
 * result as an Object.
 */
package com.obdelio.xmleditapp.spreadsheet;

import java.util.HashMap;

public abstract class ExpressionNode
{
    /**
     * Callback given one node and returning a result of any type.
     */
    public interface Checker
    {
        public Object check( ExpressionNode node);
    }

    /**
     * Type codes 0 to 22 are distinct. Each subclass passes one of them to the constructor, and it
     * is kept in nodeType.
     */
    public static final int COMMENT_LINE_NODE		    = 0;
    public static final int LITERAL_NODE	            = 1;
    public static final int VARIABLE_REFERENCE_NODE	    = 2;
    public static final int FUNCTION_CALL_NODE	            = 3;
    public static final int ASSIGN_NODE	                    = 4;
    public static final int FORMULA_NODE	            = 5;
    public static final int EQUAL_NODE	                    = 6;
    public static final int NOT_EQUAL_NODE	            = 7;
    public static final int LESS_THAN_NODE	            = 8;
    public static final int GREATER_THAN_NODE	            = 9;
    public static final int LESS_THAN_OR_EQUAL_NODE	    = 10;
    public static final int GREATER_THAN_OR_EQUAL_NODE	    = 11;
    public static final int CONCATENATION_NODE	            = 12;
    public static final int ADDITION_NODE	            = 13;
    public static final int SUBTRACTION_NODE	            = 14;
    public static final int MULTIPLICATION_NODE	            = 15;
    public static final int DIVISION_NODE	            = 16;
    public static final int PERCENTAGE_NODE	            = 17;
    public static final int POWER_NODE	                    = 18;
    public static final int NEGATION_NODE	            = 19;
    public static final int CELLS_REFERENCE_NODE	    = 20;
    public static final int ID_REFERENCE_NODE	            = 21;
    public static final int XPATH_EXPRESSION_NODE	    = 22;

    public int nodeType;

    protected ExpressionNode( int nodeType)
    {
        this.nodeType = nodeType;
    }

    // ---------------------------------------------------------------------

    public String toString()
    {
        // The default rendering includes function names and passes no copyTo cell.
        return toString( true, null);
    }

    public String toString( boolean withFunctionNames, CellRef copyTo)
    {
        StringBuffer buffer = new StringBuffer();
        toString( withFunctionNames, copyTo, buffer);
        return buffer.toString();
    }
    
    public abstract void toString( boolean withFunctionNames, CellRef copyTo,
                                   StringBuffer buffer);

    // ---------------------------------------------------------------------

    public String translate( HashMap oversizedCells, boolean[] hasCircularRef)
    {
        // oversizedCells and hasCircularRef are handed unchanged to the appending form, which
        // writes into the new buffer.
        StringBuffer buffer = new StringBuffer();
        translate( oversizedCells, hasCircularRef, buffer);
        return buffer.toString();
    }

    public abstract void translate( HashMap oversizedCells, 
                                    boolean[] hasCircularRef, 
                                    StringBuffer buffer);

    // ---------------------------------------------------------------------

    public abstract Object check( Checker checker);
}
