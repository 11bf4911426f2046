/*
 * Checks the column layout of RibbonFrame: items stack in columns limited by a per-ribbon count of
 * small items and by the frame's maximum height, and an explicit break starts a new column.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

public class RibbonFrameTest {
    private static JComponent item(RibbonFrame frame, int height) {
        JPanel item = new JPanel();
        item.setPreferredSize(new Dimension(20, height));
        frame.add(item);
        return item;
    }

    @Test
    public void itemsFillColumnsUpToTheLimits() {
        Ribbon ribbon = new Ribbon();
        // The two-item limit is set as a client property of the enclosing ribbon, not of the
        // frame.
        ribbon.putClientProperty("RibbonFrame.maxSmallButtonsPerColumn", 2);
        RibbonFrame frame = new RibbonFrame();
        frame.setBorder(null);
        frame.setHgap(1);
        frame.setVgap(1);
        frame.setMaxHeight(40);
        ribbon.add(frame);

        JComponent a = item(frame, 10);
        JComponent b = item(frame, 10);
        JComponent c = item(frame, 10); // third item: new column
        JComponent d = item(frame, 35); // too tall for the column of c
        frame.addColumnBreak();
        JComponent e = item(frame, 10);

        frame.setSize(frame.getPreferredSize());
        frame.doLayout();

        assertEquals(0, a.getX());
        assertEquals(11, b.getY());
        // Each column is 20 wide plus hgap 1, so columns start at x = 0, 21, 42 and 63.
        assertEquals(21, c.getX());
        assertEquals(0, c.getY());
        assertEquals(42, d.getX());
        assertEquals(63, e.getX());
        // Width is 63 + 20 = 83; height is the maximum height of 40.
        assertEquals(new Dimension(83, 40), frame.getPreferredSize());
    }
}
