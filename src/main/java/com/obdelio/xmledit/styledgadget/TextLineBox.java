/*
 * Leaf box that exposes text base lines and can refresh itself after its content changes. refresh
 * records the size and both base lines, then relays out. If any of them changed, it asks the
 * parent to relay out around this box; otherwise it only repaints its own area.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.GadgetContainer;

/**
 * Abstract text line box which is itself a Box and does not contain
 * any Box.
 */
public abstract class TextLineBox extends Box implements TextLines
{
    /**************************************************************
     * Constructors/destructors.
     **************************************************************/

    protected TextLineBox()
    {
        super();
    }

    protected TextLineBox(Style style)
    {
        super(style);
    }

    /**************************************************************
     * Layout.
     **************************************************************/

    // Relayout, possibly repaint.
    public void refresh()
    {
        int oldWidth = width;
        int oldHeight = height;
        // Base lines are captured before the relayout, because a change in them alone also
        // triggers the parent relayout.
        int oldFirstBaseLine = getFirstBaseLine();
        int oldLastBaseLine = getLastBaseLine();

        relayout(true);

        if (width != oldWidth
            || height != oldHeight
            || getFirstBaseLine() != oldFirstBaseLine
            || getLastBaseLine() != oldLastBaseLine)
        {
            // Without a parent, a changed box is neither passed upward nor repainted here.
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.NONE, -1);
            }
        } else {
            repaint(0, 0, width, height, /* recursive */ true);
        }
    }
}
