/*
 * Holds a signed 8-bit integer value. parseByte accepts an optional leading plus and rejects
 * anything Byte.parseByte cannot read. Comparisons fall back to BigDecimal, so a byte orders
 * correctly against other numeric values.
 */
package com.obdelio.xml.wxs.datatype;

import java.math.BigDecimal;

public class ByteValue extends NumericValue
{
    public static ByteValue parseByte(String els)
        throws InvalidDataException
    {
        /*
         * NOTE: "+5" must parse as 5.
         */
        if (els.length() > 0 && els.charAt(0) == '+') {
            els = els.substring(1);
        }

        byte b;
        // Empty text, out-of-range text such as "200", or non-digits all throw here. They are
        // reported as InvalidDataException, using the text left after any plus was removed.
        try {
            b = Byte.parseByte(els);
        } catch (Exception e) {
            throw new InvalidDataException(
                "cvc-datatype-valid.1.2.1",
                Msg.msg("byteSyntax", els)
            );
        }

        return new ByteValue(b);
    }

    private byte number;

    public ByteValue(byte number) {
        this.number = number;
    }

    public byte getByte() {
        return number;
    }

    public BigDecimal toBigDecimal() {
        return new BigDecimal(Byte.toString(number));
    }

    public String toString() {
        return Byte.toString(number);
    }

    public int hashCode() {
        return number;
    }

    public int compareTo(Value obj)
    {
        if (obj == null || !(obj instanceof NumericValue)) {
            // Null or a non-numeric value gives -2, a result outside the usual -1, 0 and 1.
            return -2;
        }

        if (obj instanceof ByteValue) { // fast path for common case
            byte other = ((ByteValue) obj).number;
            return (number < other) ? -1 : ((number > other) ? 1 : 0);
        } else {
            // BigDecimal.compareTo ignores scale, so a byte 5 compared with a numeric value of 5.0
            // gives 0.
            return toBigDecimal().compareTo(((NumericValue) obj).toBigDecimal());
        }
    }

    public int totalDigits() {
        // The minus sign is not counted, so -12 gives 2.
        return Integer.toString(Math.abs((int) number)).length();
    }

    public int fractionDigits() {
        return 0;
    }
}
