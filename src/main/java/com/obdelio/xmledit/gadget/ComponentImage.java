/*
 * Shows an AWT component as part of a gadget tree, in one of two modes. While passive, the
 * renderer's shared template is sized and the host paints it as a picture. When activated, the
 * renderer creates a live component, and the host keeps it as its single active component, placed
 * over the gadget in panel coordinates. Mouse events, focus loss and commit all check that this
 * image is the host's active one before acting. The gadget's size is always the component's size
 * plus the four margins.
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

/**
 * Gadget which displays a component created by a
 * {@link ComponentImageRenderer}.
 */
public abstract class ComponentImage extends Gadget
{
    // ComponentImage
    ///////////////////////////////////////////////////////////////////////
    
    static final protected int STRETCH_X_MASK = 0x01;
    static final protected int STRETCH_Y_MASK = 0x02;

    protected ComponentImageRenderer renderer;
    /**
     * Bit set of STRETCH_X_MASK and STRETCH_Y_MASK. Zero means the component keeps its preferred
     * size, and the parent's size constraints are never queried.
     */
    protected byte stretch;
    
    protected ComponentImage(ComponentImageRenderer renderer)
    {
	initialize(renderer);
	// The flags are zero after initialize, so this lays out at the preferred size without asking
	// the parent.
	relayout();
    }

    /**
     * Leaves renderer null, so a subclass must call initialize before layout, paint or activate,
     * which all use renderer.
     */
    protected ComponentImage()
    {
    }
    
    protected void initialize(ComponentImageRenderer renderer)
    {
	this.renderer = renderer;
	this.stretch = 0;
    }

    public ComponentImageRenderer getRenderer()
    {
	return renderer;
    }

    public void setXStretchable(boolean b)
    {
	// Only the low bits change. For example, stretch 0x01 with Y enabled becomes 0x03.
	if (b)
	    stretch = (byte) ((stretch | STRETCH_X_MASK) & 0xFF);
	else
	    stretch = (byte) (stretch & ~STRETCH_X_MASK & 0xFF);
    }

    public boolean isXStretchable()
    {
	return (stretch & STRETCH_X_MASK) != 0;
    }

    public void setYStretchable(boolean b)
    {
	if (b)
	    stretch = (byte) ((stretch | STRETCH_Y_MASK) & 0xFF);
	else
	    stretch = (byte) (stretch & ~STRETCH_Y_MASK & 0xFF);
    }

    public boolean isYStretchable()
    {
	return (stretch & STRETCH_Y_MASK) != 0;
    }
    
    public boolean isActive()
    {
	GadgetHost host = (GadgetHost) getPanel();
	return host != null && host.getActiveComponentImage() == this;
    }

    public void activate()
    {
	GadgetHost host = (GadgetHost) getPanel();
	if (host == null || host.getActiveComponentImage() == this)
	    return;

	ComponentImage oldCI = host.getActiveComponentImage();
	// The host holds one active image at a time, so the previous one is deactivated first. Nothing
	// is committed on this path.
	if (oldCI != null)
	    oldCI.passivate();

	// Don't use getTemplate() method: here we must create a new
	// component.
	Component comp = getComponent(true);
	host.setActiveComponentImage(this, comp);

	// The location is set after the host has registered the component. refresh then relayouts
	// using the live component and repaints.
	updateActiveComponentLocation(comp);
	refresh();
    }

    private Component getComponent(boolean createIfNew)
    {
	int w = -1, h = -1;
	// Sizes of -1 make layoutComponent keep the preferred size on both axes.
	if (stretch != 0)
	{
	    Dimension maxSize = new Dimension();
	    parent.getSizeConstraints(this, maxSize);
	    w = maxSize.width;
	    h = maxSize.height;
	}

	Component comp;
	if (createIfNew)
	    comp = renderer.createComponent(this);
	else
	    comp = renderer.getTemplate(this);

	layoutComponent(comp, w, h);
	return comp;
    }
    
    public void passivate()
    {
	GadgetHost host = (GadgetHost) getPanel();
	if (host == null || host.getActiveComponentImage() != this)
	    return;

	host.setActiveComponentImage(null, null);

	refresh();
    }

    public Component getTemplate()
    {
	return getComponent(false);
    }
 
