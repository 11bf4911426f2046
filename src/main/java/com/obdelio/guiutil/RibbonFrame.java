package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A frame of a {@link Ribbon}: items (buttons, tools, groups of items laid out in a row)
 * stacked in columns, with an optional caption below them.
 * <p>An item goes below the previous one, unless the column would then become taller than the
 * maximum height, or would contain more items than the
 * <code>"RibbonFrame.maxSmallButtonsPerColumn"</code> client property of the ribbon allows. It
 * then starts a new column. A column break or a separator (a vertical line) also ends the
 * current column.
 */
@SuppressWarnings("serial")
public class RibbonFrame extends JPanel {
    private int hgap;
    private int vgap;
    /**
     * Integer.MAX_VALUE means no limit. Columns then break only on the item count, and the frame
     * is as tall as its tallest column.
     */
    private int maxHeight = Integer.MAX_VALUE;
    private JLabel caption;

    public RibbonFrame() {
        setLayout(new Layout());
        setOpaque(false);
        setAlignmentY(TOP_ALIGNMENT);
        setBorder(DialogUtil.pxEmptyBorder(2, 4, 2, 5));
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
    }

    /**
     * Sets the height of the columns, caption excluded.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Returns the height of a column of <code>rows</code> buttons having icons of
     * <code>iconSize</code> pixels (scaled), separated by the vertical gap.
     */
    public int computeMaxHeight(int rows, int iconSize) {
        int size = AWTUtil.px(iconSize);
        JButton prototype = new JButton(new PlaceholderIcon(size, size));
        // Configured like a real ribbon button so that its margin counts in the height.
        configureButton(prototype);

        // Example: 3 rows of buttons 24 pixels tall with a vgap of 2 give 3 * 24 + 2 * 2 = 76. The
        // vgap must be set before this is called.
        return rows * prototype.getPreferredSize().height + (rows - 1) * vgap;
    }

    public void setCaption(String text) {
        // The caption is created and added once; later calls only change its text. The layout
        // skips it among the items and places it below the columns.
        if (caption == null) {
            caption = new JLabel(text, SwingConstants.CENTER);
            Font font = caption.getFont();
            caption.setFont(font.deriveFont(Font.PLAIN, font.getSize2D() - 1));
            caption.setForeground(AWTUtil.changeBrightness(caption.getForeground(), 0.35f));
            add(caption);
        } else {
            caption.setText(text);
        }
    }

    /**
     * Gives a button the look of the ribbon: a small margin, and its border and background
     * shown only while the mouse is over it.
     */
    public static void configureButton(final AbstractButton button) {
        int margin = AWTUtil.px(2);
        button.setMargin(new Insets(margin, margin, margin, margin));
        button.setRolloverEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);

