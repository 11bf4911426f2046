/*
 * Holds an XML Schema decimal as a BigDecimal. parseDecimal accepts plain notation with an
 * optional sign, and toString yields a canonical form with at least one fraction digit, which
 * totalDigits and fractionDigits count from. Comparison works against any NumericValue through its
 * BigDecimal, so it is exact and ignores scale.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

/**
 * Wraps a {@link BigDecimal}.
 */
public class DecimalValue extends NumericValue
{
    private BigDecimal decimal;

    public static DecimalValue parseDecimal(String string)
        throws InvalidDataException
    {
        // The leading '+' is stripped before the text reaches BigDecimal, and any exception it
        // throws becomes InvalidDataException.
        if (string.length() > 0 && string.charAt(0) == '+') {
            string = string.substring(1);
        }

        BigDecimal d;

        try {
            // Exponent notation is refused outright because BigDecimal's constructor would accept
            // it.
            if (string.indexOf('e') >= 0 || string.indexOf('E') >= 0) {
                throw new NumberFormatException();
            }
            d = new BigDecimal(string);

        } catch (Exception e) {
            
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("decimalSyntax", string));
        }
        
        return new DecimalValue(d);
    }

    public DecimalValue(BigDecimal decimal)
    {
        this.decimal = decimal;
    }

    public BigDecimal getBigDecimal()
    {
        return decimal;
    }

    //--------------------------------------------------------------------
    // NumericValue methods.
    //--------------------------------------------------------------------

    public BigDecimal toBigDecimal()
    {
        return decimal;
    }

    //--------------------------------------------------------------------
    // ValueSpace methods.
    //--------------------------------------------------------------------

    public String toString()
    {
        // We need at least one digit after the decimal point.

        String s = decimal.toPlainString();
        int len = s.length();

        // The first loop counts trailing zeros, the second finds the point, and digits ends up
        // counting every character after the point. For '1.500' there are 2 trailing zeros among 3
        // fraction digits, so two are cut to give '1.5'. For '123.000' all fraction digits are
        // zeros, so one is kept to give '123.0'.
        int trailingZeros = 0;
        int digits = 0;
        int n;

        for (n = len-1; n >= 0 && s.charAt(n) == '0'; --n) {
            trailingZeros++;
            digits++;
        }

        boolean decimalPoint = false;

        for (; n >= 0; --n) {
            if (s.charAt(n) == '.') {
                decimalPoint = true;
                break;
            }
            digits++;
        }

        if (!decimalPoint) {

            // 123 -> 123.0
            // 000 -> 000.0

            return s + ".0";
        }

        if (trailingZeros == digits) {

            // 123.000 -> 123.0
            // 000.000 -> 000.0

            --trailingZeros;
        }

        if (trailingZeros > 0) {

            return s.substring(0, len - trailingZeros);

        } else {

            return s;
        }
    }

    public int hashCode()
    {
        // Hashes only the integer part, so 1.5 and 1.50, which compare equal, share a hash, as do
        // 1.2 and 1.9.
        return decimal.intValue();
    }

    /**
     * @return 1, -1, 0 or -2 (indeterminate).
     */
    public int compareTo(Value v)
    {
        if (v != null && v instanceof NumericValue) {

            NumericValue that = (NumericValue) v;

            // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 give 0.
            return this.decimal.compareTo(that.toBigDecimal());

        } else {
            return -2;
        }
    }

    public int totalDigits()
    {
        // Counts the digits in the canonical form, without the sign, the point, a zero integer part
        // before a fraction or a trailing ".0", e.g. "-12.5" gives 3.
        String s = toString();
        int len = s.length();
        int n = 0;

        if (s.charAt(0) == '-') {
            n++;
        }
        // A zero integer part before a real fraction is not counted, so '-0.25' gives 2, while
        // '0.0' keeps its zero and gives 1.
        if (s.charAt(n) == '0' && !s.endsWith(".0")) {
            n++;
        }
        if (s.endsWith(".0")) {
            len -= 2;
        } else {
            len -= 1;
        }

        return len - n;
    }

    public int fractionDigits()
    {
        String s = toString();

        // A canonical '.0' marks an integer with no fraction digits; otherwise the characters
        // after the point are counted, e.g. '3.125' gives 3.
        if (s.endsWith(".0")) {
            return 0;
        } else {

            int digits = 0;

            for (int n = s.length()-1; n >= 0; --n) {
                char c = s.charAt(n);
                if (c == '.') {
                    break;
                }

                digits++;
            }

            // Trailing zeros are not included.
            return digits;
        }
    }

}
