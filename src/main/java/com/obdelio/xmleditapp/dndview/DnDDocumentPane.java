/*
 * Makes a styled document pane that takes part in drag and drop, and scrolls itself when a drag
 * nears its edges. The constructor attaches a DnDSupport, which becomes the pane's transfer
 * handler and mouse listener. createRootGadget supplies a DnDDocumentView as the pane's root
 * gadget. The Autoscroll methods work as a pair: getAutoscrollInsets marks a 16-pixel band inside
 * the visible area, and autoscroll moves the enclosing JScrollPane's bars by one unit toward
 * whichever edges the drag location lies within that band.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class DnDDocumentPane extends StyledDocumentPane
                             implements Autoscroll
{
    public DnDDocumentPane()
    {
        // The DnDSupport constructor calls setTransferHandler and addMouseListener on this pane,
        // so the pane keeps it reachable and it needs no field here.
        new DnDSupport(this);
    }

    protected RootGadget createRootGadget()
    {
        return new DnDDocumentView(this);
    }

    // Autoscroll

    private final static int AUTOSCROLL_MARGIN = 16;

    /**
     * Insets are measured from the component's full bounds, so each side adds the hidden part to
     * the margin; with the visible rect at y=100, height 300 and a pane 1000 high, top is 116 and
     * bottom is 1000-100-300+16=616, leaving the autoscroll band at y 100..116 and 384..400.
     */
    public Insets getAutoscrollInsets()
    {
        Rectangle r = getVisibleRect();
        Dimension size = getSize();

        Insets insets = new Insets(
            r.y + AUTOSCROLL_MARGIN,
            r.x + AUTOSCROLL_MARGIN,
            size.height - r.y - r.height + AUTOSCROLL_MARGIN,
            size.width - r.x - r.width + AUTOSCROLL_MARGIN);

        return insets;
    }

    /**
     * Does nothing unless the pane sits inside a JScrollPane; each axis moves by at most one unit
     * increment per call, so scrolling continues only as long as autoscroll keeps being called
     * with the location in the band.
     */
    public void autoscroll(Point location)
    {
        JScrollPane scrollpane = (JScrollPane)
            SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
        if (scrollpane == null) {
            return;
        }

        JScrollBar horizontalBar = scrollpane.getHorizontalScrollBar();
        JScrollBar verticalBar = scrollpane.getVerticalScrollBar();

        Rectangle r = getVisibleRect();

        if (location.x <= r.x + AUTOSCROLL_MARGIN) {
            // need to scroll left
            horizontalBar.setValue(horizontalBar.getValue() -
                                   horizontalBar.getUnitIncrement(-1));
        }

        if (location.y <= r.y + AUTOSCROLL_MARGIN) {
            // need to scroll up
            verticalBar.setValue(verticalBar.getValue() -
                                 verticalBar.getUnitIncrement(-1));
        }

        if (location.x >= r.x + r.width - AUTOSCROLL_MARGIN) {
            // need to scroll right
            horizontalBar.setValue(horizontalBar.getValue() +
                                   horizontalBar.getUnitIncrement(1));
        }

        if (location.y >= r.y + r.height - AUTOSCROLL_MARGIN) {
            // need to scroll down
            verticalBar.setValue(verticalBar.getValue() +
                                 verticalBar.getUnitIncrement(1));
        }
    }

    static {
        // Runs once when the class loads, passing this package's name to
        // StyledViewFactory.addFactoryPackageName before any pane is built.
        StyledViewFactory.addFactoryPackageName("com.obdelio.xmleditapp.dndview");
    }
}
