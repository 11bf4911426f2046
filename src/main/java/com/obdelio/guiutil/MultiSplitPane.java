package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A container with up to five components: one at the CENTER, surrounded by up to four
 * components, one at each side (TOP, LEFT, RIGHT, BOTTOM). Like in a BorderLayout, the TOP and
 * BOTTOM components span the whole width. Each side component is separated from the rest by a
 * separator which the user may drag to resize it.
 * <p>The size of a side component is a fraction of the height (TOP, BOTTOM) or of the width
 * (LEFT, RIGHT) of this pane, kept in the {@link Constraints} it was added with. Dragging a
 * separator updates this fraction; changing it by program takes effect at the next
 * <code>validate()</code>.
 * <p>When this pane is collapsible, clicking the handle of a separator (double-clicking the
 * separator when no handle is shown) collapses its side component to nothing or expands it
 * again.
 */
@SuppressWarnings("serial")
public class MultiSplitPane extends JPanel {
    /**
     * EnumMap iterates in this declaration order, so sizing and painting always visit TOP, LEFT,
     * CENTER, RIGHT, BOTTOM.
     */
    public enum Position {
        TOP, LEFT, CENTER, RIGHT, BOTTOM
    }

    /**
     * The constraints of a component of a MultiSplitPane.
     */
    public static final class Constraints {
        /**
         * The default size of a side component: a quarter of the pane.
         */
        public static final double DEFAULT_SIZE = 0.25;

        public final Position position;

        /**
         * Fraction (between 0 and 1) of the height (TOP, BOTTOM) or of the width (LEFT, RIGHT)
         * of the pane given to the component. Not used for the CENTER component, which gets
         * what remains.
         */
        public double size;

        /**
         * Whether the side component is collapsed (not shown, only its separator is). Not used
         * unless the pane is collapsible.
         */
        public boolean collapsed;

        public Constraints(Position position) {
            this(position, DEFAULT_SIZE);
        }

        public Constraints(Position position, double size) {
            this.position = position;
            this.size = size;
        }
    }

    /**
     * Looked up by reference, not by equals, so two equal components stay distinct.
     */
    private final Map<Component, Constraints> constraintsMap =
        new IdentityHashMap<Component, Constraints>();
    /**
     * At most one component per position. Layout keeps this map in step with constraintsMap on
     * every add and remove.
     */
    private final Map<Position, Component> components =
        new EnumMap<Position, Component>(Position.class);
    // The separators, computed by the last layout.
    private final Map<Position, Rectangle> separators =
        new EnumMap<Position, Rectangle>(Position.class);

    private boolean collapsible;
    private boolean separatorRelief = true;
    private boolean separatorHandle;
    /**
     * The thickness of every separator. Layout, size computation and dragging all subtract it.
     */
    private final int separatorSize = AWTUtil.px(6);

    public MultiSplitPane() {
        setLayout(new Layout());

        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    // -----------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        // Whether a component counts as collapsed changes with this flag, so the layout must be
        // redone and not only repainted.
        revalidate();
        repaint();
    }

    /**
     * Whether separators are drawn raised (true, the default) or flat.
     */
    public void setSeparatorRelief(boolean relief) {
        separatorRelief = relief;
        // Only the painting changes; the layout stays the same.
        repaint();
    }

    /**
     * Whether a grip is drawn in the middle of each separator (default: false).
     */
    public void setSeparatorHandle(boolean handle) {
        separatorHandle = handle;
        repaint();
    }

    // -----------------------------------------------------------------------
    // Components
    // -----------------------------------------------------------------------

    /**
     * Checks the constraints before the component is added.
     *
     * @exception IllegalArgumentException if <code>constraints</code> is not a
     * {@link Constraints} or if there is already a component at its position.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        // A null constraint is rejected too, so add(comp) without constraints fails.
        if (!(constraints instanceof Constraints)) {
            throw new IllegalArgumentException("constraints must be a MultiSplitPane.Constraints");
        }
        Component other = components.get(((Constraints) constraints).position);
        // Adding the same component again at its own position is allowed.
        if (other != null && other != comp) {
            throw new IllegalArgumentException(
                "there is already a component at " + ((Constraints) constraints).position);
        }

        // This reaches Layout.addLayoutComponent, which stores the given Constraints object
        // itself. Changes made later to that object therefore affect the layout.
        super.addImpl(comp, constraints, index);
    }

    /**
     * Returns the constraints of the specified component; null if it is not a component of this
     * pane. The returned object is the one used by this pane: changing its size or collapsed
     * fields, then calling <code>validate()</code>, changes the layout.
     */
    public Constraints getConstraints(Component comp) {
        return constraintsMap.get(comp);
    }

