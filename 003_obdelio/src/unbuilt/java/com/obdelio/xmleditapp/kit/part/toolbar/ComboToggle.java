/*
 * Builds a toolbar control out of a toggle button and, optionally, a second plain button showing a
 * ComboIcon. RowLayout places the two side by side so they read as one grouped control.
 * setPosition picks a GroupedButtonBorder position for each child from two things: the control's
 * place in a toolbar group and whether the second button exists. Together the two borders draw one
 * outline split by a separator. initMenuButton can add or drop the second button later and then
 * reapplies the borders, and callers reach the children through the getters to attach actions and
 * listeners.
 */
package com.obdelio.xmleditapp.kit.part.toolbar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

// @hide
class ComboToggle extends JComponent
{
    /**
     * @hide
     */
    public ComboToggle()
    {
        // Defaults to a standalone control (OTHER) with no menu button.
        this(ToolPosition.OTHER, false);
    }

    /**
     * @hide
     */
    public ComboToggle(ToolPosition position, boolean menuButton)
    {
        // RowLayout keeps no per-child state and reads the current children at each layout pass,
        // so children added or removed later are picked up without notifying it.
        setLayout(new RowLayout());

        toggleButton = new ToggleButton();
        toggleButton.setHorizontalAlignment(SwingConstants.LEFT);

        // The toggle is added first and so is always child 0, which RowLayout places left of the
        // menu button.
        add(toggleButton);

        // initMenuButton ends by calling setPosition, which is what gives the toggle its grouped
        // border.
        initMenuButton(menuButton, position);
    }

    /**
     * @hide
     */
    public void initMenuButton(boolean menuButton, ToolPosition position)
    {
        // Any previous menu button is removed first, so calling this again never leaves two menu
        // buttons in the row.
        if (this.menuButton != null) {
            remove(this.menuButton);
            this.menuButton = null;
        }

        if (menuButton) {
            this.menuButton = new JButton(new ComboIcon());
            // Only the icon and the border are painted; the button's content area is left
            // transparent.
            this.menuButton.setContentAreaFilled(false);
            add(this.menuButton);
        }

        // Borders are recomputed because the toggle's border depends on whether a menu button
        // exists. For example, at END with a menu the toggle is MIDDLE and the menu END; after the
        // menu is dropped the toggle itself becomes END.
        setPosition(position);
    }

    /**
     * @hide
     */
    public void setPosition(ToolPosition position)
    {
        // Null is treated as OTHER, so getPosition never returns null after construction.
        if (position == null)
            position = ToolPosition.OTHER;

        this.position = position;

        ToolPosition openPosition;
        ToolPosition closePosition;

        // Without a menu button the toggle alone takes the group position. closePosition stays
        // null and is never used, since no menu border is built.
        if (menuButton == null) {
            openPosition = position;
            closePosition = null;
        } else {
            // With a menu button the toggle supplies the left side of the outline and the menu
            // button the right. The toggle keeps a START left edge only when the whole control
            // starts a group, and the menu button closes with END only when the control ends one;
            // otherwise each uses MIDDLE.
            switch (position) {
            case START:
                // | start.toggleButton | middle.menuButton |
                openPosition = ToolPosition.START;
                closePosition = ToolPosition.MIDDLE;
                break;

            case MIDDLE:
                // | middle.toggleButton | middle.menuButton |
                openPosition = ToolPosition.MIDDLE;
                closePosition = ToolPosition.MIDDLE;
                break;

            case END:
                // | middle.toggleButton | end.menuButton |
                openPosition = ToolPosition.MIDDLE;
                closePosition = ToolPosition.END;
                break;

            // OTHER, and any position not listed above, is drawn as one closed outline: left edge
            // on the toggle, right edge on the menu button.
            default:
                // | start.toggleButton | end.menuButton |
                openPosition = ToolPosition.START;
                closePosition = ToolPosition.END;
                break;
            }
        }

        // A new border is made on each call, and each GroupedButtonBorder derives its colors from
        // the first component it paints.
        toggleButton.setBorder(new GroupedButtonBorder(openPosition));

        if (menuButton != null)
            menuButton.setBorder(new GroupedButtonBorder(closePosition));
    }

    /**
     * @hide
     */
    public ToolPosition getPosition()
    {
        return position;
    }

    /**
     * @hide
     */
    public JToggleButton getToggleButton()
    {
        return toggleButton;
    }

