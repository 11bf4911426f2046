package com.obdelio.xmledit.cssparser;

/**
 * Data structure used for representing a CSS value component.
 */
public class ValueComponent
{
    static public final char NONE = (char) 0x0000;

    /**
     * Type codes reuse the Scanner token constants, so the value returned by getNextToken can be
     * stored in type directly and named with Scanner.tokenName.
     */
    static public final int NUMBER = Scanner.NUMBER;
    static public final int LENGTH = Scanner.LENGTH;
    static public final int DIMENSION = Scanner.DIMEN;
    static public final int PERCENTAGE = Scanner.PERCENTAGE;
    static public final int ANGLE = Scanner.ANGLE;
    static public final int TIME = Scanner.TIME;
    static public final int FREQUENCY = Scanner.FREQ;
    static public final int IDENTIFIER = Scanner.IDENT;
    static public final int STRING = Scanner.STRING;

    static public final int URI = Scanner.URI;
    static public final int UNICODE_RANGE = Scanner.UNICODERANGE;
    static public final int FUNCTION = Scanner.FUNCTION;
    /**
     * A HEX_COLOR value may start with a digit, since HASH follows name-start rules.
     */
    static public final int HEX_COLOR = Scanner.HASH;

    /**
     * Set from Scanner.QNAME; prefix holds the namespace part.
     */
    static public final int QUALIFIED_NAME = Scanner.QNAME;

    // NONE or an operator character.
    public char operator = NONE;

    /**
     * Defaults to NUMBER, so numericValue 0.0 reads as the number zero until type is set.
     */
    public int type = NUMBER;
    // Specified for numeric types.
    public double numericValue = 0.0;
    // Unit of a numeric value.
    public String unit = null;

    public String stringValue = null;
    // If type == QUALIFIED_NAME: namespace prefix.
    public String prefix = null;

    public int[] unicodeRange = null;

    // If type == FUNCTION.
    public String functionName = null;
    public ValueComponent[] functionArguments = null;

    public int[] hexColor = null;
}
