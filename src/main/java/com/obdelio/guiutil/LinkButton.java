package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button which looks like a hyperlink: blue text, no border, no background, and a hand cursor.
 * It is typically used to open a documentation page.
 */
@SuppressWarnings("serial")
public class LinkButton extends JButton {
    private static final Color LINK_COLOR = new Color(0x00, 0x33, 0xCC);

    private static IconResource stockIcon;

    public LinkButton(String text, Icon icon) {
        super(text, icon);

        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        // With no border, no content area and zero margin, only the text and icon are painted, and
        // the clickable area fits tightly around them.
        setMargin(DialogUtil.INSETS0);
        setHorizontalAlignment(SwingConstants.LEADING);
        setForeground(LINK_COLOR);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Returns the shared icon of the links opening a page.
     */
    public static Icon getStockIcon() {
        // Created on the first call and then shared by all callers. The check is not synchronized,
        // so calls are expected from one thread, such as the event dispatch thread.
        if (stockIcon == null) {
            stockIcon = new IconResource(LinkButton.class, "link.png");
        }
        return stockIcon;
    }
}
