package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

/**
 * Abstract ContainerBox whose get{First,Last}BaseLine() return 
 * actual results when the ContainerBox may be considered as a text line
 * container.
 */
public abstract class TextLineContainerBox extends ContainerBox
    implements TextLines
{
    /**************************************************************
     * Constructors/destructors.
     **************************************************************/

    protected TextLineContainerBox()
    {
        super();
    }

    protected TextLineContainerBox(Style style)
    {
        super(style);
    }

    /**************************************************************
     * Members.
     **************************************************************/

    // Negative value whenever this ContainerBox 
    // is not a text line container.
    protected int firstBaseLine = -1;
    protected int lastBaseLine = -1;

    /**************************************************************
     * Base lines.
     **************************************************************/

    public int getFirstBaseLine()
    {
        return firstBaseLine; 
    }

    public int getLastBaseLine()
    {
        return lastBaseLine; 
    }

    /**************************************************************
     * Layout.
     **************************************************************/

    // Relayout, possibly repaint.
    public void refresh()
    {
        int oldWidth = width;
        int oldHeight = height;
        // Unlike TextLineBox, the old base lines are read from fields, which relayout overwrites.
        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;

        relayout(true);

        if (width != oldWidth
            || height != oldHeight
            || firstBaseLine != oldFirstBaseLine
            || lastBaseLine != oldLastBaseLine)
        {
            if (parent != null) {
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.NONE, -1);
            }
        } else {
            repaint(0, 0, width, height, /* recursive */ true);
        }                
    }
    
    public void layout(int availableWidth, int availableHeight, 
			  boolean recursive)
    {
	super.layout(availableWidth, availableHeight, recursive);

        // Convert from child to this ContainerBox's coordinates.

        if (firstBaseLine >= 0) {
            firstBaseLine += style.borderWidth + style.paddingTop;
        }

        if (lastBaseLine >= 0) {
            lastBaseLine += style.borderWidth + style.paddingTop;
        }
    }

    // Relayout this ContainerBox after a child changed, possibly repaint.
    public void paintRelayout(Gadget child, int oldChildWidth, int oldChildHeight,
                              GadgetContainer.Side side, int extent)
    {
        int oldWidth = width;
        int oldHeight = height;
        int oldFirstBaseLine = firstBaseLine;
        int oldLastBaseLine = lastBaseLine;

        relayout(false);

        if (width != oldWidth
            || height != oldHeight
            || firstBaseLine != oldFirstBaseLine
            || lastBaseLine != oldLastBaseLine)
        {
            if (parent != null) {
                // The side and extent received here are not forwarded. The parent always
                // gets NONE and -1.
                parent.paintRelayout(this, oldWidth, oldHeight,
                                     GadgetContainer.Side.NONE, -1);
            }
        } else {
            repaint(0, 0, width, height, /* recursive */ true);
        }
    }
}