    private boolean isCollapsed(Constraints c) {
        // The collapsed flag is ignored while the pane is not collapsible. Turning collapsible off
        // shows collapsed components again, and turning it back on hides them.
        return collapsible && c.collapsed;
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    private final class Layout implements LayoutManager2 {
        public void addLayoutComponent(Component comp, Object constraints) {
            Constraints c = (Constraints) constraints;
            constraintsMap.put(comp, c);
            components.put(c.position, comp);
        }

        public void addLayoutComponent(String name, Component comp) {
            // Reached through add(String, Component), which this pane does not support.
            throw new IllegalArgumentException("constraints must be a MultiSplitPane.Constraints");
        }

        public void removeLayoutComponent(Component comp) {
            Constraints c = constraintsMap.remove(comp);
            if (c != null) {
                // Frees the position for another component.
                components.remove(c.position);
            }
        }

        public Dimension preferredLayoutSize(Container parent) {
            return layoutSize(true);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return layoutSize(false);
        }

        public Dimension maximumLayoutSize(Container target) {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        /**
         * Nothing is cached: sizes are computed again on every call.
         */
        public void invalidateLayout(Container target) {
        }

        public void layoutContainer(Container parent) {
            doLayoutComponents();
        }
    }

    /**
     * Width: LEFT, separators, CENTER and RIGHT side by side; height: TOP, the tallest of the
     * middle components and BOTTOM stacked.
     */
    private Dimension layoutSize(boolean preferred) {
        int middleWidth = 0;
        int middleHeight = 0;
        int height = 0;
        int width = 0;

        for (Map.Entry<Position, Component> entry : components.entrySet()) {
            Component comp = entry.getValue();
            Constraints c = constraintsMap.get(comp);
            // Hidden and collapsed components count as 0 by 0, but their separator still takes its
            // room.
            Dimension d = (!comp.isVisible() || isCollapsed(c)) ? new Dimension() :
                (preferred ? comp.getPreferredSize() : comp.getMinimumSize());
            int sep = (c.position == Position.CENTER) ? 0 : separatorSize;

            switch (c.position) {
            case TOP:
            case BOTTOM:
                // For example, TOP 100 high and BOTTOM 50 high, with 6-pixel separators, give 162
                // before the middle row is added.
                height += d.height + sep;
                width = Math.max(width, d.width);
                break;
            default:
                // For example, LEFT 100, CENTER 200 and RIGHT 80 wide give 100+6+200+80+6 = 392.
                middleWidth += d.width + sep;
                middleHeight = Math.max(middleHeight, d.height);
                break;
            }
        }

        Insets insets = getInsets();
        // TOP and BOTTOM span the full width, so the width is the larger of the widest of them and
        // the middle row.
        return new Dimension(Math.max(width, middleWidth) + insets.left + insets.right,
                             height + middleHeight + insets.top + insets.bottom);
    }

    private void doLayoutComponents() {
        // Rebuilt on every layout. A position without a component gets no separator, so nothing
        // can be dragged or painted there.
        separators.clear();

        Insets insets = getInsets();
        // Clamped to 0 when the pane is smaller than its insets.
        int totalWidth = Math.max(0, getWidth() - insets.left - insets.right);
        int totalHeight = Math.max(0, getHeight() - insets.top - insets.bottom);

        // The free area, shrinking as the side components are laid out.
        int x0 = insets.left;
        int y0 = insets.top;
        int x1 = x0 + totalWidth;
        int y1 = y0 + totalHeight;

        // TOP and BOTTOM are laid out first so that they span the whole width. LEFT and RIGHT then
        // get only the height that remains.
        Component comp = components.get(Position.TOP);
        if (comp != null) {
            // The fraction applies to the whole inner height, not to what remains. TOP 0.25 and
            // BOTTOM 0.25 of 400 give 100 each.
            int h = sideSize(comp, totalHeight, y1 - y0);
            comp.setBounds(x0, y0, x1 - x0, h);
            separators.put(Position.TOP,
                           new Rectangle(x0, y0 + h, x1 - x0, separatorSize));
            // The separator is placed even when the component is collapsed (h is 0), so there is
            // still something to click or drag.
            y0 += h + separatorSize;
        }

        comp = components.get(Position.BOTTOM);
        if (comp != null) {
            int h = sideSize(comp, totalHeight, y1 - y0);
            comp.setBounds(x0, y1 - h, x1 - x0, h);
            separators.put(Position.BOTTOM,
                           new Rectangle(x0, y1 - h - separatorSize, x1 - x0, separatorSize));
            y1 -= h + separatorSize;
        }

        // Clamped so that tall TOP and BOTTOM components never leave a negative height.
        int middleHeight = Math.max(0, y1 - y0);

        comp = components.get(Position.LEFT);
        if (comp != null) {
            int w = sideSize(comp, totalWidth, x1 - x0);
            comp.setBounds(x0, y0, w, middleHeight);
            separators.put(Position.LEFT,
                           new Rectangle(x0 + w, y0, separatorSize, middleHeight));
            x0 += w + separatorSize;
        }

        comp = components.get(Position.RIGHT);
        if (comp != null) {
            int w = sideSize(comp, totalWidth, x1 - x0);
            comp.setBounds(x1 - w, y0, w, middleHeight);
            separators.put(Position.RIGHT,
                           new Rectangle(x1 - w - separatorSize, y0, separatorSize, middleHeight));
            x1 -= w + separatorSize;
        }

        comp = components.get(Position.CENTER);
        if (comp != null) {
            // CENTER takes whatever remains. Without a CENTER component, that area stays empty.
            comp.setBounds(x0, y0, Math.max(0, x1 - x0), middleHeight);
        }
    }

    /**
     * Returns the extent of a side component: its fraction of <code>total</code>, not more than
     * what remains of the free extent once its separator is taken; 0 when collapsed.
     */
    private int sideSize(Component comp, int total, int free) {
        Constraints c = constraintsMap.get(comp);
        if (isCollapsed(c)) {
            return 0;
        }

        // For example, 0.25 of 400 gives 100. With a free extent of 80 this becomes min(100, 74) =
        // 74, and a negative result becomes 0.
        int size = (int) Math.round(c.size * total);
        return Math.max(0, Math.min(size, free - separatorSize));
    }

    // -----------------------------------------------------------------------
    // Painting
    // -----------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Color background = getBackground();
        // Both colors derive from the background, so separators follow setBackground.
        Color light = AWTUtil.toHighlightColor(background);
        Color dark = AWTUtil.toBorderColor(background);

        for (Map.Entry<Position, Rectangle> entry : separators.entrySet()) {
            Rectangle r = entry.getValue();
            boolean vertical = isVertical(entry.getKey());

            if (separatorRelief) {
                g.setColor(light);
                if (vertical) {
                    // Light on the leading edge and dark on the trailing edge make the separator
                    // look raised.
                    g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
                } else {
                    g.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
                }
                g.setColor(dark);
                if (vertical) {
                    g.drawLine(r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1);
                } else {
                    g.drawLine(r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1);
                }
            }

            if (separatorHandle) {
                // A row of dots along the middle of the separator.
                Rectangle h = getHandleBounds(entry.getKey(), r);
                // With a 6-pixel separator, the dots are 2 pixels. They are spaced twice their
                // size, and only whole dots inside the handle are drawn.
                int dot = Math.max(2, separatorSize / 3);
                g.setColor(dark);
                if (vertical) {
                    int x = r.x + (r.width - dot) / 2;
                    for (int y = h.y; y + dot <= h.y + h.height; y += 2 * dot) {
                        g.fillRect(x, y, dot, dot);
                    }
                } else {
                    int y = r.y + (r.height - dot) / 2;
                    for (int x = h.x; x + dot <= h.x + h.width; x += 2 * dot) {
                        g.fillRect(x, y, dot, dot);
                    }
                }
            }
        }
    }

    private static boolean isVertical(Position position) {
        return position == Position.LEFT || position == Position.RIGHT;
    }

    /**
     * The handle is the middle part of the separator, 30 pixels long (scaled).
     */
    private static Rectangle getHandleBounds(Position position, Rectangle separator) {
        int length = AWTUtil.px(30);
        if (isVertical(position)) {
            // Shortened to the separator's length when the separator is shorter than the handle.
            length = Math.min(length, separator.height);
            return new Rectangle(separator.x, separator.y + (separator.height - length) / 2,
                                 separator.width, length);
        } else {
            length = Math.min(length, separator.width);
            return new Rectangle(separator.x + (separator.width - length) / 2, separator.y,
                                 length, separator.height);
        }
    }

    // -----------------------------------------------------------------------
    // Separator dragging
    // -----------------------------------------------------------------------

    private Position separatorAt(int x, int y) {
        for (Map.Entry<Position, Rectangle> entry : separators.entrySet()) {
            if (entry.getValue().contains(x, y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean isCollapseToggle(Position position, MouseEvent e) {
        if (!collapsible) {
            return false;
        }
        if (separatorHandle) {
            // With a handle shown, only a click on the handle toggles. A click elsewhere on the
            // separator does nothing.
            return getHandleBounds(position, separators.get(position)).contains(e.getPoint());
        }
        // Without a handle, a double-click toggles.
        return e.getClickCount() == 2;
    }

    /**
     * Moves the separator of the side component at <code>position</code> so that its leading
     * edge (its left or top edge) is at <code>edge</code>, and updates the size of this
     * component accordingly. The size is kept between 0.01 and 0.99.
     */
    void moveSeparator(Position position, int edge) {
        Component comp = components.get(position);
        Constraints c = constraintsMap.get(comp);

        Insets insets = getInsets();
        int totalWidth = getWidth() - insets.left - insets.right;
        int totalHeight = getHeight() - insets.top - insets.bottom;

        double size;
        switch (position) {
        case LEFT:
            // The distance from the component's left edge to the separator's leading edge. For
            // example, x 10, edge 210 and width 800 give 0.25.
            size = (double) (edge - comp.getX()) / totalWidth;
            break;
        case RIGHT:
            // The distance from the separator's trailing edge (edge plus its thickness) to the
            // component's right edge.
            size = (double) (comp.getX() + comp.getWidth() - edge - separatorSize) / totalWidth;
            break;
        case TOP:
            size = (double) (edge - comp.getY()) / totalHeight;
            break;
        default: // BOTTOM
            size = (double) (comp.getY() + comp.getHeight() - edge - separatorSize) / totalHeight;
            break;
        }

        // Dragging never reaches 0 or the whole pane; only collapsing reduces a component to
        // nothing.
        c.size = Math.max(0.01, Math.min(0.99, size));
        // Dragging the separator of a collapsed component expands it.
        c.collapsed = false;

        revalidate();
        repaint();
    }

    private final class MouseHandler extends MouseAdapter {
        /**
         * Null when the press was not on a separator. Drags and releases then do nothing.
         */
        private Position dragged;
        // Distance between the mouse and the leading edge of the dragged separator.
        private int grabOffset;
        private boolean moved;

        @Override
        public void mouseMoved(MouseEvent e) {
            Position position = separatorAt(e.getX(), e.getY());
            int cursor = Cursor.DEFAULT_CURSOR;
            if (position != null) {
                if (collapsible && separatorHandle &&
                    getHandleBounds(position, separators.get(position)).contains(e.getPoint())) {
                    cursor = Cursor.HAND_CURSOR;
                } else {
                    // A vertical separator moves sideways, hence the east-west resize cursor.
                    cursor = isVertical(position) ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR;
                }
            }
            setCursor(Cursor.getPredefinedCursor(cursor));
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Keeps the resize cursor while a drag continues outside the pane.
            if (dragged == null) {
                setCursor(Cursor.getDefaultCursor());
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            dragged = separatorAt(e.getX(), e.getY());
            moved = false;
            if (dragged != null) {
                Rectangle r = separators.get(dragged);
                // Keeping this offset stops the separator from jumping so that its edge meets the
                // mouse.
                grabOffset = isVertical(dragged) ? e.getX() - r.x : e.getY() - r.y;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (dragged != null) {
                moved = true;
                int edge = (isVertical(dragged) ? e.getX() : e.getY()) - grabOffset;
                moveSeparator(dragged, edge);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // A press followed by any drag counts as a move, never as a toggle. Toggling happens
            // on release.
            if (dragged != null && !moved && isCollapseToggle(dragged, e)) {
                Constraints c = constraintsMap.get(components.get(dragged));
                c.collapsed = !c.collapsed;
                revalidate();
                repaint();
            }
            // Cleared on every release, so the next press starts fresh.
            dragged = null;
        }
    }
}
