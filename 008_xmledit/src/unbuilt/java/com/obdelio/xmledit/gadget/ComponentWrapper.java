package com.obdelio.xmledit.gadget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Class which may be used to handle any {@code Component} as if it were a 
 * normal {@code Gadget}.
 **/
public class ComponentWrapper extends Gadget 
{
    /**
     * The wrapped AWT component. It is sized by layout() and positioned by
     * updateComponentLocation(); the gadget itself draws no part of it.
     */
    protected Component component;

    /**
     * Wraps <b>component</b> in a {@code ComponentWrapper}.
     **/
    public ComponentWrapper(Component component) {
        initialize(component);
        // Must come after initialize(), because layout() reads the component. Stretch is still 0
        // here, so the initial size is the component's preferred size.
        relayout();
    }

    /**
     * Only for use by subclasses which must call {@link #initialize}.
     **/
    protected ComponentWrapper() {
    }

    /**
     * Converts any component into a gadget.
     * Only for use by subclasses of ComponentWrapper.
     **/
    protected void initialize(Component component) {
        this.component = component;
        // Clears both stretch flags, so calling initialize() again also resets stretching.
        stretch = 0;

        if (component instanceof WrappedComponent) {
            ((WrappedComponent) component).setComponentWrapper(this);
        }
    }

    /**
     * Returns the wrapped component.
     **/
    public Component getComponent() {
        return component;
    }

    /**
     * When a wrapped component is stretchable then its dimension is forced
     * to take all the space available in the panel.
     **/

    protected static final int STRETCH_X_MASK = 0x01;
    protected static final int STRETCH_Y_MASK = 0x02;

    /**
     * Bit set of STRETCH_X_MASK and STRETCH_Y_MASK. Zero means the size is always the preferred
     * size plus margins.
     */
    protected byte stretch;

    /**
     * @see #isXStretchable
     **/
    public void setXStretchable(boolean stretchable) {
        if (stretchable) {
            // Setting X on a wrapper already stretched in Y: 0x02 | 0x01 = 0x03. The & 0xFF keeps
            // the result within the byte range before the cast.
            stretch = (byte) ((stretch | STRETCH_X_MASK) & 0xFF); 
        } else {
            stretch = (byte) (stretch & ~STRETCH_X_MASK & 0xFF); 
        }
    }

    /**
     * When a wrapped component is stretchable then its dimension is forced
     * to take all the width available in the panel.
     **/
    public boolean isXStretchable() {
        return (stretch & STRETCH_X_MASK) != 0;
    }

    /**
     * @see #isYStretchable
     **/
    public void setYStretchable(boolean stretchable) {
        if (stretchable) {
            stretch = (byte) ((stretch | STRETCH_Y_MASK) & 0xFF); 
        } else {
            stretch = (byte) (stretch & ~STRETCH_Y_MASK & 0xFF); 
        }
    }

    /**
     * When a wrapped component is stretchable then its dimension is forced
     * to take all the height available in the panel.
     **/
    public boolean isYStretchable() {
        return (stretch & STRETCH_Y_MASK) != 0;
    }

    public void relayout(boolean force) {
        // Only stretchable wrappers need the parent's size constraints. With no parent,
        // super.relayout does nothing, so the size stays as it was.
        if (stretch != 0) {
            super.relayout(force); // calls parent.getSizeConstraints
        } else {
            // Passing -1 disables stretching, so this path never consults the parent.
            layout(-1, -1, force);
        }
    }

    /**
     * The computed size is always the preferred size of the wrapped
     * component (plus margins) if this component is non-stretchable.
     * Otherwise, a stretchable dimension is enlarged to fill-up the
     * (<B>maxWidth, maxHeight</B>) limits.
     *
     * <P>
     * <B>maxWidth</B> and/or <B>maxHeight</B> may be less than or equal to 0,
     * in which case the corresponding dimension is not stretched.
     **/
    public void layout(int maxWidth, int maxHeight, boolean force) {
        int horizontalMargins = getRightMargin() + getLeftMargin();
        int verticalMargins = getTopMargin() + getBottomMargin();

        Dimension preferredSize = component.getPreferredSize();

        if (isXStretchable() && maxWidth > 0) {
            int newDeclaredWidth = maxWidth - horizontalMargins;
            if (newDeclaredWidth <= 0) {
                // margins take all the space: keep at least one pixel
                newDeclaredWidth = 1;
            }

            // Stretching only enlarges and never shrinks below the preferred size. With maxWidth
            // 200, margins 10 and preferred width 150, the width becomes 190. With preferred width
            // 250, it stays 250, which exceeds maxWidth.
            if (preferredSize.width < newDeclaredWidth) {
                preferredSize.width = newDeclaredWidth;
            }
        }

        if (isYStretchable() && maxHeight > 0) {
            int newDeclaredHeight = maxHeight - verticalMargins;
            if (newDeclaredHeight <= 0) {
                // margins take all the space: keep at least one pixel
                newDeclaredHeight = 1;
            }

            if (preferredSize.height < newDeclaredHeight) {
                preferredSize.height = newDeclaredHeight;
            }
        }

        component.setSize(preferredSize.width, preferredSize.height);
        // Revalidates after resizing so the component lays out its own content at the new size.
        component.validate();

        // The gadget's box is the component plus its margins.
        width = preferredSize.width + horizontalMargins;
        height = preferredSize.height + verticalMargins;
    }

    protected int getTopMargin() {
        return 0;
    }

    protected int getRightMargin() {
        return 0;
    }

    protected int getBottomMargin() {
        return 0;
    }

    protected int getLeftMargin() {
        return 0;
    }

    /**
     * Paints the background, then moves the wrapped component to its
     * location in the panel.
     **/
    public void paint(Graphics g) {
        paintBackground(g);
        // Repositioning on every paint keeps the component aligned when this gadget or one of its
        // ancestors has moved since the last paint.
        updateComponentLocation();
    }

    protected void paintBackground(Graphics g) {
        // None.
    }

    public final void updateComponentLocation() {
        Point p = component.getLocation();
        int oldx = p.x;
        int oldy = p.y;
        // The component's top-left corner sits inside the left and top margins. For an orphan
        // gadget, gadgetToPanel leaves this point relative to the topmost ancestor.
        p.x = getLeftMargin();
        p.y = getTopMargin();
        gadgetToPanel(p);

        if (p.y != oldy || p.x != oldx) {
            component.setLocation(p.x, p.y);
        }
    }
}
