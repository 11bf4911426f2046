package com.obdelio.xmledit.gadget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JLabel;

/**
 * A Gadget wrapping a {@link java.awt.Component Component}.
 * <p>
 * When the wrapped component is a {@link WrappedComponent},
 * it is told which ComponentWrapper wraps it.
 */
public class ComponentWrapper extends Gadget
{
    /**
     * Bits of stretch. A value of 0 means the wrapper is laid out at its preferred size.
     */
    protected static final int STRETCH_X_MASK = 0x01;
    protected static final int STRETCH_Y_MASK = 0x02;

    protected Component component;
    protected byte stretch;

    /**
     * Creates a ComponentWrapper wrapping the specified {@link Component}.
     * <code>component</code> may be <code>null</code> in which case, a dummy
     * component is automatically created and wrapped instead.
     */
    public ComponentWrapper(Component c) {
        initialize(c);
        relayout();
    }

    /**
     * For subclasses, which must call initialize; until then component is null.
     */
    protected ComponentWrapper() {
    }

    /**
     * Warning, this method does not do an implicit call to {@link
     * #relayout}.
     */
    protected void initialize(Component c) {
        if (c == null) {
            JLabel fake = new JLabel("(null component)");
            fake.setForeground(Color.red);
            c = fake;
        }

        component = c;
        // Clears both stretch flags, so calling initialize again makes the wrapper
        // non-stretchable.
        stretch   = 0x00;

        // In case of WrappedComponent.
        if (c instanceof WrappedComponent) {
            ((WrappedComponent) c).setComponentWrapper(this);
        }
    }

    /**
     * Returns the component wrapped by this componentWrapper.
     */
    public Component getComponent() {
        return component;
    }

    /**
     * Tells if this ComponentWrapper is horizontally stretchable.
     * More precisely, if its preferred width is less than the
     * <code>maxWidth</code> passed to {@link #layout(int,int, boolean)},
     * then this ComponentWrapper will be stretched so as to occupy the
     * available horizontal space.
     *
     * @see #isXStretchable
     */
    public void setXStretchable(boolean stretchable) {
        if (stretchable) {
            stretch |= STRETCH_X_MASK;
        } else {
            stretch &= ~STRETCH_X_MASK;
        }
    }

    /**
     * @see #setXStretchable(boolean)
     */
    public boolean isXStretchable() {
        return (stretch & STRETCH_X_MASK) != 0;
    }

    /**
     * Tells if this ComponentWrapper is vertically stretchable.
     * More precisely, if its preferred height is less than the
     * <code>maxHeight</code> passed to {@link #layout(int,int, boolean)},
     * then this ComponentWrapper will be stretched so as to occupy the
     * available vertical space.
     *
     * @see #isYStretchable
     */
    public void setYStretchable(boolean stretchable) {
        if (stretchable) {
            stretch |= STRETCH_Y_MASK;
        } else {
            stretch &= ~STRETCH_Y_MASK;
        }
    }

    /**
     * @see #setYStretchable(boolean)
     */
    public boolean isYStretchable() {
        return (stretch & STRETCH_Y_MASK) != 0;
    }

    // ---
    // Layout
    // ---

    /**
     * Uses the inherited relayout when this ComponentWrapper is stretchable.
     * Otherwise it simply lays out this ComponentWrapper at its preferred
     * size.
     */
    public void relayout(boolean doValidate) {
        if (stretch != 0) {
            super.relayout(doValidate);
        } else {
            layout(-1, -1, doValidate);
        }
    }

    public void layout(int maxWidth, int maxHeight, boolean refresh) {
        int margin_width  = getRightMargin()  + getLeftMargin();
        int margin_height = getTopMargin()    + getBottomMargin();

        Dimension d = component.getPreferredSize();

        // A size of -1 or 0 means no limit. A stretch only grows the preferred size. If the
        // margins eat the space, for example maxWidth 10 with margins 12, the minimum is clamped
        // to 1.
        if (isXStretchable() && maxWidth > 0) {
            int max = maxWidth - margin_width;
            if (max <= 0) {
                max = 1;
            }
            if (d.width < max) {
                d.width = max;
            }
        }

        if (isYStretchable() && maxHeight > 0) {
            int max = maxHeight - margin_height;
            if (max <= 0) {
                max = 1;
            }
            if (d.height < max) {
                d.height = max;
            }
        }

        // The component gets its size without the margins; width and height of the wrapper include
        // them.
        component.setSize(d.width, d.height);
        component.validate();

        width  = d.width  + margin_width;
        height = d.height + margin_height;
    }

    /**
     * Margins are 0 here; subclasses override these four getters to inset the component.
     */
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

    // ---
    // Painting
    // ---

    public void paint(Graphics g) {
        paintBackground(g);
        // The component is positioned after the background is painted.
        updateComponentLocation();
    }

    /**
     * Does nothing.
     *
     * @see #paint
     */
    protected void paintBackground(Graphics g) {
        // Does nothing.
    }

    public final void updateComponentLocation() {
        // Current location of the component; the new one is the top-left
        // corner inside the margins of this wrapper.
        Point p = component.getLocation();
        int ax = p.x;
        int ay = p.y;
        p.x = getLeftMargin();
        p.y = getTopMargin();

        // Now in panel coordinates.
        gadgetToPanel(p);

        // Skips setLocation when the component is already in place.
        if (p.y != ay || p.x != ax) {
            // Only move the component when its location has changed.
            component.setLocation(p.x, p.y);
        }
    }
}
