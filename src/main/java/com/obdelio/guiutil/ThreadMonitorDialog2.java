package com.obdelio.guiutil;

import com.obdelio.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A {@link ThreadMonitorDialog} whose message area shows each message in the color of its log
 * level: errors in red, warnings in orange, verbose and debug messages in gray, other messages in
 * the normal text color.
 */
@SuppressWarnings("serial")
public class ThreadMonitorDialog2 extends ThreadMonitorDialog {
    public ThreadMonitorDialog2(Dialog owner, String title, String subTitle,
                                int messageRows, int messageCols,
                                boolean withProgressBar) {
        super(owner, title, subTitle, messageRows, messageCols, withProgressBar);
    }

    public ThreadMonitorDialog2(Component owner, String title, String subTitle,
                                int messageRows, int messageCols,
                                boolean withProgressBar) {
        super(owner, title, subTitle, messageRows, messageCols, withProgressBar);
    }

    @Override
    protected JTextComponent createMessages(int rows, int cols) {
        JTextPane pane = new JTextPane();

        // Same font as the plain message area of the base class.
        Font font = pane.getFont();
        // The size is 2 points smaller but never below 10: 12 gives 10, 11 gives 10, 16 gives 14.
        pane.setFont(new Font(font.getFamily(), Font.PLAIN,
                              Math.max(10, font.getSize()-2)));
        pane.setEditable(false);

        return pane;
    }

    /**
     * A JTextPane has no rows and columns: the scroller is given the size of that many rows and
     * columns of the message font.
     */
    @Override
    protected JScrollPane createMessagesScroller(JTextComponent messages,
                                                 int rows, int cols) {
        JScrollPane scroller = new JScrollPane(messages);

        // The width of 'm', a wide letter, is taken as one column, so that many columns of most
        // text fit. For example, 10 rows of a 15-pixel line height ask for 150 pixels plus the
        // insets.
        FontMetrics fm = messages.getFontMetrics(messages.getFont());
        Insets insets = scroller.getInsets();
        scroller.setPreferredSize(new Dimension(
            cols * fm.charWidth('m') + insets.left + insets.right,
            rows * fm.getHeight() + insets.top + insets.bottom));

        return scroller;
    }

    @Override
    protected void doSetMessage(String message, Log.Level logLevel) {
        // Setting a message replaces the whole text, so the whole document is colored from 0.
        super.doSetMessage(message, logLevel);

        if (messages != null) {
            colorText(0, messages.getDocument().getLength(), logLevel);
        }
    }

    @Override
    protected void doAppendMessage(String message, Log.Level logLevel) {
        // With no message area there is nothing to append to, so the base class is not called
        // either.
        if (messages == null) {
            return;
        }

        // The length is taken before the append so only the new text is colored and earlier
        // messages keep their own colors.
        int start = messages.getDocument().getLength();
        super.doAppendMessage(message, logLevel);
        colorText(start, messages.getDocument().getLength() - start, logLevel);
    }

    private void colorText(int start, int length, Log.Level logLevel) {
        Color color = getLevelColor(logLevel);
        if (color == null) {
            return;
        }

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, color);
        ((StyledDocument) messages.getDocument()).setCharacterAttributes(
            start, length, attrs, false);
    }

    /**
     * Returns the color of the messages having the specified level; null for the normal text
     * color.
     */
    protected static Color getLevelColor(Log.Level logLevel) {
        // A null level throws NullPointerException here.
        switch (logLevel) {
        case ERROR:
            return ERROR_COLOR;
        case WARNING:
            return WARNING_COLOR;
        case VERBOSE:
        case DEBUG:
            return VERBOSE_COLOR;
        default:
            return null;
        }
    }

    private static final Color ERROR_COLOR = new Color(0xC0, 0x00, 0x00);
    private static final Color WARNING_COLOR = new Color(0xC0, 0x60, 0x00);
    private static final Color VERBOSE_COLOR = new Color(0x70, 0x70, 0x70);
}
