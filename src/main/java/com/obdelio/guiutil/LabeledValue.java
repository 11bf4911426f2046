package com.obdelio.guiutil;

import java.util.Comparator;

/**
 * A value paired with the label which represents it in the user
 * interface. Lists and combo boxes display the label (see
 * {@link #toString}); the code reads the value of the selected item.
 */
public class LabeledValue {
    /**
     * The label shown to the user.
     */
    public final String label;

    /**
     * The value represented by the label. May be <code>null</code>.
     */
    public final Object value;

    /**
     * Orders labeled values by their labels.
     */
    public static final Comparator<LabeledValue> compareByLabel =
        new Comparator<LabeledValue>() {
            public int compare(LabeledValue lv1, LabeledValue lv2) {
                // Throws NullPointerException if either label is null. Labels are ordered by
                // String.compareTo, which compares character codes without regard to the locale.
                return lv1.label.compareTo(lv2.label);
            }
        };

    public LabeledValue(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Returns the value, which must be a Number, as an int.
     */
    public int intValue() {
        // Throws ClassCastException if the value is not a Number and NullPointerException if it is
        // null. A fraction is truncated: a Double 2.9 gives 2.
        return ((Number) value).intValue();
    }

    /**
     * Returns the label, which is what lists and combo boxes display.
     */
    public String toString() {
        return label;
    }

    /**
     * Returns the index of the first item of <code>items</code> whose value
     * equals <code>value</code> (both may be <code>null</code>); -1 if there
     * is none.
     */
    public static int indexOfValue(LabeledValue[] items, Object value) {
        for (int i = 0; i < items.length; ++i) {
            Object v = items[i].value;
            // A null value matches only a null value; otherwise the item's value decides through
            // its equals.
            if (v == null ? value == null : v.equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
