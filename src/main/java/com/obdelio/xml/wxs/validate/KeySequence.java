/*
 * Holds the typed field values found for one selected element under an identity constraint, plus
 * that element for error messages. Equality and hashing look only at the values, so sequences from
 * different elements with the same values collide in the checker's HashMaps. That is how
 * duplicates and keyref matches are found.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.wxs.datatype.Value;

final class KeySequence {
    // Needed when formatting an error message.
    public Element selected;
    public Value[] fieldValues;

    public KeySequence(Element selected, Value[] fieldValues) {
        this.selected = selected;
        this.fieldValues = fieldValues;
    }

    /**
     * A sequence is complete only when no slot is null; an empty value array counts as complete.
     */
    public boolean isComplete() {
        for (int i = 0; i < fieldValues.length; ++i) {
            if (fieldValues[i] == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * For example, values 12 and null give {12;}.
     */
    public String toString() {
        // format as "{val1;val2;...}"

        StringBuffer buf = new StringBuffer();
        buf.append('{');

        for (int i = 0; i < fieldValues.length; ++i) {
            Value v = fieldValues[i];

            if (i > 0) {
                buf.append(';');
            }

            if (v != null) {
                buf.append(v.toString(selected));
            }
        }

        buf.append('}');
        return buf.toString();
    }

    // ---------------------------------------------------------------------
    // Object implementation (to be used in a HashMap)
    // ---------------------------------------------------------------------

    public int hashCode() {
        // XOR of the value hashes, with null slots adding nothing. It ignores order, so {a;b} and
        // {b;a} share a hash, and equals tells them apart by position.
        int result = 0;

        for (int i = 0; i < fieldValues.length; ++i) {
            Value f = fieldValues[i];

            if (f != null) {
                result ^= f.hashCode();
            } else {
                result ^= 0;
            }
        }

        return result;
    }

    public boolean equals(Object other) {
        if (other == null || !(other instanceof KeySequence)) {
            return false;
        }

        KeySequence seq = (KeySequence) other;

        if (fieldValues.length != seq.fieldValues.length) {
            return false;
        }

        for (int j = 0; j < fieldValues.length; ++j) {
            Value f1 = fieldValues[j];
            Value f2 = seq.fieldValues[j];

            // A null slot matches only a null slot in the same position.
            if ((f1 == null && f2 != null) ||
                (f1 != null && !f1.equals(f2))) {
                return false;
            }
        }

        return true;
    }
}
