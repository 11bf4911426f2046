/*
 * Hosts a tree of gadgets under one RootGadget inside a Swing panel, painting the root inside the
 * panel's insets and sending focus, key and mouse events to the root's EventDispatcher. Key and
 * mouse events are held back while the panel is disabled or its popup menu is showing. As gadgets
 * are added and removed, the panel keeps real Swing children in step: components of
 * ComponentWrapper gadgets, one active component standing in for a ComponentImage, and a lazily
 * created CellRendererPane that stamps passive component images. Popup menus are built from
 * MenuSpec trees, and each item asks a Command whether it may run. Scratch Point, Rectangle and
 * Insets objects are reused across calls, so results held in them are overwritten by the next
 * call.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.util.XMLText;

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
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A customized {@code JPanel} that behaves as the root agent displaying
 * all the gadgets inside an editor.
 */
public class GadgetPanel extends JPanel implements GadgetHost
{
    /**
     * Light gray background set by the constructor; callers may still change it with
     * setBackground.
     */
    public static final Color DEFAULT_BACKGROUND =
        new Color(0xC0, 0xC0, 0xC0);

    /**
     * Set once in the constructor through the overridable createRootGadget.
     */
    protected RootGadget root;
    /**
     * Fetched from the root once; all four processXxxEvent methods forward to this dispatcher.
     */
    protected EventDispatcher eventDispatcher;

    /**
     * Cleared by setEnabled(false); while false, no AWT event reaches the gadgets.
     */
    private boolean dispatchEvents;

    /**
     * Never null, starting empty. Adds and removes build a new array and replace the field, so an
     * array returned earlier by getComponentWrappers is not changed afterwards.
     */
    private ComponentWrapper[] componentWrappers;
    /**
     * Set and cleared together with activeComponent in setActiveComponentImage and
     * doGadgetRemoved; activeComponent is the real Swing child shown for this gadget.
     */
    private ComponentImage activeComponentImage;
    private java.awt.Component activeComponent;

    // The parent of the components painted as passive images.
    public CellRendererPane cellRendererPane;

    /**
     * Created on first use by getPopupMenu, then emptied and reused for every menu.
     */
    private JPopupMenu popupMenu;
    /**
     * False while the popup is visible; key and mouse events are then not dispatched to gadgets,
     * but focus events still are.
     */
    private boolean popupMenuHidden;

    /**
     * Shared scratch objects: getInsets, findGadgetAt(int, int), makeRectangleVisible and
     * paintChildren overwrite them on every call.
     */
    private Insets insets;
    private Rectangle rect;
    private Point point;

