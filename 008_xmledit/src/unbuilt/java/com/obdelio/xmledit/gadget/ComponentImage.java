/*
 * Backs a gadget with an AWT component that exists in two modes, one at a time per host. When
 * passive, the gadget paints the renderer's template through the GadgetHost. When active, it owns
 * a live component that the renderer creates and the host registers, placed at the gadget's left
 * and top margins. A mouse press activates the gadget after committing and passivating any other
 * active one; later mouse events are re-targeted to the live component. autoCommit commits on a
 * permanent focus loss and also passivates when focus leaves for another window. Sizing follows
 * the component's preferred size plus margins, stretched toward the parent's constraints when the
 * stretch bits allow.
 */
package com.obdelio.xmledit.gadget;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public abstract class ComponentImage extends Gadget
{
    /**
     * Bit flags stored in stretch. When either bit is set, sizing consults the parent's size
     * constraints.
     */
    protected static final int STRETCH_X_MASK = 0x01;
    protected static final int STRETCH_Y_MASK = 0x02;

    protected ComponentImageRenderer renderer;

    // STRETCH_X_MASK and/or STRETCH_Y_MASK
    protected byte stretch;

    /**
     * relayout reads renderer, so initialize must run before it.
     */
    protected ComponentImage(ComponentImageRenderer renderer)
    {
        initialize(renderer);
        relayout();
    }

    /**
     * Leaves renderer null. A subclass using this constructor must call initialize before any
     * layout, paint or activation.
     */
    protected ComponentImage()
    {}

    /**
     * Also clears both stretch bits.
     */
    protected void initialize(ComponentImageRenderer renderer)
    {
        this.renderer = renderer;
        this.stretch = 0x00;
    }

    public ComponentImageRenderer getRenderer()
    {
        return renderer;
    }

    /**
     * Changes only the flag. No relayout is triggered here.
     */
    public void setXStretchable(boolean stretchable)
    {
        if (stretchable) {
            stretch = (byte)((0xFF & (stretch | STRETCH_X_MASK)));
        } else {
            stretch = (byte)(0xFF & ((stretch & ~STRETCH_X_MASK)));
        }
    }

    public boolean isXStretchable()
    {
        return (stretch & STRETCH_X_MASK) != 0x00;
    }

    public void setYStretchable(boolean stretchable)
    {
 	if (stretchable) {
            stretch = (byte)(0xFF & (stretch | STRETCH_Y_MASK));
        } else {
            stretch = (byte)(0xFF & (stretch & ~STRETCH_Y_MASK));
        }
   }

    public boolean isYStretchable()
    {
        return (stretch & STRETCH_Y_MASK) != 0x00;
    }

    //////////////////////////////////////////////////////////////////////
    // Active/Passive API
    //////////////////////////////////////////////////////////////////////

    // Basically 'GadgetHost.getActiveComponentImage() == this'
    public boolean isActive()
    {
        GadgetHost panel = (GadgetHost)getPanel();
        return panel != null && panel.getActiveComponentImage() == this;
    }

    // If 'active == this ' do nothing.
    // Else
    //     If 'active' is non-null first deactivate 'active'.
    //     Activate 'this': get a Component from '.renderer',
    //                      register it with the panel and
    //                      position the Component according to ComponentImage
    //                      margins.
    public void activate()
    {
        // Returns early with no host or when already active. Otherwise the previous active image
        // is passivated first, because the host holds only one active pair.
        GadgetHost panel = (GadgetHost)getPanel();
        if (panel == null || panel.getActiveComponentImage() == this)  {
            return;
        }

        ComponentImage active = panel.getActiveComponentImage();
        if (active != null) {
            active.passivate();
        }

        // Each activation asks the renderer for a new component, sized like the template would be.
        Component component = getComponent(true);

        // Registered with the host before it is positioned, since positioning converts gadget
        // coordinates to panel coordinates.
        panel.setActiveComponentImage(this, component);
        updateActiveComponentLocation(component);
        refresh();
    }

    // Returns a new Component (create) or the renderer's template, laid out
    // within the parent's size constraints when stretchable.
    private Component getComponent(boolean create)
    {
        // -1 tells layoutComponent there is no limit on that axis.
        int maxWidth = -1;
        int maxHeight = -1;

        // The parent is asked for constraints only when some stretch bit is set.
        if (stretch != 0) {
            Dimension dim = new Dimension();
            parent.getSizeConstraints(this, dim);
            maxWidth = dim.width;
            maxHeight = dim.height;
        }

        Component component = create ? renderer.createComponent(this) : 
                                       renderer.getTemplate(this);
        layoutComponent(component, maxWidth, maxHeight);

        return component;
    }

    // If ('this != getPanel().getActiveComponentImage()') do nothing.
    // Else deactivate 'this'.
    public void passivate()
    {
        // Clears the host's active image and component together, then repaints.
        GadgetHost panel = (GadgetHost)getPanel();
        if (panel == null || panel.getActiveComponentImage() != this) {
            return;
        }

        panel.setActiveComponentImage(null, null);
        refresh();
    }

    // Return the renderer's template Component, laid out like
    // (what will be) the active Component.
    public Component getTemplate()
    {
        return getComponent(false);
    }

    // Commit the state of the active Component.
    public boolean commit(boolean userInitiated)
    {
        // Not active means there is nothing to commit, which counts as success. Otherwise the
        // renderer decides.
        GadgetHost panel = (GadgetHost)getPanel();
        if (panel != null && panel.getActiveComponentImage() == this) {
            return renderer.commit(this, panel.getActiveComponent(), userInitiated);
        } else {
            return true;
        }
    }

    // Commits the active Component when it permanently loses the focus.
    public void autoCommit(FocusEvent focusEvent)
    {
        // Reacts only to permanent FOCUS_LOST; temporary losses and other ids are ignored.
        switch (focusEvent.getID()) {
        case FocusEvent.FOCUS_LOST:
            if (focusEvent.isTemporary()) {
                return;
            }
            break;
        default:
            return;
        }

        GadgetHost panel = (GadgetHost)getPanel();
        if (panel == null || panel.getActiveComponentImage() != this) {
            return;
        }

        Component active = panel.getActiveComponent();
        
        Component lostFocusComp = (Component)focusEvent.getSource();

        // Walks up the parent chain from the component that lost focus, to test whether it is the
        // active component or inside it.
        Component test = lostFocusComp;
        while (test != null && test != active) {
            test = test.getParent();
        }

        if (test == null) {
            // Focus not lost by the active Component or one of its
            // descendants. Ignore it.
            return;
        }

        // May be null. The loop below then does nothing and no commit happens.
        Component receivingFocusComp = focusEvent.getOppositeComponent();

        // Stops when reaching the active Component: focus is still in our
        // ComponentImage.
        test = receivingFocusComp;
        // The walk goes up from the component gaining focus. Reaching the active component means
        // focus stayed inside and nothing happens. Reaching the panel commits but stays active.
        // Reaching a window or a top-level applet commits and passivates.
        while (test != null && test != active) {
            if (test == panel) {
                commit(true);
                break;
            }

            // Focus moved to another window.
            if (test instanceof Window ||
                (test instanceof Applet && test.getParent() == null)) {
                commit(false);
                passivate();
                break;
            }

            test = test.getParent();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Gadget
    //////////////////////////////////////////////////////////////////////

    public void relayout(boolean recursive)
    {
        // Without stretching, the size depends only on the component's preferred size, so it is
        // laid out directly with no limits.
        if (stretch != 0) {
            super.relayout(recursive);
        } else {
            layout(-1, -1, recursive);
        }
    }

    // Sizes this gadget after the active Component (or the renderer's
    // template when 'this' is passive), margins added.
    public void layout(int maxWidth, int maxHeight, boolean recursive)
    {
        // Sizes from the live component when active, or from the renderer's template otherwise.
        Component activeComponent = null;

        GadgetHost panel = (GadgetHost)getPanel();
        if (panel != null && panel.getActiveComponentImage() == this) {
            // Make things a little optimal...
            activeComponent = panel.getActiveComponent();
        } else {
            activeComponent = renderer.getTemplate(this);
        }

        layoutComponent(activeComponent, maxWidth, maxHeight);

        // For example, a 120x20 component with left and right margins of 4 gives a width of 128.
        this.width = activeComponent.getWidth() + getRightMargin() + getLeftMargin();
        this.height = activeComponent.getHeight() + getTopMargin() + getBottomMargin();
    }

    /**
     * Margins default to 0. Subclasses override them, and updateActiveComponentLocation must run
     * after a change.
     */
    protected int getTopMargin()
    {
        return 0;
    }

    protected int getRightMargin()
    {
        return 0;
    }

    protected int getBottomMargin()
    {
        return 0;
    }

    protected int getLeftMargin()
    {
        return 0;
    }

    /**
     * Grows the preferred size, never shrinks it. With maxWidth 200, margins 4+4 and a preferred
     * width of 120, the width becomes 192; a preferred width of 250 stays 250. A result of 0 or
     * less is raised to 1.
     */
    private void layoutComponent(Component component, int maxWidth, int maxHeight)
    {
        Dimension dim = component.getPreferredSize();

        if (isXStretchable() && maxWidth > 0) {
            int width = maxWidth - (getRightMargin() + getLeftMargin());
            if (width <= 0) {
                width = 1;
            }

            if (dim.width < width) {
                dim.width = width;
            }
        }
        if (isYStretchable() && maxHeight > 0) {
            int height = maxHeight - (getTopMargin() + getBottomMargin());
            if (height <= 0) {
                height = 1;
            }

            if (dim.height < height) {
                dim.height = height;
            }
        }

        component.setSize(dim.width, dim.height);
        component.validate();
    }

    /**
     * Draws nothing without a host. The background is painted first in both modes.
     */
    public void paint(Graphics g)        
    {
        GadgetHost panel = (GadgetHost)getPanel();
        if (panel == null)  {
            return;
        }

        paintBackground(g);

        // When active, the gadget only repositions the live component instead of rendering the
        // template.
        if (panel.getActiveComponentImage() == this) {
            // Make things a little optimal...
            updateActiveComponentLocation(panel.getActiveComponent());
        } else {
            panel.renderPassiveComponent(g, getComponent(false), 
                                         getLeftMargin(), getTopMargin());
        }
    }

    protected void paintBackground(Graphics g)
    {
    }

    // Moves the Component only if its location has changed.
    // !!! If margins change you must call this method...
    public final void updateActiveComponentLocation(Component component)
    {
        // Converts the top-left margin corner from gadget to panel coordinates and moves the
        // component only when that point differs from its current location.
        Point p = component.getLocation();
        int x = p.x;
        int y = p.y;

        p.x = getLeftMargin();
	p.y = getTopMargin();
	gadgetToPanel(p);

        if (p.y != y || p.x != x) {
	    component.setLocation(p.x, p.y);
	}
    }

    /**
     * The bounds are inclusive. With width 100 and a right margin of 4, x = 96 is accepted and x =
     * 97 is not.
     */
    public boolean grabsMouseButton(MouseEvent mouseEvent)
    {
        int x = mouseEvent.getX();
        int y = mouseEvent.getY();

        return x >= getLeftMargin() &&
               x <= width - getRightMargin() &&
               y >= getTopMargin() &&
               y <= height - getBottomMargin();
    }

    // Activates this ComponentImage on mouse press and forwards mouse events
    // to the active Component. After a single-click release, a MOUSE_CLICKED
    // event is also dispatched through the event dispatcher.
    public void handleMouseEvent(MouseEvent mouseEvent)
    {
        GadgetHost panel = (GadgetHost)getPanel();
        if (panel == null) {
            return;
        }
        
        ComponentImage activeComponentImage = panel.getActiveComponentImage();
        
        int id = mouseEvent.getID();

        if (id == mouseEvent.MOUSE_PRESSED && 
            activeComponentImage != this) {
            // User has clicked on a passive ComponentImage. If there is 
            // another active ComponentImage, commit and deactivate it; if
            // the commit fails, ignore the event.
            if (activeComponentImage != null) {
                // If committing the other image fails, the press is dropped and that image stays
                // active.
                if (!activeComponentImage.commit(true)) {
                    return;
                }

                activeComponentImage.passivate();
            }

            activate();
            // Read again so the check below sees the result of activate.
            activeComponentImage = panel.getActiveComponentImage();
        }
        
        if (activeComponentImage == this) {
            // Deliver the event natively.

            Component acomp = panel.getActiveComponent();

            Point p = new Point();
            // Converts to the active component's coordinates by removing the margins.
            p.x = mouseEvent.getX() - getLeftMargin();
            p.y = mouseEvent.getY() - getTopMargin();

            Component target = null;
            
            if (acomp instanceof Container) {
                // Finds the deepest component at the point. A point outside every child drops the
                // event.
                target = ((Container)acomp).findComponentAt(p);
                if (target == null) {
                    return;
                }
                
                if (target != acomp) {
                    p = SwingUtilities.convertPoint(acomp, p, target);
                }
            } else {
                if (acomp.contains(p.x, p.y)) {
                    target = acomp;
                } else {
                    return;
                }
            }

            // The forwarded event keeps the original id, time, modifiers, click count and popup
            // flag, with coordinates local to the target.
            MouseEvent nativeEvent = new MouseEvent(target, mouseEvent.getID(), 
                                               mouseEvent.getWhen(), 
                                               mouseEvent.getModifiers(), 
                                               p.x, p.y, 
                                               mouseEvent.getClickCount(),
                                               mouseEvent.isPopupTrigger());

            target.dispatchEvent(nativeEvent);

            // After a single-click release, a MOUSE_CLICKED in panel coordinates is sent through
            // the event dispatcher, if one exists, with the original event's source.
            if (id == mouseEvent.MOUSE_RELEASED && 
                mouseEvent.getClickCount() == 1) {
                p.x = mouseEvent.getX();
                p.y = mouseEvent.getY();
                gadgetToPanel(p);

                MouseEvent eventMouseClicked = 
                    new MouseEvent((Component)mouseEvent.getSource(), 
                                   MouseEvent.MOUSE_CLICKED, 
                                   mouseEvent.getWhen(), 
                                   mouseEvent.getModifiers(), 
                                   p.x, p.y, 1, false);

                EventDispatcher eventDispatcher = getEventDispatcher();
                if (eventDispatcher != null) {
                    eventDispatcher.dispatchEvent(eventMouseClicked);
                }
            }
        }
    }
}
