package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.HintLabel;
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
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A standard panel which displays all the {@link Gadget gadgets}
 * living in its {@link RootGadget root gadget}.
 */
public class GadgetPanel extends JPanel implements GadgetHost
{
    /**
     * Default panel background, set in the constructor.
     */
    public static final Color DEFAULT_BACKGROUND = new Color(192, 192, 192);

    protected RootGadget root;
    protected EventDispatcher eventDispatcher;

    /**
     * False while the panel is disabled, which stops focus, key and mouse dispatch to gadgets.
     */
    private boolean dispatchEvents;
    /**
     * Replaced rather than mutated on each addition or removal.
     */
    private ComponentWrapper[] componentWrappers;
    private ComponentImage activeComponentImage;
    private Component activeComponent;

    // Used to render passive components.
    public CellRendererPane cellRendererPane;

    // Deferred till actually needed.
    private JPopupMenu popupMenu;
    /**
     * False only while the pop-up menu is visible. This blocks key and mouse dispatch but not
     * focus dispatch.
     */
    private boolean popupMenuHidden;

    // Scratch variables: reused to reduce the number of intermediate 
    // objects allocated.
    private Insets insets;
    /**
     * These scratch objects are shared by every method that uses them, so the results stored in
     * them are overwritten by the next call.
     */
    private Rectangle rect;
    private Point point;