    /*
     * Creates a GadgetPanel.
     */
    public GadgetPanel()
    {
        // No layout manager, double buffered.
        super(null, true);

        this.dispatchEvents = true;

        this.componentWrappers = new ComponentWrapper[0];
        this.activeComponentImage = null;
        this.activeComponent = null;

        this.cellRendererPane = null;

        this.popupMenu = null;
        this.popupMenuHidden = true;

        this.insets = new Insets(0, 0, 0, 0);
        this.rect = new Rectangle();
        this.point = new Point();

        setBackground(DEFAULT_BACKGROUND);

        // Runs inside the superclass constructor chain, so an override executes before a
        // subclass's own field initializers have run.
        this.root = createRootGadget();  // virtual
        this.eventDispatcher = this.root.getEventDispatcher();

        enableInputMethods(true);
        // Enabling these masks makes AWT call the processXxxEvent overrides below even when no
        // listener is registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                     AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    // Accessors.
    // ------------------------------------------------------------------------

    /**
     * Creates its {@code RootGadget}. To be overriden by subclasses.
     */
    protected RootGadget createRootGadget()
    {
        return new RootGadget(this);
    }

    /**
     * Gets its {@code RootGadget}.
     */
    public RootGadget getRoot()
    {
        return this.root;
    }

    /**
     * Finds the most nested Gadget containing position x,y.
     * @see RootGadget#findGadgetAt
     */
    public Gadget findGadgetAt(int x, int y)
    {
        // Uses the shared point because findGadgetAt(Point) modifies its argument in place.
        this.point.x = x;
        this.point.y = y;
        return findGadgetAt(this.point);
    }

    /**
     * Finds the most nested Gadget containing position (point.x, point.y).
     * The point is first made relative to the inside of the insets.
     * @see RootGadget#findGadgetAt
     */
    public Gadget findGadgetAt(Point point)
    {
        // The point is changed in place; callers such as findAppEventHandlerAt and getToolTipText
        // then read it back as coordinates local to the gadget that was found.
        Insets insets = getInsets();
        point.x -= insets.left;
        point.y -= insets.top;
        return this.root.findGadgetAt(point);
    }

    /**
     * See GadgetHost#findAppEventHandler.
     */
    public Gadget findAppEventHandler(AppEvent appEvent)
    {
        Gadget gadget = null;

        // An event without a point can only go to the root; no hit test is made.
        if (! appEvent.hasPoint()) {
            // Only the root can handle an event without a point.
            if (this.root.isAppEventHandler(appEvent))
                gadget = this.root;
        } else {
            int x = appEvent.getX();
            int y = appEvent.getY();

            // Clip x,y to the visible rect.

            Insets clientInsets = getInsets();

            // Hit if the point lies in the insets or beyond the panel. Example: width 100 with
            // left and right insets of 5 makes x valid from 5 to 94.
            if (x < clientInsets.left ||
                x >= getWidth() - clientInsets.right ||
                y < clientInsets.top ||
                y >= getHeight() - clientInsets.bottom) {
                // Event is outside the visible rect.

                int clippedX = x;
                // Clamped into the client area; in the example, x = 120 becomes 94.
                if (x < clientInsets.left)
                    clippedX = clientInsets.left;
                else if (x >= getWidth() - clientInsets.right)
                    clippedX = getWidth() - clientInsets.right - 1;

                int clippedY = y;
                if (y < clientInsets.top)
                    clippedY = clientInsets.top;
                else if (y >= getHeight() - clientInsets.bottom)
                    clippedY = getHeight() - clientInsets.bottom - 1;

                // Stores the point relative to the inside of the insets, the frame the root uses;
                // in the example, 94 becomes 89. If the root declines, the original x and y are
                // put back so the caller's event is unchanged.
                appEvent.setPoint(clippedX - clientInsets.left,
                                  clippedY - clientInsets.top);

                // Only the root may handle an event outside the visible rect.
                if (this.root.isAppEventHandler(appEvent))
                    gadget = this.root;
                else
                    appEvent.setPoint(x, y);
            } else {
                // Don't look beyond the visible rect.
                gadget = findAppEventHandlerAt(appEvent);
            }
        }

        return gadget;
    }

    /**
     * Hit-tests the deepest gadget, then walks up the parent chain until one accepts the event. At
     * each step the point is converted to the parent's frame by adding the child's offset: (3, 4)
     * in a child at (10, 20) becomes (13, 24). If none accepts, the original panel coordinates are
     * restored.
     */
    private Gadget findAppEventHandlerAt(AppEvent appEvent)
    {
        int x0 = appEvent.getX();
        int y0 = appEvent.getY();

        this.point.x = x0;
        this.point.y = y0;

        Gadget gadget = findGadgetAt(this.point);

        if (gadget != null) {
            appEvent.setPoint(this.point.x, this.point.y);

            do {
                if (gadget.isAppEventHandler(appEvent))
                    return gadget;

                appEvent.translatePoint(gadget.x, gadget.y);
                gadget = gadget.parent;
            } while (gadget != null);
        }

        appEvent.setPoint(x0, y0);
        return null;
    }

    /**
     * Enables/disables tooltips.
     */
    public void setToolTipEnabled(boolean enable)
    {
        // A non-null text registers the panel with Swing's ToolTipManager. The empty string only
        // switches tooltips on; the shown text comes from getToolTipText(MouseEvent).
        setToolTipText(enable ? "" : null);
    }

    /**
     * Tells whether tooltips are enabled.
     */
    public boolean isToolTipEnabled()
    {
        return (getToolTipText() != null);
    }

    /**
     * See JPanel#getToolTipText.
     */
    public String getToolTipText(MouseEvent event)
    {
        // Mouse coordinates include the insets; findGadgetAt removes them and leaves the point
        // local to the gadget that asks for its tooltip.
        this.point.x = event.getX();
        this.point.y = event.getY();
        Gadget gadget = findGadgetAt(this.point);
        if (gadget != null)
            return gadget.getToolTip(this.point.x, this.point.y);
        else
            return null;
    }

    /**
     * Enables/disables this GadgetPanel and the dispatching of events to
     * its Gadgets.
     */
    public void setEnabled(boolean enabled)
    {
        // Re-enabling restores dispatching too, since dispatchEvents always follows the enabled
        // flag.
        super.setEnabled(enabled);

        // We do not want our Gadgets to receive events while this
        // GadgetPanel is not enabled.

        this.dispatchEvents = enabled;
    }

    /**
     * Returns the insets of this JPanel, always using the same object.
     */
    public Insets getInsets()
    {
        // Swing fills the given object, so every call returns the same Insets instance with fresh
        // values.
        return super.getInsets(this.insets); // reuse this.insets
    }

    /**
     * See JPanel.
     * ({@link #getPreferredSize} is what is asked to the layout manager.)
     */
    public Dimension getMinimumSize()
    {
        // Same as the preferred size.
        return getPreferredSize();
    }

    /**
     * See JPanel.
     * ({@link #getPreferredSize} is what is asked to the layout manager.)
     */
    public Dimension getMaximumSize()
    {
        // Same as the preferred size.
        return getPreferredSize();
    }

    /**
     * See JPanel.
     * The preferred size is the size of the {@code RootGadget} plus
     * the insets.
     */
    public Dimension getPreferredSize()
    {
        // Example: a 200×100 root with insets of 2 on every side gives 204×104.
        Dimension ret = new Dimension();
        this.root.getSize(ret);

        Insets insets = getInsets();
        ret.width += insets.left + insets.right;
        ret.height += insets.top + insets.bottom;

        return ret;
    }

    // Paintable Component implementation.
    // ------------------------------------------------------------------------

    /**
     * Own way of painting this JPanel, i.e., use the {@code root} Gadget.
     */
    protected void paintComponent(Graphics g)
    {
        // The superclass paints the background first. The translation lets the root paint at its
        // own origin, and undoing it keeps paintChildren and the border working in panel
        // coordinates.
        super.paintComponent(g);

        Insets insets = getInsets();
        g.translate(insets.left, insets.top);
        this.root.paint(g);
        g.translate(-insets.left, -insets.top);
    }

    /**
     * Own way of "printing" this JPanel, i.e., use the {@code root} Gadget.
     */
    protected void printComponent(Graphics g)
    {
        // Unlike paintComponent, no superclass painting happens here, so no background is printed.
        Insets insets = getInsets();
        g.translate(insets.left, insets.top);
        this.root.print(g);
        g.translate(-insets.left, -insets.top);
    }

    // Before painting the child components, updates the location of the
    // wrapped components and of the active component which intersect the
    // clip.

    protected void paintChildren(Graphics g)
    {
        // A null clip means the whole panel is being painted, so every component counts as
        // intersecting.
        Rectangle clip = g.getClipBounds();

        for (int i = 0, len = this.componentWrappers.length; i < len; ++i) {
            ComponentWrapper w = this.componentWrappers[i];
            w.getComponent().getBounds(this.rect);
            // Strict overlap test: touching edges do not count. A component at x 0 with width 10
            // and a clip starting at x 10 gives 0 + 10 > 10, false, so it is skipped.
            if (clip == null ||
                (this.rect.x < clip.x + clip.width &&
                 this.rect.y < clip.y + clip.height &&
                 this.rect.x + this.rect.width > clip.x &&
                 this.rect.y + this.rect.height > clip.y)) {
                // Moves the Swing component to its gadget's current place before
                // super.paintChildren paints it.
                w.updateComponentLocation();
            }
        }

        if (this.activeComponent != null) {
            this.activeComponent.getBounds(this.rect);

            if (clip == null ||
                (this.rect.x < clip.x + clip.width &&
                 this.rect.y < clip.y + clip.height &&
                 this.rect.x + this.rect.width > clip.x &&
                 this.rect.y + this.rect.height > clip.y)) {
                this.activeComponentImage.
                    updateActiveComponentLocation(this.activeComponent);
            }
        }

        super.paintChildren(g);
    }

    // dispatchEvents implementation.
    // ------------------------------------------------------------------------

    protected void processFocusEvent(FocusEvent event)
    {
        // Focus events bypass the popup check, and the super call still notifies any registered
        // listeners.
        if (this.dispatchEvents)
            this.eventDispatcher.dispatchEvent(event);

        super.processFocusEvent(event);
    }

    protected void processKeyEvent(KeyEvent event)
    {
        if (this.dispatchEvents && this.popupMenuHidden)
            this.eventDispatcher.dispatchEvent(event);

        super.processKeyEvent(event);
    }

    protected void processMouseEvent(MouseEvent event)
    {
        if (this.dispatchEvents && this.popupMenuHidden)
            this.eventDispatcher.dispatchEvent(event);

        super.processMouseEvent(event);
    }

    protected void processMouseMotionEvent(MouseEvent event)
    {
        if (this.dispatchEvents && this.popupMenuHidden)
            this.eventDispatcher.dispatchEvent(event);

        super.processMouseMotionEvent(event);
    }

    // GadgetHost implementation.
    // ------------------------------------------------------------------------

    /**
     * See GadgetHost.
     */
    public void gadgetAdded(Gadget gadget)
    {
        // The renderer's template component is parented to the shared CellRendererPane, and the
        // parent check keeps it from being added twice.
        if (gadget instanceof ComponentImage) {
            CellRendererPane cellRenderer = getCellRendererPane();
            java.awt.Component component =
                ((ComponentImage) gadget).getRenderer().getTemplate(
                    (ComponentImage) gadget);

            if (component.getParent() != cellRenderer)
                cellRenderer.add(component);
        } else if (gadget instanceof ComponentWrapper) {
            addComponentWrapper((ComponentWrapper) gadget);
        } else if (gadget instanceof GadgetContainer) {
            // Ok, we are a container. Broadcast is necessary.
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            // Recurses so wrappers and images nested at any depth get registered.
            for (int i = 0; i < children.length; ++i)
                gadgetAdded(children[i]);
        }
    }

    /**
     * Creates the pane on first need and adds it as a child of this panel.
     */
    private CellRendererPane getCellRendererPane()
    {
        if (this.cellRendererPane == null) {
            this.cellRendererPane = new CellRendererPane();
            add(this.cellRendererPane);
        }

        return this.cellRendererPane;
    }

    protected void addComponentWrapper(ComponentWrapper componentWrapper)
    {
        // Grows the array by one and appends; nothing checks whether the wrapper is already
        // present.
        ComponentWrapper[] tmp =
            new ComponentWrapper[1 + this.componentWrappers.length];
        if (this.componentWrappers.length > 0) {
            System.arraycopy(this.componentWrappers, 0, tmp,
                             0, this.componentWrappers.length);
        }
        tmp[this.componentWrappers.length] = componentWrapper;
        this.componentWrappers = tmp;

        // The wrapped component becomes a real child; paintChildren keeps its location in sync.
        add(componentWrapper.getComponent());
    }

    /**
     * See GadgetHost.
     */
    public void gadgetRemoved(Gadget gadget)
    {
        // When the root has no children left, the renderer pane is dropped; a later gadgetAdded or
        // renderPassiveComponent recreates it.
        doGadgetRemoved(gadget);

        if (this.root.getChildCount() == 0)
            resetActiveComponentHelpers();
    }

    private void resetActiveComponentHelpers()
    {
        if (this.cellRendererPane != null) {
            remove(this.cellRendererPane);
            this.cellRendererPane = null;
        }
    }

    private void doGadgetRemoved(Gadget gadget)
    {
        // Identity test: only the gadget currently registered as active releases the active
        // component.
        if (gadget == this.activeComponentImage) {
            // This resets both activeComponentImage and activeComponent.
            java.awt.Component c = this.activeComponent;
            this.activeComponentImage = null;
            this.activeComponent = null;
            remove(c);

        } else if (gadget instanceof ComponentWrapper) {
            removeComponentWrapper((ComponentWrapper) gadget);
        } else if (gadget instanceof GadgetContainer) {
            // Ok, we are a container and broadcast is necessary.
            Gadget[] children = ((GadgetContainer) gadget).getChildren();
            for (int i = 0; i < children.length; ++i)
                doGadgetRemoved(children[i]);
        }
    }

    /**
     * Linear identity search; an unknown wrapper returns early and leaves the children untouched.
     * Example: length 4 and i = 1 copy entry 0, then n = 2 entries from index 2 into positions 1
     * and 2.
     */
    protected void removeComponentWrapper(ComponentWrapper componentWrapper)
    {
        int i = 0;
        while (i < this.componentWrappers.length) {
            if (this.componentWrappers[i] == componentWrapper)
                break;
            ++i;
        }

        if (i == this.componentWrappers.length)
            return;

        ComponentWrapper[] tmp =
            new ComponentWrapper[this.componentWrappers.length - 1];

        if (i > 0)
            System.arraycopy(this.componentWrappers, 0, tmp, 0, i);

        int m = i + 1;
        int n = this.componentWrappers.length - m;
        if (n > 0)
            System.arraycopy(this.componentWrappers, m, tmp, i, n);

        this.componentWrappers = tmp;

        remove(componentWrapper.getComponent());
    }

    /**
     * Returns the field itself, not a copy.
     */
    public ComponentWrapper[] getComponentWrappers()
    {
        return this.componentWrappers;
    }

    /**
     * See GadgetHost.
     */
    public void getVisibleRectangle(Rectangle r)
    {
        // Swing's computeVisibleRect gives the part of the panel left visible by its ancestors,
        // such as a scroll pane viewport.
        computeVisibleRect(r);
    }

    /**
     * See GadgetHost.
     */
    public void makeRectangleVisible(int x, int y, int width, int height)
    {
        // Re-use this.rect.
        this.rect.x = x;
        this.rect.y = y;
        this.rect.width = width;
        this.rect.height = height;
        // Asks the ancestors, for example a viewport, to scroll so this rectangle in panel
        // coordinates is shown.
        scrollRectToVisible(this.rect);
    }

    /**
     * See GadgetHost.
     */
    public void showMenu(MenuSpec menuSpec,
        int absX, int absY, boolean rightAlign, Gadget gadget)
    {
        // getPopupMenu has already removed the previous items and label.
        JPopupMenu popup = getPopupMenu();

        if (menuSpec.label != null)
            popup.setLabel(menuSpec.label);

        // The click position is converted to gadget coordinates for the commands, while absX and
        // absY stay in panel coordinates for show.
        Point point = new Point(absX, absY);
        gadget.panelToGadget(point);

        addMenuItems(popup, null, menuSpec, gadget, point);

        // Shifts left so the menu's right edge lands at absX: absX 300 with a 120-wide menu gives
        // 180.
        if (rightAlign) {
            Dimension size = popup.getPreferredSize();
            absX -= size.width;
        }

        this.popupMenu.show(this, absX, absY);
    }

    /**
     * Exactly one of menu and parentJMenu is non-null: top-level calls fill the popup, and
     * recursive calls fill a submenu.
     */
    private static void addMenuItems(
        JPopupMenu menu,
        JMenu parentJMenu,
        MenuSpec menuSpec,
        Gadget gadget,
        Point point)
    {
        MenuItemSpec[] items = menuSpec.items;

        // If any item at this level has an icon, every item gets one, with a placeholder where
        // none is given; each level decides separately.
        boolean addIcons = false;
        for (final MenuItemSpec itemSpec : items) {
            if (itemSpec.icon != null) {
                addIcons = true;
                break;
            }
        }

        for (final MenuItemSpec itemSpec : items) {
            if (itemSpec instanceof MenuSpec) {
                JMenu subMenu = new JMenu(itemSpec.label);

                if (menu == null)
                    parentJMenu.add(subMenu);
                else
                    menu.add(subMenu);

                addMenuItems(null, subMenu, (MenuSpec) itemSpec, gadget, point);

                continue;
            }

            // An item with a null label becomes a separator.
            if (itemSpec.label == null) {
                // Separator
                if (menu == null)
                    parentJMenu.addSeparator();
                else
                    menu.addSeparator();

                continue;
            }

            String label;
            JMenuItem item;

            label = menuItemLabel(itemSpec);
            if (menu == null)
                item = parentJMenu.add(label);
            else
                item = menu.add(label);

            if (addIcons) {
                Icon icon = PlaceholderIcon.getSmallInstance();
                if (itemSpec.icon != null)
                    icon = new IconResource(itemSpec.icon);
                item.setIcon(icon);
                item.setDisabledIcon(icon);
            }

            if (itemSpec.toolTip != null)
                item.setToolTipText(itemSpec.toolTip);

            // Without its own command, an item's command is the gadget itself.
            Command command =
                itemSpec.command != null ? itemSpec.command : gadget;

            // prepareCommand decides the enabled state; disabled items get no listener.
            boolean enable =
                command.prepareCommand(gadget, itemSpec.parameter,
                                       point.x, point.y);

            item.setEnabled(enable);
            if (! enable)
                continue;

            item.addActionListener(
                new ActionListener() {
                    // Checks again at click time and runs the command only if prepareCommand still
                    // accepts it.
                    public void actionPerformed(ActionEvent event) {
                        Command targetCommand =
                            itemSpec.command != null ?
                            itemSpec.command : gadget;

                        if (targetCommand.prepareCommand(
                                gadget, itemSpec.parameter, point.x, point.y)) {
                            targetCommand.executeCommand(
                                gadget, itemSpec.parameter, point.x, point.y);
                        }
                    }
                });
        }
    }

    /**
     * Without a shortcut the plain label is used. Otherwise HTML shows the bold label, then the
     * shortcut small in the hint color; escaping keeps characters such as < in either text from
     * being read as markup.
     */
    private static final String menuItemLabel(MenuItemSpec itemSpec)
    {
        if (itemSpec.shortcut == null)
            return itemSpec.label;

        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>");

        XMLText.escapeXML(itemSpec.label, sb);
        sb.append("</b>&nbsp;&nbsp;&nbsp;&nbsp;");
        sb.append("<small style=\"color: ").
            append(AWTUtil.toHexString(HintLabel.getHintForeground())).
            append("\">");
        XMLText.escapeXML(itemSpec.shortcut, sb);
        sb.append("</small>");

        return sb.toString();
    }

    // PopupMenu.
    // ------------------------------------------------------------------------

    /**
     * Gets this GadgetPanel's popup menu.
     */
    protected JPopupMenu getPopupMenu()
    {
        // The listener tracks visibility so processKeyEvent and the mouse handlers can hold back
        // events while the menu is open.
        if (this.popupMenu == null) {
            this.popupMenu = new JPopupMenu();
            this.popupMenu.addPopupMenuListener(
                new PopupMenuListener() {
                        public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
                            GadgetPanel.this.popupMenuHidden = false;
                        }

                        public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                            GadgetPanel.this.popupMenuHidden = true;
                        }

                        public void popupMenuCanceled(PopupMenuEvent ev) {
                        }
                    });
        } else {
            this.popupMenu.removeAll();
            this.popupMenu.setLabel(null);
        }

