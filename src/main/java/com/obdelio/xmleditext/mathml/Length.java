package com.obdelio.xmleditext.mathml;

import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * A MathML length: a number followed by an optional unit (px, in, cm, mm,
 * pt, pc, em, ex or %). A number without a unit has type
 * <code>StyleValue.Type.NUMBER</code>.
 */
public final class Length
{
    public final double value;
    public final StyleValue.Type unit;

    public Length(double value, StyleValue.Type unit)
    {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Parses a length such as "2px", "-0.5em", "150%" or "3".
     *
     * @exception NumberFormatException if the string is not a length
     */
    public static Length parse(String s)
        throws NumberFormatException
    {
        s = s.trim();

        StyleValue.Type unit = StyleValue.Type.NUMBER;
        // Two characters for the two-letter units, one for %, and zero when there is no unit.
        int suffix = 2;

        if (s.endsWith("%")) {
            unit = StyleValue.Type.PERCENTAGE;
            suffix = 1;
        } else if (s.endsWith("px")) {
            unit = StyleValue.Type.LENGTH_PX;
        } else if (s.endsWith("in")) {
            unit = StyleValue.Type.LENGTH_IN;
        } else if (s.endsWith("cm")) {
            unit = StyleValue.Type.LENGTH_CM;
        } else if (s.endsWith("mm")) {
            unit = StyleValue.Type.LENGTH_MM;
        } else if (s.endsWith("pt")) {
            unit = StyleValue.Type.LENGTH_PT;
        } else if (s.endsWith("pc")) {
            unit = StyleValue.Type.LENGTH_PC;
        } else if (s.endsWith("em")) {
            unit = StyleValue.Type.LENGTH_EM;
        } else if (s.endsWith("ex")) {
            unit = StyleValue.Type.LENGTH_EX;
        } else {
            suffix = 0;
        }

        // The trim lets a space sit between number and unit, as in "2 px".
        String number = s.substring(0, s.length() - suffix).trim();
        // Double.parseDouble also takes "NaN", "Infinity" and "1e3", which
        // are no MathML numbers.
        if (number.length() == 0 || !number.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)")) {
            throw new NumberFormatException("not a length: \"" + s + "\"");
        }

        return new Length(Double.parseDouble(number), unit);
    }

    public String toString()
    {
        return value + " " + unit;
    }
}