    public boolean commit(boolean approve)
    {
	GadgetHost host = (GadgetHost) getPanel();
	if (host == null || host.getActiveComponentImage() != this)
	    return true;

	// Returns true when this image is not active, since there is nothing to commit.
	return renderer.commit(this, host.getActiveComponent(), approve);
    }

    public void autoCommit(FocusEvent fe)
    {
	// Temporary focus changes and focus gains are ignored.
	if (fe.getID() != FocusEvent.FOCUS_LOST || fe.isTemporary())
	    return;

	GadgetHost host = (GadgetHost) getPanel();
	if (host == null || host.getActiveComponentImage() != this)
	    return;

	// Is this event relevant for us?

	Component comp = host.getActiveComponent();

	boolean relevant = false;
	Component c = (Component) fe.getSource();
	// The event matters only if its source is the active component or one of its descendants.
	while (c != null)
	{
	    if (c == comp)
	    {
		relevant = true;
		break;
	    }
	    
	    c = c.getParent();
	}
	
	if (!relevant)
	    return;

	// Yes: we must react.

	c = fe.getOppositeComponent();
	// The receiving component's ancestors are walked upward. A descendant of comp keeps editing,
	// and the host commits but stays active. A window or a top-level applet discards the edit and
	// deactivates. A null opposite component does nothing.
	while (c != null)
	{
	    if (c == comp)
	    {
		// Focus was transferred to descendant.
		break;
	    }
	    else if (c == host)
	    {
		// Focus was transferred to host.
		commit(true);
		break;
	    }
	    else if (c instanceof Window ||
		     (c instanceof Applet && 
		      ((Applet) c).getParent() == null))
	    {
		// Focus went to a window or to a top-level applet:
		// discard the edit and deactivate.
		commit(false);
		passivate();
		break;
	    }

	    c = c.getParent();
	}	    
    }

    // Gadget
    ///////////////////////////////////////////////////////////////////////
    
    // Overridden so that we can save some cycles.
    public void relayout(boolean refresh)
    {
	// A fixed-size image ignores the parent constraints, so asking the parent for them is skipped.
	if (stretch != 0)
	{
	    super.relayout(refresh);
	}
	else
	{
	    layout(-1, -1, refresh);
	}
    }
    
    public void layout(int availableWidth, int availableHeight, boolean refresh)
    {
	GadgetHost host = (GadgetHost) getPanel();
	Component comp;
	// While active, the live component is measured, so the gadget's size follows the user's edits.
	if (host != null && host.getActiveComponentImage() == this)
	{
	    comp = host.getActiveComponent();
	}
	else
	{
	    comp = renderer.getTemplate(this);
	}

	layoutComponent(comp, availableWidth, availableHeight);
	    
	width = comp.getWidth() + getRightMargin() + getLeftMargin();
	height = comp.getHeight() + getTopMargin() + getBottomMargin();
    }