    /**
     * The null layout manager means child components are never laid out by Swing: component
     * wrappers position them.
     */
    public GadgetPanel() 
    {
        // isDoubleBuffered - yes (the default value).
        super(null, true);
        
        dispatchEvents = true;
        componentWrappers = new ComponentWrapper[0];
        activeComponentImage = null;
        activeComponent = null;

        cellRendererPane = null;
        popupMenu = null;
        popupMenuHidden = true;

        insets = new Insets(0, 0, 0, 0);
        rect = new Rectangle();
        point = new Point();

        setBackground(DEFAULT_BACKGROUND);

        // createRootGadget is overridable and is called from this constructor, so an override must
        // not rely on subclass fields, which are not initialized yet.
        root = createRootGadget();
        eventDispatcher = root.getEventDispatcher();

        enableInputMethods(true);

        // Enabling these events makes the process*Event methods run even when no listener is
        // registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                     AWTEvent.MOUSE_EVENT_MASK |
                     AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /**
     * Creates the underlying root gadget.
     */
    protected RootGadget createRootGadget()
    {
        return new RootGadget(this);
    }

    /**
     * Gets the root gadget used by this panel.
     *
     * @return the root gadget.
     */
    public RootGadget getRoot()
    {
        return root;
    }

    /**
     * Finds the deepest visual gadget living in the root gadget that
     * contains the point located at the specified coordinates.
     * @param x x-coordinate, measured in pixels, relative to 
     * {@link JComponent#getInsets to the content area} of this panel.
     * @param y y-coordinate, measured in pixels, relative to 
     * {@link JComponent#getInsets to the content area} of this panel.
     * @return the gadget or {@code null} if no such gadget exists.
     */
    public Gadget findGadgetAt(int x, int y)
    {
		// After the call, the scratch point holds coordinates relative to the gadget returned.
		point.x = x;
        point.y = y;
        return findGadgetAt(point);
    }

    /**
     * Finds the deepest visual gadget living in the root gadget that
     * contains the specified points. Upon return, 
     * {@link Point#x point.x} and {@link Point#y point.y} are relative 
     * to the found gadget.
     *
     * @param point point specified in {@link JComponent#getInsets} coordinates
     * of this panel.
     * @return the gadget or {@code null} if no such gadget exists.
     */
    public Gadget findGadgetAt(Point point)
    {
        // Converts panel coordinates into root coordinates in place: with insets left 2 and top 3,
        // (10, 10) becomes (8, 7) before the search.
        Insets insets = getInsets();

		point.x -= insets.left;
		point.y -= insets.top;

        return root.findGadgetAt(point);
    }

    /**
     * Finds the gadget that will eventually handle the given application 
     * event.
     *
     * @param event the application event.
     *
     * @return the gadget that handles the event or null if no gadget is 
     * interested in this event.
     *
     * @see Gadget#isAppEventHandler
     */
    public Gadget findAppEventHandler(AppEvent event)
    {
        // Outside the content area, the point is clamped to the nearest content pixel and only the
        // root is asked. With width 100, insets 5 and x = 120, xx is 94 and the root sees 89. If
        // the root declines, the original point is restored.
        Gadget handler = null;
        if (!event.hasPoint()) {
            // Give the root gadget the opportunity to recognize the event.
            if (root.isAppEventHandler(event)) {
                handler = root;
            }
        } else {
            int x = event.getX();
            int y = event.getY();

            Insets insets = getInsets();
            if (x >= insets.left && x < (getWidth() - insets.right) &&
                y >= insets.top && y < (getHeight() - insets.bottom)) {

                // NORMAL CASE
                // the event's coordinates are pointing inside the content
                // area of this panel.
                handler = findAppEventHandlerAt(event);
            } else {
                // Pretend that the event's coordinates are pointing inside 
                // the content area of this panel.
                int xx = x;
                if (xx < insets.left) {
                    xx = insets.left;
                } else if (xx >= (getWidth() - insets.right)) {
                    xx = getWidth() - insets.right - 1;
                }

                int yy = y;
                if (yy < insets.top) {
                    yy = insets.top;
                } else if (yy >= (getHeight() - insets.bottom)) {
                    yy = getHeight() - insets.bottom - 1;
                }

                // Lets the root gadget recognize the event even when its
                // coordinates lie outside the content area.
                event.setPoint(xx - insets.left, yy - insets.top);
                if (root.isAppEventHandler(event)) {
                    handler = root;
                } else {
                    event.setPoint(x, y);
                }
            }
        }

        return handler;
    }

    /**
     * On success the event point is left relative to the handler. On failure it is restored to the
     * panel coordinates passed in.
     */
    private Gadget findAppEventHandlerAt(AppEvent event)
    {
        int x = event.getX();
        int y = event.getY();

        // findGadgetAt converts this point to the coordinates of the
        // found gadget.
        point.x = x;
        point.y = y;

        // Find the gadget just below the coordinates of the event.
        Gadget target = this.findGadgetAt(point);
        if (target != null) {
            event.setPoint(point.x, point.y);

            // Give gadgets located at the coordinates of the event the 
            // opportunity to recognize the event, from the deepest, 
            // up to the topgadget (the root gadget).
            for (; target != null; target = target.parent) {
                if (target.isAppEventHandler(event)) {
                    return target;
                } else {
                    // Converts the point to the parent's coordinates before the parent is asked.
                    event.translatePoint(target.x, target.y);
                }
            }
        }

        event.setPoint(x, y);
        return null;
    }

    /**
     * Enables or disables {@link JComponent#getToolTipText automatic tool
     * tips}.
     * By default they're disabled.
     */
    public void setToolTipEnabled(boolean enable)
    {
        // Under Swing, any non-null text registers the panel with the ToolTipManager and null
        // unregisters it. The text actually shown comes from getToolTipText(MouseEvent).
        setToolTipText(enable ? "" : null);
    }

    /**
     * Tells whether {@link JComponent#getToolTipText automatic tool
     * tips} are enabled.
     */
    public boolean isToolTipEnabled()
    {
        return (getToolTipText() != null);
    }

    /**
     * Event coordinates include the insets, and findGadgetAt removes them.
     */
    public String getToolTipText(MouseEvent event)
    {
        point.x = event.getX();
        point.y = event.getY();

        Gadget gadget = findGadgetAt(point);
        if (gadget != null) {
            return gadget.getToolTip(point.x, point.y);
        } else {
            return null;
        }
    }

    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);

