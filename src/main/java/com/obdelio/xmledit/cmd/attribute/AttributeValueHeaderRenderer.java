/*
 * Decorates the header of the attribute table's Value column with a menu icon drawn against the
 * header's right edge. The renderer asks the wrapped delegate for its header component and, when
 * that is a JLabel, attaches a MenuIcon and places the text before it. MenuIcon paints a two-line
 * vertical separator followed by the image loaded from attributeVisibilityMenu.png, and
 * getButtonWidth reports the width of that separator-plus-image area. The padding sizes are
 * static, shared by every MenuIcon and computed through AWTUtil.px by the first instance created.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Put a menu icon on the table's header for the Value column.
 */
final class AttributeValueHeaderRenderer implements TableCellRenderer {
    /**
     * Header renderer that builds the actual component; this class only adds the icon to what it
     * returns.
     */
    final public TableCellRenderer delegate;

    private final MenuIcon menuIcon;

    public AttributeValueHeaderRenderer(TableCellRenderer delegate) {
        this.delegate = delegate;
        menuIcon = new MenuIcon(new IconResource(AttributeValueHeaderRenderer.class,
                                                 "attributeVisibilityMenu.png"));
    }

    /**
     * Width of the area from the separator to the header's right edge, which is where MenuIcon
     * paints regardless of the label layout.
     */
    public int getButtonWidth() {
        return menuIcon.getActiveWidth();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        Component c = delegate.getTableCellRendererComponent(table, value,
                                                             isSelected,
                                                             hasFocus, row, column);
        // Components other than JLabel are returned unchanged, without the icon. The disabled icon
        // is set as well, so a disabled header still shows the menu image.
        if (c instanceof JLabel) {
            JLabel label = (JLabel) c;
            label.setIcon(menuIcon);
            label.setDisabledIcon(menuIcon);
            // LEADING places the header text before the icon.
            label.setHorizontalTextPosition(SwingConstants.LEADING);
        }

        return c;
    }

    private static final class MenuIcon implements Icon {
        public final Icon clientIcon;
        public final int clientIconWidth;
        public final int clientIconHeight;
        public final Icon clientDisabledIcon;

        /**
         * Zero marks these as not yet computed; the constructor fills all four together the first
         * time.
         */
        private static int VERTICAL_PADDING;
        private static int HORIZONTAL_PADDING;
        private static int SEPARATOR_WIDTH;
        private static int SEPARATOR_GAP;

        public MenuIcon(Icon clientIcon) {
            this.clientIcon = clientIcon;
            clientIconWidth = clientIcon.getIconWidth();
            clientIconHeight = clientIcon.getIconHeight();
            clientDisabledIcon = clientIcon;

            if (VERTICAL_PADDING == 0) {
                VERTICAL_PADDING = AWTUtil.px(2);
                HORIZONTAL_PADDING = AWTUtil.px(4);
                SEPARATOR_WIDTH = AWTUtil.px(2);
                SEPARATOR_GAP = AWTUtil.px(2);
            }
        }

        /**
         * Example: with separator 2, gap 2, padding 4 and a 16-pixel-wide image, this is 2 + 2 +
         * 16 + 4 = 24.
         */
        public int getActiveWidth() {
            return (SEPARATOR_WIDTH + SEPARATOR_GAP + clientIconWidth +
                    HORIZONTAL_PADDING);
        }

        /**
         * Adds one more padding on the left, so in the same example the label reserves 28 pixels
         * while only the rightmost 24 are painted.
         */
        public int getIconWidth() {
            return HORIZONTAL_PADDING + getActiveWidth();
        }

        public int getIconHeight() {
            // Image height plus one padding above and one below.
            return clientIconHeight + 2*VERTICAL_PADDING;
        }

        /**
         * The incoming x is replaced: drawing is anchored to the component's right edge, so the
         * separator sits getActiveWidth() pixels from it wherever the label placed the icon.
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Location of the separator.
            x = c.getWidth() - getActiveWidth();

            Color borderColor = AWTUtil.toBorderColor(c.getBackground());

            g.setColor(borderColor);
            g.drawLine(x, y, x, y + getIconHeight() - 1);

            // The second separator line, one pixel to the right, is drawn in a highlight colour
            // derived from the same background.
            ++x;

            Color highlightColor = AWTUtil.toHighlightColor(c.getBackground());

            g.setColor(highlightColor);
            g.drawLine(x, y, x, y + getIconHeight() - 1);

            // Skips the highlight line and the gap; the image then ends HORIZONTAL_PADDING short
            // of the right edge.
            x += (1 + SEPARATOR_GAP);

            // The disabled image is used for a disabled component; the constructor set it to the
            // same icon as the enabled one.
            Icon icon = !c.isEnabled() ? clientDisabledIcon : clientIcon;
            icon.paintIcon(c, g, x, y + VERTICAL_PADDING);
        }
    }
}