        return this.popupMenu;
    }

    // Passive components.
    // ------------------------------------------------------------------------

    /**
     * See GadgetHost.
     */
    public void setActiveComponentImage(ComponentImage ci,
                                        java.awt.Component c)
    {
        // Passing ci == null ==> no active component anymore.
        // Passing ci != null ==> new active component.

        // Clean up first.
        if (this.activeComponentImage != null) {
            // The previous component is removed before any new one is added, so at most one active
            // component is a child at a time. A null ci only clears.
            java.awt.Component oldActiveComponent = this.activeComponent;
            this.activeComponentImage = null;
            this.activeComponent = null;
            remove(oldActiveComponent);
        }

        if (ci != null) {
            // c becomes a real child; paintChildren keeps it positioned through
            // updateActiveComponentLocation.
            add(c);
            this.activeComponent = c;
            this.activeComponentImage = ci;
        }
    }

    public ComponentImage getActiveComponentImage()
    {
        return this.activeComponentImage;
    }

    public java.awt.Component getActiveComponent()
    {
        return this.activeComponent;
    }

    public void renderPassiveComponent(Graphics g, java.awt.Component c,
                                       int x, int y)
    {
        // Stamps c through the CellRendererPane at x, y with c's current size, with validation
        // off; c is painted only, never added to this panel.
        CellRendererPane cellRenderer = getCellRendererPane();
        cellRenderer.paintComponent(g, c, this, x, y,
                                    c.getWidth(), c.getHeight(), false);
    }
}