        // Disable event dispatching when this panel is disabled.
        dispatchEvents = enable;
    }
        
    /**
     * Fills the same scratch Insets every time, so callers must neither keep nor modify the
     * result.
     */
    public Insets getInsets()
    {
        return super.getInsets(insets);
    }

    /**
     * Minimum, maximum and preferred size are all the root's size plus the insets.
     */
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    public Dimension getPreferredSize()
    {
        Dimension dim = new Dimension();
        root.getSize(dim);

        Insets insets = getInsets();
        dim.width += insets.left + insets.right;
        dim.height += insets.top + insets.bottom;

        return dim;
    }

    protected void paintComponent(Graphics g) 
    {
        // Paints the background before the root draws over it.
        super.paintComponent(g);

        Insets insets = getInsets();
        // The root draws with the content area's corner as origin. Translating back keeps the
        // later painting of child components unshifted.
        g.translate(insets.left, insets.top);
        root.paint(g);
        g.translate(-insets.left, -insets.top);
    }

    /**
     * Unlike paintComponent, the background is not painted when printing.
     */
    protected void printComponent(Graphics g) 
    {
        Insets insets = getInsets();
        g.translate(insets.left, insets.top);
        root.print(g);
        g.translate(-insets.left, -insets.top);
    }

    /**
     * Components whose bounds meet the clip are moved to match their gadgets before Swing paints
     * them, and a null clip moves them all.
     */
    protected void paintChildren(Graphics g)
    {
        Rectangle clip = g.getClipBounds();

        // Update the location of the visible component wrappers.

        ComponentWrapper[] wrappers = componentWrappers;
        for (int i = 0, n = wrappers.length; i < n; ++i) {
            ComponentWrapper wrapper = wrappers[i];

            wrapper.getComponent().getBounds(rect);
            if (clip == null ||
                (rect.x < (clip.x + clip.width) &&
                 rect.y < (clip.y + clip.height) &&
                 (rect.x + rect.width) > clip.x &&
                 (rect.y + rect.height) > clip.y)) {
                wrapper.updateComponentLocation();
            }
        }
        
        // Update the location of the active component.

        if (activeComponent != null) {
            activeComponent.getBounds(rect);
            if (clip == null ||
                (rect.x < (clip.x + clip.width) &&
                 rect.y < (clip.y + clip.height) &&
                 (rect.x + rect.width) > clip.x &&
                 (rect.y + rect.height) > clip.y)) {
                // activeComponent and activeComponentImage are set and cleared together by
                // setActiveComponentImage.
                activeComponentImage.updateActiveComponentLocation(activeComponent);
            }
        }

        super.paintChildren(g);
    }

    protected void processFocusEvent(FocusEvent event)
    {
        if (dispatchEvents) {
            // Gadgets see the event before the panel's own listeners.
            eventDispatcher.dispatchEvent(event);
        }
        super.processFocusEvent(event);
    }

    protected void processKeyEvent(KeyEvent event) 
    {
        if (dispatchEvents && popupMenuHidden) {
            eventDispatcher.dispatchEvent(event);
        }
        super.processKeyEvent(event);
    }

    protected void processMouseEvent(MouseEvent event)
    {
        if (dispatchEvents && popupMenuHidden) {
            eventDispatcher.dispatchEvent(event);
        }
        super.processMouseEvent(event);
    }

    protected void processMouseMotionEvent(MouseEvent event)
    {
        if (dispatchEvents && popupMenuHidden) {
            eventDispatcher.dispatchEvent(event);
        }
        super.processMouseMotionEvent(event);
    }

    /**
     * root here is the added subtree, not the field. Image templates go into the shared renderer
     * pane, and wrapped components are added to the panel. Neither kind is searched further.
     */
    public void gadgetAdded(Gadget root)
    {
        if (root instanceof ComponentImage) {
            CellRendererPane pane = getCellRendererPane();

            Component component = ((ComponentImage) root).getRenderer().getTemplate();
            // Skips a template that is already in the pane, so several images can share one
            // template.
            if (component.getParent() != pane) {
                pane.add(component);
            }
        } else if (root instanceof ComponentWrapper) {
            addComponentWrapper((ComponentWrapper) root);
        } else if (root instanceof GadgetContainer){
            Gadget[] children = ((GadgetContainer) root).getChildren();
            for (int i = 0; i < children.length; ++i) {
                gadgetAdded(children[i]);
            }
        }
    }

    /**
     * Created and added to the panel only when first needed.
     */
    private CellRendererPane getCellRendererPane()
    {
        if (cellRendererPane == null) {
            cellRendererPane = new CellRendererPane();
            add(cellRendererPane);
        }
        return cellRendererPane;
    }

    /**
     * The array is copied and the wrapper appended. Duplicates are not checked.
     */
    private void addComponentWrapper(ComponentWrapper wrapper) 
    {
        ComponentWrapper[] a = new ComponentWrapper[componentWrappers.length + 1];

        if (componentWrappers.length > 0) {
            System.arraycopy(componentWrappers, 0, a, 0, componentWrappers.length);
        }
        a[componentWrappers.length] = wrapper;

        componentWrappers = a;
        add(wrapper.getComponent());
    }

    // The removal of a gadget is dispatched to all the gadgets living
    // inside it.
    public void gadgetRemoved(Gadget root)
    {
        doGadgetRemoved(root);
        
        // Once the root is empty, the renderer pane is removed; it is created again when next
        // needed.
        if (this.root.getChildCount() == 0) {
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

    /**
     * The active image is checked first, by identity, and its component is removed from the panel.
     */
    private void doGadgetRemoved(Gadget root)
    {
        if (root == activeComponentImage) {
            Component oldActiveComponent = activeComponent;

            activeComponentImage = null;
            activeComponent = null;
            remove(oldActiveComponent);
        } else if (root instanceof ComponentWrapper) {
            removeComponentWrapper((ComponentWrapper) root);
        } else if (root instanceof GadgetContainer){
            Gadget[] children = ((GadgetContainer) root).getChildren();
            for (int i = 0; i < children.length; ++i) {
                doGadgetRemoved(children[i]);
            }
        }
    }

    private void removeComponentWrapper(ComponentWrapper wrapper)
    {
        int index = 0;
        for (; index < componentWrappers.length; ++index) {
            if (componentWrappers[index] == wrapper) {
                break;
            }
        }
        // An unknown wrapper is ignored.
        if (index == componentWrappers.length) {
            // Wrapper not found.
            return;
        }

        ComponentWrapper[] a = new ComponentWrapper[componentWrappers.length - 1];

        if (index > 0) {
            System.arraycopy(componentWrappers, 0, a, 0, index);
        }

        int size = componentWrappers.length - (index + 1);
        if (size > 0) {
            System.arraycopy(componentWrappers, (index + 1), a, index, size);
        }

        componentWrappers = a;
        remove(wrapper.getComponent());
    }

    public ComponentWrapper[] getComponentWrappers()
    {
        return componentWrappers;
    }

    public void getVisibleRectangle(Rectangle rect) 
    {
        computeVisibleRect(rect);
    }

    /**
     * Reuses the scratch rectangle. Swing forwards the request to an enclosing viewport, if any.
     */
    public void makeRectangleVisible(int x, int y, int width, int height)
    {
        this.rect.x = x;
        this.rect.y = y;
        this.rect.width = width;
        this.rect.height = height;
        scrollRectToVisible(this.rect);
    }

    public void showMenu(MenuSpec menu, int x, int y, Gadget gadget)
    {
        JPopupMenu popup = getPopupMenu();
        if (menu.label != null) {
            popup.setLabel(menu.label);
        }

        // Note: coordinates passed to allowed commands should be in
        // gadget coordinates.
        Point point = new Point(x, y);
        gadget.panelToGadget(point);
		
        // getPopupMenu already removed the previous items and label.
        addMenuItems(popup, null, menu, gadget, point);

        popupMenu.show(this, x, y);
    }

    /**
     * Exactly one of popup and menu is non-null: top-level items go to popup, while submenu items
     * go to menu. A null label makes a separator. Every listener captures the same point, so it
     * must not change afterwards.
     */
    private static void addMenuItems(final JPopupMenu popup, final JMenu menu,
                                     final MenuSpec menuSpec, 
                                     final Gadget gadget,
                                     final Point point)
    {
        MenuItemSpec[] itemSpecs = menuSpec.items;

        boolean haveIcons = false;
        // Decided per menu level, so a submenu aligns its icons independently.
        for (MenuItemSpec spec : itemSpecs) {
            if (spec.icon != null) {
                haveIcons = true;
                break;
            }
        }

        for (final MenuItemSpec itemSpec : itemSpecs) {
            if (itemSpec instanceof MenuSpec) {
                JMenu m = new JMenu(itemSpec.label);
                if (popup == null) {
                    menu.add(m);
                } else {
                    popup.add(m);
                }

                addMenuItems(null, m, (MenuSpec) itemSpec, gadget, point);
            } else {
                if (itemSpec.label == null) {
                    if (popup == null) {
                        menu.addSeparator();
                    } else {
                        popup.addSeparator();
                    }
                } else {
                    String label = menuItemLabel(itemSpec);

                    JMenuItem mi;
                    if (popup == null) {
                        mi = menu.add(label);
                    } else {
                        mi = popup.add(label);
                    }
                    if (haveIcons) {
                        // A placeholder keeps items without an icon aligned
                        // with those having one.

                        Icon icon0 = PlaceholderIcon.INSTANCE_16;
                        if (itemSpec.icon != null) {
                            icon0 = new ImageIcon(itemSpec.icon);
                        }

                        mi.setIcon(icon0);
                    }

                    // With no command in the spec, the gadget itself handles it.
                    final Command command = 
                        (itemSpec.command == null) ? gadget : itemSpec.command;

                    // The enabled state is fixed when the menu is built, and the listener checks
                    // again before executing.
                    boolean enabled = command.prepareCommand(
                                             gadget, itemSpec.parameter,
                                             point.x, point.y);
                    mi.setEnabled(enabled);

                    if (enabled) {
                        mi.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent event) 
                            {
                                Command aCommand = 
                                    (itemSpec.command == null) ? gadget :
                                                itemSpec.command;

                                // Ugly: prepareCommand is called twice...	
                                if (aCommand.prepareCommand(
                                           gadget, itemSpec.parameter,
                                           point.x, point.y)) {
                                    aCommand.executeCommand(
                                           gadget, itemSpec.parameter,
                                           point.x, point.y);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * With no shortcut, the plain label is returned. Otherwise an HTML label is built with the
     * label in bold and the shortcut small. Both are escaped so their characters cannot alter the
     * markup.
     */
    private final static String menuItemLabel(final MenuItemSpec itemSpec)
    {
        if (itemSpec.shortcut == null) {
            return itemSpec.label;
        }

        StringBuilder b = new StringBuilder();
        b.append("<html><b>");

        XMLText.escapeXML(itemSpec.label, b);

        b.append("</b>&nbsp;&nbsp;&nbsp;&nbsp;<small style=\"color: ");

        // Same color as hint labels.
        Color c = HintLabel.getHintForeground();
        String hex = AWTUtil.toHexString(c);
        b.append(hex);
        b.append("\">");
 
        XMLText.escapeXML(itemSpec.shortcut, b);

        b.append("</small>");

        return b.toString();
    }

    /**
     * The listener is attached once, on creation. Later calls reuse the menu after clearing its
     * items and label.
     */
    protected JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            // While the pop-up menu is shown, key and mouse events are not
            // dispatched to the gadgets underneath it.

            popupMenu.addPopupMenuListener(new PopupMenuListener() {
                public void popupMenuWillBecomeVisible(PopupMenuEvent event)
                {
                    popupMenuHidden = false;
                }

                public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
                {
                    popupMenuHidden = true;
                }

                public void popupMenuCanceled(PopupMenuEvent event)
                {
                }
            });
        } else {
            popupMenu.removeAll();
            popupMenu.setLabel(null);
        }

        return popupMenu;
    }

    /**
     * Any previous active component is removed first. A null componentImage only clears it, while
     * a non-null one needs a non-null component.
     */
    public void setActiveComponentImage(
                      ComponentImage componentImage, Component component) 
    {
        Component oldComponent;

        if (activeComponentImage != null) {
            oldComponent = activeComponent;

            activeComponentImage = null;
            activeComponent = null;

            remove(oldComponent);
        }

        if (componentImage != null) {
            add(component);
            activeComponent = component;
            activeComponentImage = componentImage;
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
     * The component is stamped at its current size without joining the panel's hierarchy, and
     * false skips validation.
     */
    public void renderPassiveComponent(Graphics g, Component component,
                                       int x, int y)
    {
        CellRendererPane pane = getCellRendererPane();

        pane.paintComponent(g,
                            component, this,
                            x, y, component.getWidth(), component.getHeight(),
                            false);
    }
}