    /**
     * @hide
     */
    public JButton getMenuButton()
    {
        return menuButton;
    }

    /**
     * @hide
     */
    @Override
    public void setFocusable(boolean focusable)
    {
        // Forwards only to the children; the container's own focusable flag is left unchanged.
        toggleButton.setFocusable(focusable);

        if (menuButton != null)
            menuButton.setFocusable(focusable);
    }

    // ------------------------------------------------------------------------
    // Inner classes, protected
    // ------------------------------------------------------------------------

    protected static final class RowLayout implements LayoutManager2
    {
        /**
         * @hide
         */
        @Override
        public void addLayoutComponent(String name, Component comp)
            {}

        /**
         * @hide
         */
        @Override
        public void addLayoutComponent(Component comp, Object constraints)
            {}

        /**
         * @hide
         */
        @Override
        public void removeLayoutComponent(Component comp)
            {}

        /**
         * @hide
         */
        @Override
        public Dimension preferredLayoutSize(Container parent)
        {
            // Width is the sum of the children's preferred widths and height the tallest preferred
            // height. For example, a 60x22 toggle and a 16x20 menu button give 76x22. Parent
            // insets are not added.
            int totalWidth = 0;
            int maxHeight = 0;

            int n = parent.getComponentCount();
            for (int i = 0; i < n; ++i) {
                Component child = parent.getComponent(i);
                Dimension d = child.getPreferredSize();
                totalWidth += d.width;
                maxHeight = Math.max(maxHeight, d.height);
            }

            return new Dimension(totalWidth, maxHeight);
        }

        /**
         * @hide
         */
        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
            // Minimum and maximum both equal the preferred size, so a layout that honours them
            // never stretches or shrinks the control.
            return preferredLayoutSize(parent);
        }

        /**
         * @hide
         */
        @Override
        public Dimension maximumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        /**
         * @hide
         */
        @Override
        public void layoutContainer(Container parent)
        {
            // Works in two passes: the first finds the tallest child, and the second places
            // children left to right from the container's top-left corner, each at its preferred
            // width and the common height. With the sizes above, the toggle gets (0,0,60,22) and
            // the menu button (60,0,16,22). The container's actual size is not consulted.
            int n = parent.getComponentCount();
            int[] widths = new int[n];
            int maxHeight = 0;
            int i;

            for (i = 0; i < n; ++i) {
                Component child = parent.getComponent(i);
                Dimension d = child.getPreferredSize();
                widths[i] = d.width;
                maxHeight = Math.max(maxHeight, d.height);
            }

            int x = 0;
            for (i = 0; i < n; ++i) {
                Component child = parent.getComponent(i);
                child.setBounds(x, 0, widths[i], maxHeight);
                x += widths[i];
            }
        }

        /**
         * @hide
         */
        @Override
        public float getLayoutAlignmentX(Container parent)
        {
            // Asks a box-style parent to align the control by its left side.
            return 0f;
        }

        /**
         * @hide
         */
        @Override
        public float getLayoutAlignmentY(Container parent)
        {
            // Asks a box-style parent to center the control vertically.
            return 0.5f;
        }

        /**
         * @hide
         */
        @Override
        public void invalidateLayout(Container parent)
            {}
    }

    /**
     * Toggle button which fills its content area when selected.
     */
    protected static final class ToggleButton extends JToggleButton 
    {
        /**
         * Turns off the look-and-feel content fill so paintComponent alone decides the background:
         * nothing when unselected, SELECTION_COLOR when selected.
         */
        public ToggleButton()
        {
            setContentAreaFilled(false);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // The fill stays inside the border's insets so the border lines remain visible. It
            // runs before super.paintComponent so the icon and text are drawn on top of it.
            if (isSelected()) {
                g.setColor(SELECTION_COLOR);

                Insets insets = getInsets();
                g.fillRect(insets.left, insets.top,
                           getWidth()-insets.left-insets.right,
                           getHeight()-insets.top-insets.bottom);
            }

            super.paintComponent(g);
        }

        /**
         * Fixed RGB fill for the selected state; it does not follow the look and feel.
         */
        private static final Color SELECTION_COLOR = new Color(184, 207, 229);
    }

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    protected ToolPosition position;
    /**
     * Created once in the constructor and never replaced in this class.
     */
    protected JToggleButton toggleButton;
    /**
     * Null when the control was built or re-initialised without a menu button; getMenuButton may
     * then return null, and the other uses here check for it.
     */
    protected JButton menuButton;
}