    /**
     * All four margins default to zero. They are used together by layout, paint, hit testing and
     * mouse translation, so an override affects all of them.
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

    private void layoutComponent(Component comp, int w, int h)
    {
	Dimension size = comp.getPreferredSize();

	// Stretching only grows the component. With w=100 and margins 5+5, the limit is 90: a
	// preferred width of 60 becomes 90, while 120 stays 120. A limit that drops to zero or below
	// is clamped to 1.
	if (isXStretchable() && w > 0)
	{
	    w -= getRightMargin() + getLeftMargin();
	    if (w <= 0)
		w = 1;

	    if (size.width < w)
		size.width = w;
	}

	if (isYStretchable() && h > 0)
	{
	    h -= getTopMargin() + getBottomMargin();
	    if (h <= 0)
		h = 1;

	    if (size.height < h)
		size.height = h;
	}

	comp.setSize(size.width, size.height);
	// Makes a container lay out its children at the new size.
	comp.validate();
    }

    public void paint(Graphics g)
    {
	GadgetHost host = (GadgetHost) getPanel();
	if (host == null)
	    return;

	// Background color or image.
	paintBackground(g);

	// The active component is a real child of the host, so it is only repositioned here. A passive
	// one is painted by the host at the margin offset.
	if (host.getActiveComponentImage() == this)
	{
	    updateActiveComponentLocation(host.getActiveComponent());
	}
	else
	{
	    host.renderPassiveComponent(g, getComponent(false),
					getLeftMargin(), getTopMargin());
	}
    }
    
    // Paint background color or image. Default implementation does nothing.
    protected void paintBackground(Graphics g)
    {
    }

    public final void updateActiveComponentLocation(Component comp)
    {
	Point loc = comp.getLocation();
	int oldX = loc.x;
	int oldY = loc.y;

	// The target is the gadget's inner corner after the margins, converted to panel coordinates.
	loc.x = getLeftMargin();
	loc.y = getTopMargin();
	gadgetToPanel(loc);

	// Move the component only if its location changed.
	if (loc.y != oldY || loc.x != oldX)
	    comp.setLocation(loc.x, loc.y);
    }
    
    public boolean grabsMouseButton(MouseEvent me)
    {
	int x = me.getX();
	int y = me.getY();

	// The bounds are inclusive, so the right and bottom edges also grab the mouse.
	return x >= getLeftMargin() && 
	    x <= (width - getRightMargin()) &&
	    y >= getTopMargin() && 
	    y <= (height - getBottomMargin());
    }

    public void handleMouseEvent(MouseEvent me)
    {
	GadgetHost host = (GadgetHost) getPanel();
	if (host == null)
	    return;

	ComponentImage activeComponentImage = host.getActiveComponentImage();

	// Pressed mouse.
	if (me.getID() == MouseEvent.MOUSE_PRESSED)
	{
	    if (activeComponentImage != this)
	    {
		if (activeComponentImage != null)
		{
		    // If the current image rejects its commit, it stays active and this press is dropped.
		    if (! activeComponentImage.commit(true))
			return;

		    activeComponentImage.passivate();
		}

		activate();
		// Read again, so the dispatch below runs only if activation took effect.
		activeComponentImage = host.getActiveComponentImage();
	    }
	}

	if (activeComponentImage == this)
	{
	    // Active component receives all mouse events.
	    
	    Component comp = host.getActiveComponent();
	    Point loc = new Point();
	    // Gadget coordinates become component coordinates. For example, x=12 with a left margin of
	    // 4 gives 8.
	    loc.x = me.getX() - getLeftMargin();
	    loc.y = me.getY() - getTopMargin();

	    if (comp instanceof Container)
	    {
		Container cont = (Container) comp;
		// Finds the deepest child under the point. Without a hit, non-click events still go to the
		// container, so drags and releases reach it.
		comp = cont.findComponentAt(loc);
		if (comp == null)
		{
		    if (me.getID() == MouseEvent.MOUSE_CLICKED)
			return;
		    comp = cont;
		}

		if (comp != cont)
		    loc = SwingUtilities.convertPoint(cont, loc, comp);
	    }
	    else
	    {
		// Clicks outside the component are ignored.
		if (me.getID() == MouseEvent.MOUSE_CLICKED &&
		    ! comp.contains(loc.x, loc.y))
		    return;
	    }

	    // Re-targets the event to the chosen component, in that component's own coordinates.
	    comp.dispatchEvent(new MouseEvent(comp,
					      me.getID(), 
					      me.getWhen(), 
					      me.getModifiers(), 
					      loc.x,
					      loc.y, 
					      me.getClickCount(), 
					      me.isPopupTrigger()));

	    // A single-click release also produces a synthetic MOUSE_CLICKED in panel coordinates,
	    // which is sent to the gadget event dispatcher.
	    if (me.getID() == MouseEvent.MOUSE_RELEASED && 
		me.getClickCount() == 1)
	    {
		// Forward a single click, in panel coordinates, to the
		// event dispatcher.
		
		loc.x = me.getX();
		loc.y = me.getY();
		gadgetToPanel(loc);

		MouseEvent e = 
		    new MouseEvent((Component) me.getSource(), 
				   MouseEvent.MOUSE_CLICKED, 
				   me.getWhen(), 
				   me.getModifiers(), 
				   loc.x, 
				   loc.y, 
				   1, 
				   false);

		EventDispatcher dispatcher = getEventDispatcher();
		if (dispatcher != null)
		    dispatcher.dispatchEvent(e);
	    }
	}
    }
}
