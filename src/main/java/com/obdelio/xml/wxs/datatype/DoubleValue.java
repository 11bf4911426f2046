/*
 * Wraps a Java double as a schema double value. parseDouble turns lexical text into an instance,
 * and toString writes it back in the same form. equals, hashCode and compareTo give it value
 * semantics, with compareTo returning -2 when the other value is not a DoubleValue. The three
 * shared constants are returned for the special lexical forms instead of new instances.
 */
package com.obdelio.xml.wxs.datatype;

/**
 * Double number.<p>
 *
 * @see DoubleType
 */
public class DoubleValue extends Value {
    public static DoubleValue parseDouble(String s) throws InvalidDataException {
        double n;

        try {
            // Java's parser is tried first. It does not accept the schema spellings INF and -INF,
            // so they reach the catch block, where they map to the shared constants; any other
            // rejected text becomes a datatype-validity error.
            n = Double.parseDouble(s);
        } catch (Exception e) {
            if (s.equals("NaN")) {
                return NaN;
            } else if (s.equals("INF")) {
                // positive infinity
                return POSITIVE_INFINITY;
            } else if (s.equals("-INF")) {
                // negative infinity
                return NEGATIVE_INFINITY;
            }

            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("doubleSyntax", s));
        }

        return new DoubleValue(n);
    }

    public static final DoubleValue NaN = new DoubleValue(Double.NaN);
    public static final DoubleValue POSITIVE_INFINITY = new DoubleValue(
        Double.POSITIVE_INFINITY);
    public static final DoubleValue NEGATIVE_INFINITY = new DoubleValue(
        Double.NEGATIVE_INFINITY);

    public DoubleValue(double number) {
        this.number = number;
    }

    public double getDouble() {
        return number;
    }

    public String toString() {
        // Double.toString would print Infinity, so both infinities are written as INF and -INF,
        // the forms parseDouble reads back; a finite value such as 1.5 prints as 1.5.
        if (number == Double.POSITIVE_INFINITY) {
            return "INF";
        } else if (number == Double.NEGATIVE_INFINITY) {
            return "-INF";
        } else {
            return Double.toString(number);
        }
    }

    public int hashCode() {
        // Truncates toward zero, so 2.9 and 2.1 share hash 2, and values equal under == (including
        // 0.0 and -0.0) get the same hash.
        return (int) number;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof DoubleValue)) {
            return false;
        }

        DoubleValue value = (DoubleValue) o;
        return (number == value.number);
    }

    public int compareTo(Value value) {
        // -2 is the indeterminate result used by these Value types, kept apart from the ordering
        // results -1, 0 and 1.
        if (value == null || !(value instanceof DoubleValue)) {
            // indeterminate
            return -2;
        }

        DoubleValue doubleValue = (DoubleValue) value;

        return (number < doubleValue.number) ?
            ( -1) :
            ( (number > doubleValue.number) ? 1 : 0);
    }

    private double number;
}
