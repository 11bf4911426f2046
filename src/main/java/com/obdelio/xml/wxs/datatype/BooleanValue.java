/*
 * Represents boolean values. parseBoolean maps the lexical text onto the two shared constants, and
 * toString always writes the canonical "true" or "false".
 */
package com.obdelio.xml.wxs.datatype;

public class BooleanValue extends Value
{
    public static final BooleanValue FALSE = new BooleanValue(false);
    public static final BooleanValue TRUE = new BooleanValue(true);

    public static BooleanValue parseBoolean(String els)
        throws InvalidDataException
    {
        // Exactly four spellings are accepted, compared case-sensitively with no trimming. "1" and
        // "true" give TRUE, and "0" and "false" give FALSE, while "TRUE" or " true" throws.
        if (els.equals("1") || els.equals("true")) { 
            return TRUE;
        } else if (els.equals("0") || els.equals("false")) {
            return FALSE;
        } else {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("booleanSyntax", els)
            );
        }
    }

    private boolean bool;

    public BooleanValue(boolean bool) {
        this.bool = bool;
    }

    public boolean getBoolean() {
        return bool;
    }

    public String toString() {
        return bool ? "true" : "false";
    }

    public int hashCode() {
        return bool ? 1 : 0;
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof BooleanValue) {
            BooleanValue other = (BooleanValue) obj;

            return bool == other.bool;
        } else {
            return false;
        }
    }
}
