/*
 * Wraps a Java float as a schema float value. parseFloat converts lexical text, and toString
 * writes it back in the schema spelling. equals, hashCode and compareTo compare the stored floats,
 * with compareTo returning -2 when the other value is not a FloatValue. The three shared constants
 * are returned for the special lexical forms.
 */
package com.obdelio.xml.wxs.datatype;

/**
 * Float number.<p>
 *
 * @see FloatType
 */
public class FloatValue extends Value {
    public static FloatValue parseFloat(String s) throws InvalidDataException {
        float n;

        try {
            // Java's float parser rejects the schema spellings INF and -INF, so they reach the
            // catch block and map to the shared constants; any other rejected text becomes a
            // datatype-validity error.
            n = Float.parseFloat(s);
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
                Msg.msg("floatSyntax", s));
        }

        return new FloatValue(n);
    }

    public static final FloatValue NaN = new FloatValue(Float.NaN);
    public static final FloatValue POSITIVE_INFINITY = new FloatValue(
        Float.POSITIVE_INFINITY);
    public static final FloatValue NEGATIVE_INFINITY = new FloatValue(
        Float.NEGATIVE_INFINITY);

    public FloatValue(float number) {
        this.number = number;
    }

    public float getFloat() {
        return number;
    }

    public String toString() {
        // Float.toString would print Infinity, so the infinities are written as INF and -INF to
        // match what parseFloat reads; 0.25f prints as 0.25.
        if (number == Float.POSITIVE_INFINITY) {
            return "INF";
        } else if (number == Float.NEGATIVE_INFINITY) {
            return "-INF";
        } else {
            return Float.toString(number);
        }
    }

    public int hashCode() {
        // Truncates toward zero, so 3.7f and 3.2f share hash 3, and values equal under == get the
        // same hash.
        return (int) number;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof FloatValue)) {
            return false;
        }

        FloatValue value = (FloatValue) o;
        return (number == value.number);
    }

    public int compareTo(Value value) {
        // -2 means indeterminate, kept apart from the ordering results -1, 0 and 1.
        if (value == null || !(value instanceof FloatValue)) {
            // indeterminate
            return -2;
        }

        FloatValue floatValue = (FloatValue) value;

        return (number < floatValue.number) ?
            ( -1) :
            ( (number > floatValue.number) ? 1 : 0);
    }

    private float number;
}
