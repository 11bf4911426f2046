/*
 * Checks moveItems on a list model: the selected indices are taken out and reinserted as one block
 * in their old order, and the returned array gives their new positions.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.swing.DefaultListModel;

import org.junit.Test;

public class ReorderJListTest {
    private static DefaultListModel<String> model(String... items) {
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String item : items) {
            model.addElement(item);
        }
        return model;
    }

    private static String contents(DefaultListModel<String> model) {
        return Arrays.toString(model.toArray());
    }

    @Test
    public void movedItemsKeepTheirOrderAndLandBeforeTheDropIndex() {
        // Down, to the end: the drop index counts the items before their removal.
        DefaultListModel<String> m = model("a", "b", "c", "d");
        // Removing a and c from [a, b, c, d] leaves [b, d]; two removed items lay before drop
        // index 4, so 4 - 2 = 2 and the block lands at 2 and 3.
        assertArrayEquals(new int[] {2, 3}, ReorderJList.moveItems(m, new int[] {0, 2}, 4));
        assertEquals("[b, d, a, c]", contents(m));

        // Up.
        m = model("a", "b", "c", "d");
        assertArrayEquals(new int[] {1}, ReorderJList.moveItems(m, new int[] {3}, 1));
        assertEquals("[a, d, b, c]", contents(m));

        // Dropped within the dragged block: nothing changes.
        m = model("a", "b", "c", "d");
        // Drop index 2 falls inside the block 1..2, so the items return to 1 and 2.
        assertArrayEquals(new int[] {1, 2}, ReorderJList.moveItems(m, new int[] {1, 2}, 2));
        assertEquals("[a, b, c, d]", contents(m));
    }
}
