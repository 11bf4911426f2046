package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.Test;

import com.obdelio.guiutil.MultiSplitPane.Constraints;
import com.obdelio.guiutil.MultiSplitPane.Position;

/**
 * Tests MultiSplitPane, which holds one component per Position: side components take a fraction of
 * the pane, each set apart by a separator SEP pixels wide, and CENTER gets what is left. Every
 * layout runs on a 1000 by 600 pane. The tests cover the layout arithmetic, sides too large for
 * the free space, collapsing, the checks made on add and remove, and dragging and clicking
 * separators, simulated by dispatching MouseEvents through press and pressAt.
 */
public class MultiSplitPaneTest {
    /**
     * The separator width scales with the display, so expected bounds are computed from this
     * value.
     */
    private static final int SEP = AWTUtil.px(6);

    private static JPanel add(MultiSplitPane pane, Position position, double size) {
        JPanel comp = new JPanel();
        pane.add(comp, new Constraints(position, size));
        return comp;
    }

    /**
     * setSize followed by doLayout lays the pane out without showing a window.
     */
    private static MultiSplitPane layout(MultiSplitPane pane) {
        pane.setSize(1000, 600);
        pane.doLayout();
        return pane;
    }

    @Test
    public void sidesTakeTheirFractionAndCenterTheRest() {
        MultiSplitPane pane = new MultiSplitPane();
        JPanel center = add(pane, Position.CENTER, 1);
        JPanel left = add(pane, Position.LEFT, 0.25);
        JPanel right = add(pane, Position.RIGHT, 0.1);
        JPanel top = add(pane, Position.TOP, 0.5);
        layout(pane);

        // Top spans the whole width; left and right share the band below it.
        assertEquals(new Rectangle(0, 0, 1000, 300), top.getBounds());
        // Top takes 0.5 of 600, which is 300, and the band starts after its separator.
        int bandY = 300 + SEP;
        // Left gets 0.25 of 1000, which is 250, and right gets 0.1, which is 100, ending at the
        // right edge, x 900.
        assertEquals(new Rectangle(0, bandY, 250, 600 - bandY), left.getBounds());
        assertEquals(new Rectangle(900, bandY, 100, 600 - bandY), right.getBounds());
        // Center spans from left's separator end, 250 + SEP, to right's separator start, 900 -
        // SEP.
        assertEquals(new Rectangle(250 + SEP, bandY, 900 - SEP - 250 - SEP, 600 - bandY),
                     center.getBounds());
    }

    @Test
    public void sideSizeIsBoundedByTheFreeSpace() {
        MultiSplitPane pane = new MultiSplitPane();
        JPanel center = add(pane, Position.CENTER, 1);
        JPanel left = add(pane, Position.LEFT, 0.8);
        JPanel right = add(pane, Position.RIGHT, 0.8);
        layout(pane);

        // Left gets its full 800, right's 0.8 is cut to what remains after two separators, and
        // center ends with width 0.
        assertEquals(800, left.getWidth());
        assertEquals(1000 - 800 - 2 * SEP, right.getWidth());
        assertEquals(0, center.getWidth());
    }

    @Test
    public void collapsedOnlyCountsInACollapsiblePane() {
        MultiSplitPane pane = new MultiSplitPane();
        add(pane, Position.CENTER, 1);
        JPanel left = add(pane, Position.LEFT, 0.25);
        // The flag is set on the pane's own constraints and has no effect until the pane is
        // collapsible.
        pane.getConstraints(left).collapsed = true;
        layout(pane);
        assertEquals(250, left.getWidth());

        pane.setCollapsible(true);
        layout(pane);
        assertEquals(0, left.getWidth());
    }

    @Test
    public void oneComponentPerPositionAndConstraintsRequired() {
        MultiSplitPane pane = new MultiSplitPane();
        JPanel left = add(pane, Position.LEFT, 0.25);

        try {
            // A second LEFT component is rejected.
            add(pane, Position.LEFT, 0.5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A plain string constraint is rejected as well.
            pane.add(new JPanel(), "left");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Neither failed add left a component behind.
        assertEquals(1, pane.getComponentCount());

        // Removing a component frees its position.
        pane.remove(left);
        assertNull(pane.getConstraints(left));
        JPanel other = add(pane, Position.LEFT, 0.5);
        assertEquals(0.5, pane.getConstraints(other).size, 0);
    }

    @Test
    public void draggingASeparatorChangesTheSizeWithinBounds() {
        MultiSplitPane pane = new MultiSplitPane();
        add(pane, Position.CENTER, 1);
        JPanel right = add(pane, Position.RIGHT, 0.25);
        layout(pane);

        // The separator of the right component starts at 750 - SEP; grab it 2 pixels in.
        int x = 750 - SEP + 2;
        press(pane, MouseEvent.MOUSE_PRESSED, x);
        // Dragging 250 pixels left widens the right side to 500 of 1000 pixels, a size of 0.5.
        press(pane, MouseEvent.MOUSE_DRAGGED, x - 250);
        press(pane, MouseEvent.MOUSE_RELEASED, x - 250);
        assertEquals(0.5, pane.getConstraints(right).size, 1e-9);
        layout(pane);
        assertEquals(500, right.getWidth());

        // Dragged past the edge: the smallest size is kept.
        press(pane, MouseEvent.MOUSE_PRESSED, 500 - SEP + 2);
        press(pane, MouseEvent.MOUSE_DRAGGED, 5000);
        // The lower bound is 0.01 of the pane.
        assertEquals(0.01, pane.getConstraints(right).size, 1e-9);
    }

    @Test
    public void clickingTheHandleTogglesCollapse() {
        MultiSplitPane pane = new MultiSplitPane();
        pane.setCollapsible(true);
        pane.setSeparatorHandle(true);
        add(pane, Position.CENTER, 1);
        JPanel left = add(pane, Position.LEFT, 0.25);
        layout(pane);

        // The middle of the left separator, which starts at x 250; press uses y 300, so this lands
        // on the handle.
        int x = 250 + SEP / 2;
        press(pane, MouseEvent.MOUSE_PRESSED, x);
        press(pane, MouseEvent.MOUSE_RELEASED, x);
        assertTrue(pane.getConstraints(left).collapsed);
        layout(pane);
        assertEquals(0, left.getWidth());

        // Away from the handle, a click does nothing.
        x = SEP / 2;
        pressAt(pane, MouseEvent.MOUSE_PRESSED, x, 10);
        pressAt(pane, MouseEvent.MOUSE_RELEASED, x, 10);
        assertTrue(pane.getConstraints(left).collapsed);
    }

    /**
     * y 300 is half of the pane's 600-pixel height.
     */
    private static void press(Component c, int id, int x) {
        pressAt(c, id, x, 300);
    }

    /**
     * Sends a single-click, left-button event straight to the component, bypassing any real
     * window.
     */
    private static void pressAt(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
                                       MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                                       MouseEvent.BUTTON1));
    }
}
