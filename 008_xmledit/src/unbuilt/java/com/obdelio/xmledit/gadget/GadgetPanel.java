/*
 * Swing panel that hosts a RootGadget tree: it sizes itself from the root plus its border insets,
 * paints and prints the root inside those insets, and feeds its AWT events to the root's
 * EventDispatcher. Containers call gadgetAdded and gadgetRemoved so the panel adds or removes the
 * real components behind ComponentWrapper and ComponentImage gadgets, and paintChildren moves them
 * onto their gadgets before Swing draws them. Application events go to the innermost gadget under
 * their point that accepts them, and popup menus built from MenuSpec trees run gadget commands.
 */
package com.obdelio.xmledit.gadget;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.CellRendererPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GadgetPanel
    extends JPanel
    implements GadgetHost
{
    protected RootGadget root;
    protected EventDispatcher eventDispatcher;

    /**
     * Set from setEnabled; while false no event reaches the gadget tree, though Swing still
     * processes it.
     */
    private boolean dispatchEvents = true;

    // Components and ComponentImage

    private ComponentWrapper[] componentWrappers = new ComponentWrapper[0];
    /**
     * At most one ComponentImage is active at a time, paired with the live component added to the
     * panel for it.
     */
    private ComponentImage activeComponentImage = null;
    private Component activeComponent = null;
    /**
     * Created on first need and removed once the root has no children; holds ComponentImage
     * templates and paints passive components.
     */
    public CellRendererPane cellRendererPane = null;

    // Menu

    private JPopupMenu popupMenu = null;
    private boolean popupMenuPopped = false;
    /**
     * Tracked by the listener in getPopupMenu.
     */
    private boolean popupMenuHidden = true;

    // Temporary object

    private Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Scratch objects, overwritten by each call that uses them.
     */
    private Rectangle rect = new Rectangle();
    private Point point = new Point();

    public GadgetPanel()
    {
	// No layout manager, so wrapped components are placed only by their gadgets; the panel is
	// double buffered.
	super(null, true);

	setBackground(Color.lightGray);

	root = createRootGadget();
	eventDispatcher = root.getEventDispatcher();

	// Enabling these masks makes processEvent receive the events even with no listeners
	// registered.
	enableEvents(AWTEvent.FOCUS_EVENT_MASK |
		     AWTEvent.KEY_EVENT_MASK |
		     AWTEvent.MOUSE_EVENT_MASK |
		     AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    protected RootGadget createRootGadget()
    {
	return new RootGadget(this);
    }

    public RootGadget getRoot()
    {
	return root;
    }

    public Gadget findGadgetAt(int x, int y)
    {
	// The shared point is overwritten, so it holds the hit gadget's local coordinates only until
	// the next call.
	point.x = x;
	point.y = y;
	return findGadgetAt(point);
    }

    public Gadget findGadgetAt(Point p)
    {
	// Removing the border offset turns panel coordinates into root coordinates; the root then
	// makes p local to the hit gadget.
	Insets insets = getInsets();
	p.x -= insets.left;
	p.y -= insets.top;

	return root.findGadgetAt(p);
    }

    // Application event dispatching related methods.

    /**
     * @return true if event has been dispatched, otherwise false.
     */
    public boolean handleAppEvent(AppEvent event)
    {
	Gadget handler = findAppEventHandler(event);
	if (handler == null) {
	    return false;
	} else {
	    handler.handleAppEvent(event);
	    return true;
	}
    }

    public Gadget findAppEventHandler(AppEvent event)
    {
	Gadget created = null;

	// An event without a point can only go to the root.
	if (!event.hasPoint()) {
	    if (root.isAppEventHandler(event)) {
		created = root;
	    }
	} else {
	    int x = event.getX();
	    int y = event.getY();
	    Insets insets = this.getInsets();

	    if ( (x >= insets.left) && (x < getWidth()-insets.right) &&
		 (y >= insets.top)  && (y < getHeight()-insets.bottom) ) {
		created = findAppEventHandlerAt(event);
	    } else {
		// Event may be dispatched to the root gadget if it does
		// not map to any child.

		int px;

		// Clamp to the nearest interior pixel, e.g. with width 200 and insets of 5 on each side, x
		// = -10 becomes 5 and x = 250 becomes 194, i.e. root x 0 and 189.
		if (x < insets.left) {
		    px = insets.left;
		} else if (x >= getWidth() - insets.right) {
		    px = getWidth() - insets.right - 1;
		} else {
		    px = x;
		}

		int py;

		if (y < insets.top) {
		    py = insets.top;
		} else if (y >= getHeight() - insets.bottom) {
		    py = getHeight() - insets.bottom - 1;
		} else {
		    py = y;
		}

		// Faked point, clamped to the area inside the insets.
		event.setPoint(px - insets.left, py - insets.top);

		// Then try with a corrected point.
		if (root.isAppEventHandler(event)) {
		    created = root;
		} else {
		    // Restore original non faked point.
		    event.setPoint(x, y);
		}
	    }
	}

	return created;
    }

    private Gadget findAppEventHandlerAt(AppEvent event)
    {
	int origX = event.getX();
	int origY = event.getY();
	point.x = origX;
	point.y = origY;

	// findGadgetAt subtracts the insets and every ancestor origin, leaving point local to target.
	Gadget target = findGadgetAt(point);
	if (target != null) {
	    event.setPoint(point.x, point.y);

	    while (target != null) {
		if (target.isAppEventHandler(event)) {
		    return target;
		}
		// Adding the target's origin moves the point into its parent's coordinates before the
		// parent is asked.
		event.translatePoint(target.x, target.y);
		target = target.parent;
	    }
	}

	// Restore the original point of the event.
	event.setPoint(origX, origY);

	return null;
    }

    public void setEnabled(boolean enabled)
    {
	super.setEnabled(enabled);

	// If the Swing component has been disabled,
	// the gadget tree must be disabled as well.

	dispatchEvents = enabled;
    }

    public Insets getInsets() {
	// Fills and returns the shared insets object, so a caller's reference changes on the next
	// call.
	return super.getInsets(insets);
    }

    public Dimension getMinimumSize()
    {
	// Minimum, maximum and preferred sizes are equal and follow the root size.
	return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
	return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
	Dimension size = new Dimension();
	root.getSize(size);

	Insets insets = getInsets();
	// E.g. a 300x200 root inside 2-pixel insets gives 304x204.
	size.width += insets.left + insets.right;
	size.height += insets.top + insets.bottom;
	return size;
    }

    protected void paintComponent(Graphics g)
    {
	// Paints the background first so that gadgets are drawn over it.
	super.paintComponent(g);

	Insets insets = getInsets();
	// Root coordinates start inside the border; the translation is undone because g is used
	// further for the border and children.
	g.translate(insets.left, insets.top);

	root.paint(g);

	g.translate(-insets.left, -insets.top);
    }

    protected void printComponent(Graphics g)
    {
	// Unlike painting, printing draws no background first.
	Insets insets = getInsets();
	g.translate(insets.left, insets.top);

	root.print(g);

	g.translate(-insets.left, -insets.top);
    }

    protected void paintChildren(Graphics g)
    {
	Rectangle clip = g.getClipBounds();

	// Fixup components before proceeding.
	{
	    int n = componentWrappers.length;
	    for (int i = 0; i < n; ++i) {
		ComponentWrapper wrapper = componentWrappers[i];

		// rect receives the component's current bounds in panel coordinates.
		wrapper.getComponent().getBounds(rect);

		// Only components that meet the clip, or all with no clip, are moved onto their gadgets
		// before super.paintChildren draws them.
		if ((clip == null) ||
		    ((rect.x < clip.x + clip.width) &&
		     (rect.y < clip.y + clip.height) &&
		     (rect.x + rect.width > clip.x) &&
		     (rect.y + rect.height > clip.y))) {
		    wrapper.updateComponentLocation();
		}
	    }

	    if (activeComponent != null) {
		activeComponent.getBounds(rect);

		if ((clip == null) ||
		    ((rect.x < clip.x + clip.width) &&
		     (rect.y < clip.y + clip.height) &&
		     (rect.x + rect.width > clip.x) &&
		     (rect.y + rect.height > clip.y))) {
		    activeComponentImage.updateActiveComponentLocation(activeComponent);
		}
	    }
	}

	super.paintChildren(g);
    }

    protected void processEvent(AWTEvent event)
    {
	if (dispatchEvents) {
	    // While the popup is visible, mouse and key events are kept from the gadget tree; focus
	    // and other non-input events still go through.
	    if (popupMenuHidden || !(event instanceof InputEvent)) {
		eventDispatcher.dispatchEvent(event);
	    }
	}

	// Set by showPopupMenu, so once after a popup was shown, Swing's own listeners don't get the
	// event and the flag is cleared.
	if (popupMenuPopped) {
	    popupMenuPopped = false;
	} else {
	    super.processEvent(event);
	}
    }

    public void gadgetAdded(Gadget child)
    {
	// Recursivity is needed because the root gadget can contain
	// containers.
	if (child instanceof ComponentImage) {
	    CellRendererPane pane = getCellRendererPane();

	    // (pane is already a child)
	    Component component = ((ComponentImage)child).getRenderer().getTemplate();

	    // A template shared by several images is added to the pane only once.
	    if (component.getParent() != pane) {
		pane.add(component);
	    }
	} else if (child instanceof ComponentWrapper) {
	    addComponentWrapper((ComponentWrapper)child);
	} else if (child instanceof GadgetContainer) {
	    // Containers are scanned so components nested anywhere below are registered.
	    Gadget[] children = ((GadgetContainer)child).getChildren();
	    for (int i = 0; i < children.length; ++i) {
		gadgetAdded(children[i]);
	    }
	}
    }

    private CellRendererPane getCellRendererPane()
    {
	if (cellRendererPane == null) {
	    cellRendererPane = new CellRendererPane();
	    add(cellRendererPane);
	}

	return cellRendererPane;
    }

    private void addComponentWrapper(ComponentWrapper wrapper)
    {
	ComponentWrapper[] newWrappers =
	    new ComponentWrapper[componentWrappers.length+1];
	if (componentWrappers.length > 0) {
	    System.arraycopy(componentWrappers, 0, newWrappers, 0,
			     componentWrappers.length);
	}
	newWrappers[componentWrappers.length] = wrapper;
	componentWrappers = newWrappers;

	add(wrapper.getComponent());
    }

    public void gadgetRemoved(Gadget child)
    {
	doGadgetRemoved(child);

	// When the root empties, the renderer pane goes too; the next ComponentImage re-creates it.
	if (root.getChildCount() == 0) {
	    resetActiveComponentHelpers();
	}
    }

    private void resetActiveComponentHelpers()
    {
	if (cellRendererPane != null) {
	    remove(cellRendererPane);
	    cellRendererPane = null;
	}
    }

    private void doGadgetRemoved(Gadget child)
    {
	// Only the active image owns a live component; other ComponentImage gadgets leave their
	// template in the renderer pane.
	if (child == activeComponentImage) {
	    Component component = activeComponent;

	    activeComponentImage = null;
	    activeComponent = null;

	    remove(component);
	} else if (child instanceof ComponentWrapper) {
	    removeComponentWrapper((ComponentWrapper)child);
	} else if (child instanceof GadgetContainer) {
	    Gadget[] children = ((GadgetContainer)child).getChildren();
	    for (int i = 0; i < children.length; ++i) {
		doGadgetRemoved(children[i]);
	    }
	}
    }

    private void removeComponentWrapper(ComponentWrapper wrapper)
    {
	int k = 0;
	for (; k < componentWrappers.length; ++k) {
	    if (componentWrappers[k] == wrapper) {
		break;
	    }
	}
	// An unregistered wrapper changes nothing.
	if (k == componentWrappers.length) {
	    // Not found!
	    return;
	}

	ComponentWrapper[] components =
	    new ComponentWrapper[componentWrappers.length-1];
	if (k > 0) {
	    System.arraycopy(componentWrappers, 0, components, 0, k);
	}
	// Elements after k each move down one slot, as in GadgetContainer.removeChild.
	int count = componentWrappers.length - (k + 1);
	if (count > 0) {
	    System.arraycopy(componentWrappers, k+1, components, k, count);
	}
	componentWrappers = components;

	remove(wrapper.getComponent());
    }

    public ComponentWrapper[] getComponentWrappers()
    {
	return componentWrappers;
    }

    public void getVisibleRectangle(Rectangle visible)
    {
	// Fills visible with the part of this panel not hidden by ancestors, in panel coordinates.
	computeVisibleRect(visible);
    }

    public void makeRectangleVisible(int x, int y, int width, int height)
    {
	rect.x = x;
	rect.y = y;
	rect.width = width;
	rect.height = height;
	// Asks enclosing Swing components, such as a scroll pane viewport, to scroll so the rectangle
	// shows.
	scrollRectToVisible(rect);
    }

    // Menu

    public void showMenu(MenuSpec menu, int x, int y, Gadget accessor)
    {
	JPopupMenu popup = getPopupMenu();

	// Outer
	if (menu.label != null) {
	    popup.setLabel(menu.label);
	}

	// State for actionPerformed invocations
	final Gadget gadget = accessor;
	final Point point = new Point(x, y);
	// Commands get the click point in the accessor gadget's coordinates, while the popup itself is
	// placed in panel coordinates.
	accessor.panelToGadget(point);

	// Items

	addMenuItems(popup, null, menu, gadget, point);

	// Show

	showPopupMenu(x, y);
    }

    private static void addMenuItems(JPopupMenu popup, JMenu menu, 
				     MenuSpec menu2, final Gadget gadget, 
				     final Point point)
    {
	// Exactly one of popup and menu is non-null: the top level fills the popup, and nested
	// MenuSpecs fill a JMenu through recursion.
	MenuItemSpec[] items = menu2.items;

	for (int i = 0; i < items.length; ++i) {
	    final MenuItemSpec item = items[i];

	    if (item instanceof MenuSpec) {
		menu2 = (MenuSpec)item;

		JMenu menu3 = new JMenu(item.label);

		if (popup == null) {
		    menu.add(menu3);
		} else {
		    popup.add(menu3);
		}

		addMenuItems(null, menu3, menu2, gadget, point);
	    } else if (item.label == null) {
		// Items without a label become separators.
		if (popup == null) {
		    menu.addSeparator();
		} else {
		    popup.addSeparator();
		}
	    } else {
		String text = menuItemLabel(item);

		JMenuItem menuItem = null;
		if (popup == null) {
		    menuItem = menu.add(text);
		} else {
		    menuItem = popup.add(text);
		}

		// An item whose command cannot be prepared is disabled.
		// The command is prepared again before being executed.

		Command command = (item.command != null) ?
		    item.command : gadget;
		// The command falls back to the gadget itself, and its prepare result sets the enabled
		// state when the menu is built.
		boolean enabled = command.
		    prepareCommand(gadget, item.parameter, point.x, point.y);
		menuItem.setEnabled(enabled);

		if (enabled) {
		    menuItem.addActionListener(new ActionListener()
		    {
			public void actionPerformed(ActionEvent e)
			{
			    Command command = (item.command != null) ?
				item.command : gadget;

			    // Prepared again at click time, so a change since the menu opened can still block
			    // execution.
			    boolean enabled = command.
				prepareCommand(gadget, item.parameter,
					       point.x, point.y);
			    if (enabled) {
				command.
				    executeCommand(gadget, item.parameter,
						   point.x, point.y);
			    }
			}
		    });
		}
	    }
	}
    }

    private static final String menuItemLabel(MenuItemSpec item)
    {
	// E.g. label Copy with shortcut Ctrl+C yields "Copy [Ctrl+C]".
	if (item.shortcut == null) {
	    return item.label;
	} else {
	    StringBuffer buf = new StringBuffer();
	    buf.append(item.label);
	    buf.append(" [");
	    buf.append(item.shortcut);
	    buf.append(']');
	    return buf.toString();
	}
    }

    protected JPopupMenu getPopupMenu()
    {
	if (popupMenu == null) {
	    popupMenu = new JPopupMenu();

	    // Input events are ignored while the menu is visible
	    // (see processEvent).

	    popupMenu.addPopupMenuListener(new PopupMenuListener()
	    {
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		    // processEvent reads this flag before forwarding input events.
		    popupMenuHidden = false;
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
		    popupMenuHidden = true;
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
		}
	    });
	} else {
	    // Later calls empty the same popup, so no items from the previous menu remain.
	    popupMenu.removeAll();

	    // Reset state left by the previous use:
	    popupMenu.setLabel(null);
	    popupMenu.putClientProperty("maxTextWidth", null);
	}

	return popupMenu;
    }

    protected void showPopupMenu(int x, int y)
    {
	// Keep the menu within the screen bounds.

	Point screen = getLocationOnScreen();
	// Working in screen coordinates lets the menu be pushed back inside the screen; this needs the
	// panel to be showing and getPopupMenu to have run.
	x += screen.x;
	y += screen.y;

	Dimension size = popupMenu.getPreferredSize();

	Dimension screen2 = getToolkit().getScreenSize();

	// E.g. a 200-wide menu at screen x 900 on a 1024-wide screen moves to 824; a menu wider than
	// the screen is pinned at 0.
	if (x + size.width > screen2.width) {
	    x = screen2.width - size.width;
	}
	if (x < 0) {
	    x = 0;
	}

	if (y + size.height > screen2.height) {
	    y = screen2.height - size.height;
	}
	if (y < 0) {
	    y = 0;
	}

	// Back to panel coordinates, as JPopupMenu.show expects.
	x -= screen.x;
	y -= screen.y;

	popupMenu.show(this, x, y);
	popupMenuPopped = true;
    }

    // Active component.

    public void setActiveComponentImage(ComponentImage image,
					Component component)
    {
	// The previous active component leaves the panel before the new one is added.
	if (activeComponentImage != null) {
	    // Free previous active component.
	    Component component2 = activeComponent;
	    activeComponentImage = null;
	    activeComponent = null;

	    remove(component2);
	}

	// A null image just clears the active component; component is then ignored.
	if (image != null) {
	    add(component);

	    activeComponent = component;
	    activeComponentImage = image;
	}
    }

    public ComponentImage getActiveComponentImage()
    {
	return activeComponentImage;
    }

    public Component getActiveComponent()
    {
	return activeComponent;
    }

    /**
     * Renders the specified <I>passive</I> component in the specified
     * graphics context <i>g</i>.
     *
     * @param g Graphics context.
     * @param component Component to be rendered.
     * @param dx Translation component along X-axis.
     * @param dy Translation component along Y-axis.
     */
    public void renderPassiveComponent(Graphics g, Component component,
				       int dx, int dy)
    {
	CellRendererPane pane = getCellRendererPane();

	// Paints the component at (dx, dy) with its current size through the renderer pane; false
	// skips validating it first.
	pane.paintComponent(g, component, this, dx, dy,
			    component.getWidth(), component.getHeight(),
			    false);
    }
}