        // Border and background follow the rollover state, so they appear only while the mouse is
        // over the button.
        button.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                boolean over = button.getModel().isRollover();
                button.setBorderPainted(over);
                button.setContentAreaFilled(over);
            }
        });
    }

    // -----------------------------------------------------------------------
    // Items
    // -----------------------------------------------------------------------

    /** Marks the end of a column. */
    private static final class ColumnBreak extends JComponent {
    }

    public void addSeparator() {
        add(new JSeparator(SwingConstants.VERTICAL));
    }

    public void addColumnBreak() {
        // The break is never given bounds; the layout only checks its type.
        add(new ColumnBreak());
    }

    /**
     * Adds an empty item having the size of a small button.
     */
    public void addPlaceholder() {
        add(createPlaceholder());
    }

    private Component createPlaceholder() {
        // A square as wide and tall as a one-row column of buttons with 16-pixel icons.
        int size = computeMaxHeight(1, 16);
        return Box.createRigidArea(new Dimension(size, size));
    }

    /**
     * Adds an item which is a group of items laid out in a row, and returns this group. Items
     * are added to the group using the methods having a group argument.
     */
    public Container addGroup() {
        JPanel group = new JPanel();
        group.setLayout(new BoxLayout(group, BoxLayout.X_AXIS));
        group.setOpaque(false);
        group.setAlignmentX(LEFT_ALIGNMENT);
        add(group);
        return group;
    }

    public void add(Container group, Component item) {
        group.add(item);
    }

    public void addSeparator(Container group) {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        // An unbounded maximum height lets the group's BoxLayout stretch the separator to the
        // height of the row.
        separator.setMaximumSize(new Dimension(separator.getPreferredSize().width,
                                               Integer.MAX_VALUE));
        group.add(separator);
    }

    public void addGap(Container group) {
        group.add(Box.createRigidArea(new Dimension(AWTUtil.px(4), 0)));
    }

    public void addPlaceholder(Container group) {
        group.add(createPlaceholder());
    }

    // -----------------------------------------------------------------------
    // Painting
    // -----------------------------------------------------------------------

    /**
     * A line at the right edge separates this frame from the next one.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        g.setColor(AWTUtil.toBorderColor(getBackground()));
        Insets insets = getInsets();
        // The line lies inside the right inset and between the top and bottom insets, so it never
        // covers items.
        g.drawLine(getWidth() - 1, insets.top, getWidth() - 1,
                   getHeight() - insets.bottom - 1);
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    private int getMaxItemsPerColumn() {
        Container parent = getParent();
        // Only the direct parent is asked. A missing property, a non-Integer value or a parent
        // that is not a JComponent means no limit.
        if (parent instanceof JComponent) {
            Object value = ((JComponent) parent).getClientProperty(
                "RibbonFrame.maxSmallButtonsPerColumn");
            if (value instanceof Integer) {
                return (Integer) value;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Lays out the items (when <code>apply</code> is true) and returns the preferred size.
     */
    private Dimension layoutItems(boolean apply) {
        Insets insets = getInsets();
        int maxItems = getMaxItemsPerColumn();
        int top = insets.top;

        // The tallest column, when there is no maximum height.
        int columnsHeight = 0;

        int x = insets.left;
        int y = top;
        int columnWidth = 0;
        int columnItems = 0;

        int count = getComponentCount();
        for (int i = 0; i < count; ++i) {
            Component item = getComponent(i);
            if (item == caption) {
                continue;
            }

            // A break or separator only closes a column that has items, so repeated breaks never
            // make empty columns.
            if (item instanceof ColumnBreak || item instanceof JSeparator) {
                if (columnItems > 0) {
                    x += columnWidth + hgap;
                    y = top;
                    columnWidth = 0;
                    columnItems = 0;
                }

                if (item instanceof JSeparator) {
                    int width = item.getPreferredSize().width;
                    if (apply) {
                        // Spans the actual height of the frame above the caption; on a
                        // preferred-size pass only its width counts.
                        item.setBounds(x, top, width, Math.max(0, getHeight() - top -
                                                                  insets.bottom - captionHeight()));
                    }
                    x += width + hgap;
                }
                continue;
            }

            Dimension d = item.getPreferredSize();
            // The first item of a column is always placed, even if it alone is taller than
            // maxHeight, so no column is ever left empty.
            if (columnItems > 0 &&
                (y + d.height > top + maxHeight || columnItems >= maxItems)) {
                x += columnWidth + hgap;
                y = top;
                columnWidth = 0;
                columnItems = 0;
            }

            if (apply) {
                item.setBounds(x, y, d.width, d.height);
            }

            y += d.height;
            // Measured before the vgap is added, so the tallest column has no trailing gap.
            columnsHeight = Math.max(columnsHeight, y - top);
            y += vgap;
            columnWidth = Math.max(columnWidth, d.width);
            ++columnItems;
        }

        // Example: columns 30 and 20 wide with hgap 4 and left inset 4 end at x = 4 + 30 + 4 = 38,
        // giving 38 + 20 - 4 = 54.
        int itemsWidth = x + columnWidth - insets.left;
        // With no items at all, itemsWidth is 0 and stays 0.
        if (columnItems == 0 && itemsWidth > 0) {
            // No trailing gap after the last column or separator.
            itemsWidth -= hgap;
        }

        // With a maximum height every frame reports it in full, so frames with the same maximum
        // are equally tall above their captions.
        int itemsHeight = (maxHeight == Integer.MAX_VALUE) ? columnsHeight : maxHeight;

        int width = itemsWidth;
        if (caption != null) {
            Dimension d = caption.getPreferredSize();
            width = Math.max(width, d.width);
            if (apply) {
                // The caption spans the whole inner width, so its centered text is centered in the
                // frame even when the frame is wider than the caption.
                caption.setBounds(new Rectangle(insets.left, top + itemsHeight + vgap,
                                                Math.max(width, getWidth() - insets.left -
                                                         insets.right),
                                                d.height));
            }
        }

        return new Dimension(width + insets.left + insets.right,
                             itemsHeight + captionHeight() + insets.top + insets.bottom);
    }

    private int captionHeight() {
        // Includes the vgap between the columns and the caption.
        return (caption == null) ? 0 : vgap + caption.getPreferredSize().height;
    }

    private final class Layout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            return layoutItems(false);
        }

        public Dimension minimumLayoutSize(Container parent) {
            // The minimum equals the preferred size, so the frame is never squeezed.
            return layoutItems(false);
        }

        public void layoutContainer(Container parent) {
            layoutItems(true);
        }
    }

    /**
     * A frame never grows larger than its preferred size.
     */
    @Override
    public Dimension getMaximumSize() {
        // This keeps the ribbon's BoxLayout from stretching frames to fill the row.
        return getPreferredSize();
    }
}
