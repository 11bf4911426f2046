package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Font;
import java.util.Arrays;

import org.junit.Test;

/**
 * Tests LabeledValue, a label paired with a value: indexOfValue finds the first value equal to the
 * one given, null included, or returns -1, and compareByLabel orders items by label alone.
 */
public class LabeledValueTest {
    @Test
    public void indexOfValueUsesEqualsAndAcceptsNull() {
        LabeledValue[] items = {
            new LabeledValue("Default", null),
            new LabeledValue("Plain", Font.PLAIN),
            new LabeledValue("Bold", Font.BOLD),
            new LabeledValue("Also bold", Font.BOLD),
            new LabeledValue("French", "fr"),
        };

        // Font.BOLD is boxed, and items 2 and 3 both hold it, so the first one wins.
        assertEquals(2, LabeledValue.indexOfValue(items, Font.BOLD)); // First match, boxed.
        // new String makes a distinct object, so the match proves equals is used rather than
        // identity.
        assertEquals(4, LabeledValue.indexOfValue(items, new String("fr")));
        assertEquals(0, LabeledValue.indexOfValue(items, null));
        assertEquals(-1, LabeledValue.indexOfValue(items, "de"));
        assertEquals(Font.BOLD, items[2].intValue());
        assertEquals("Bold", items[2].toString());
    }

    @Test
    public void compareByLabelSortsOnLabels() {
        LabeledValue[] items = {
            new LabeledValue("b", 1), new LabeledValue("c", 0), new LabeledValue("a", 2)
        };
        // Sorting by value (1, 0, 2) would give another order, so this shows that only labels
        // count.
        Arrays.sort(items, LabeledValue.compareByLabel);
        assertEquals("a", items[0].label);
        assertEquals("c", items[2].label);
    }
}
