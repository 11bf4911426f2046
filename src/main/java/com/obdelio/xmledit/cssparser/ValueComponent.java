/*
 * Represents one term of a CSS property value, such as a number with a unit, an identifier, a
 * string, a URL, a color, a unicode range, a qualified name or a function call; type selects which
 * public fields matter. toString writes the term back as CSS text through FormatUtil, preceded by
 * its operator character when one is set. The static toString joins an array of terms and is also
 * used for function arguments.
 */
package com.obdelio.xmledit.cssparser;

public class ValueComponent implements Cloneable
{       
    public ValueComponent()
    {
    }
    
    /**
     * Shallow copy through Object.clone: arrays such as functionArguments, unicodeRange and
     * hexColor are shared with the original, so changing an element of one shows in the other.
     */
    public ValueComponent copy()
    {
        ValueComponent result = null;
        try {
            result = (ValueComponent) clone();
        }
        catch (CloneNotSupportedException ex) {
            // Should not occur.
        }
        
        return result;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();        
    }
    
    public void toString(StringBuilder buf)
    {
        // NONE (char 0) means no operator is written.
        if (operator != NONE) {
            buf.append(operator);
        }
        
        // A type matching none of the cases writes nothing beyond the operator.
        switch (type) {
        case QUALIFIED_NAME:
        {
            // Written as prefix, '|', then stringValue as the name part.
            buf.append(FormatUtil.escapeIdentOrStar(prefix));
            buf.append('|');
            buf.append(FormatUtil.escapeIdent(stringValue));
            break;
        }
        case UNICODE_RANGE:
            buf.append("U+");
            buf.append(FormatUtil.toHexString(unicodeRange[0], 4));
            buf.append('-');
            buf.append(FormatUtil.toHexString(unicodeRange[1], 4));
            break;
        case FUNCTION:
        {
            boolean normalized = false;
            
            // The match on "rgb" is case-sensitive. When ParseUtil converts the arguments, the
            // function is written as a hex color; otherwise, including when the conversion returns
            // null, it is written as a normal call.
            if (functionName.equals("rgb")) {
                final int[] rgb = ParseUtil.functionArgumentsToRGB(
                    functionArguments);
                if (rgb != null) {
                    normalized = true;
                    buf.append(FormatUtil.toHexColor(rgb));
                }
            }
            
            if (!normalized) {
                buf.append(FormatUtil.escapeIdent(functionName));
                buf.append('(');
                // The array form reads the first element, so an empty argument list is skipped and
                // gives "name()".
                if (functionArguments.length > 0) {
                    toString(functionArguments, buf);
                }
                buf.append(')');
            }
            break;
        }
        case URI:
            buf.append("url(");
            buf.append(FormatUtil.quote(stringValue));
            buf.append(')');
            break;
        case NUMBER:
            buf.append(FormatUtil.toString(numericValue));
            break;
        case PERCENTAGE:
            buf.append(FormatUtil.toString(numericValue));
            buf.append('%');
            break;
        case DIMENSION:
        case LENGTH:
        case ANGLE:
        case TIME:
        case FREQUENCY:
            buf.append(FormatUtil.toString(numericValue));
            buf.append(unit);
            break;
        case IDENTIFIER:
            buf.append(FormatUtil.escapeIdent(stringValue));
            break;
        case STRING:
            buf.append(FormatUtil.quote(stringValue));
            break;
        case HEX_COLOR:
            buf.append(FormatUtil.toHexColor(hexColor));
            break;            
        }
    }

    public static String toString(ValueComponent[] components)
    {
        StringBuilder buf = new StringBuilder();
        toString(components, buf);
        return buf.toString();        
    }
    
    /**
     * components must be non-empty. Example: terms 1px and 2px, the second with operator '/', give
     * "1px/2px"; with NONE on the second they give "1px 2px".
     */
    public static void toString(ValueComponent[] components, 
        StringBuilder buf)
    {
        components[0].toString(buf);
        
        for (int i = 1; i < components.length; ++i) {
            if (components[i].operator == NONE) {
                buf.append(' ');
            }
            
            components[i].toString(buf);
        }
    }

    public static final char NONE = 0;  // Zero.

    public static final int NUMBER = -25;
    public static final int LENGTH = -19;
    public static final int DIMENSION = -23;
    public static final int PERCENTAGE = -24;
    public static final int ANGLE = -20;
    public static final int TIME = -21;
    public static final int FREQUENCY = -22;
    public static final int IDENTIFIER = -8;
    public static final int STRING = -7;
    public static final int URI = -26;
    public static final int UNICODE_RANGE = -29;    
    public static final int FUNCTION = -28;
    public static final int HEX_COLOR = -9;
    
    public static final int QUALIFIED_NAME = -32;

    public char operator = NONE;
    /**
     * type defaults to NUMBER, so a new component prints its numericValue, 0, as a number.
     */
    public int type = NUMBER;

    // NUMBER, LENGTH, DIMENSION, PERCENTAGE, ANGLE, TIME, FREQUENCY
    public double numericValue;

    // LENGTH, DIMENSION, ANGLE, TIME, FREQUENCY
    public String unit;

    // IDENTIFIER, STRING, URI
    public String stringValue;
    
    /**
     * For QUALIFIED_NAME this holds the prefix, and stringValue holds the name part.
     */
    public String prefix;

    // UNICODE_RANGE
    public int unicodeRange[];

    // FUNCTION
    public String functionName;
    /**
     * Required to be non-null for FUNCTION, because its length is read before formatting.
     */
    public ValueComponent functionArguments[];

    // HEX_COLOR
    public int hexColor[];
}
