/*
 * Checks alternating row backgrounds: odd rows of lists and tables get a color derived from the
 * component background, darker for a light background and lighter for a dark one, while selected
 * cells and even rows keep their own colors.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.Test;

public class ZebraRendererTest {
    /**
     * Index 2 of the HSB array is brightness, which is used to compare the lightness of two
     * colors.
     */
    private static float brightness(Color c) {
        return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[2];
    }

    @Test
    public void oddRowsGetTheAlternateOfTheListBackground() {
        JList<String> list = new JList<String>(new String[] {"a", "b", "c"});
        list.setBackground(new Color(0xF0, 0xF0, 0xE0));
        list.setSelectionBackground(Color.BLUE);
        ZebraRenderer renderer = new ZebraRenderer();

        // The light list background must yield an alternate of lower brightness.
        Color alternate = ZebraRenderer.getAlternateBackground(list.getBackground());
        assertTrue(brightness(alternate) < brightness(list.getBackground()));

        assertEquals(list.getBackground(),
            renderer.getListCellRendererComponent(list, "a", 0, false, false).getBackground());
        assertEquals(alternate,
            renderer.getListCellRendererComponent(list, "b", 1, false, false).getBackground());
        // A selected row keeps the selection background.
        assertEquals(Color.BLUE,
            renderer.getListCellRendererComponent(list, "b", 1, true, false).getBackground());
    }

    @Test
    public void darkBackgroundsGetALighterAlternate() {
        Color dark = new Color(0x20, 0x20, 0x30);
        assertTrue(brightness(ZebraRenderer.getAlternateBackground(dark)) > brightness(dark));
    }

    @Test
    public void tableRowsAlternateToo() {
        JTable table = new JTable(4, 2);
        table.setBackground(Color.WHITE);
        ZebraCellRenderer renderer = new ZebraCellRenderer();

        Color alternate = ZebraRenderer.getAlternateBackground(Color.WHITE);
        // Row 1 is odd and gets the alternate; row 2 is even and must show the plain table
        // background again.
        assertEquals(alternate, renderer.getTableCellRendererComponent(
            table, "x", false, false, 1, 0).getBackground());
        // The background of an odd row does not stick to the next even one.
        assertEquals(Color.WHITE, renderer.getTableCellRendererComponent(
            table, "x", false, false, 2, 0).getBackground());
    }
}
