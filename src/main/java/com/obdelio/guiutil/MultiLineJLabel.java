package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A label which may span several lines: a read-only, word-wrapping text
 * area which looks like a {@link javax.swing.JLabel}.
 */
public class MultiLineJLabel extends JTextArea {
    protected static Font labelFont;
    protected static Color labelForeground;
    protected static Color labelBackground;

    /**
     * Creates a label with the specified text, one preferred line and the
     * default (leading) alignment.
     */
    public MultiLineJLabel(String text) {
        // Alignment 0 takes the leading case, as does any value other than RIGHT or TRAILING.
        this(text, 1, 0);
    }

    /**
     * Creates a label with the specified text and horizontal alignment.
     */
    public MultiLineJLabel(String text, int alignment) {
        this(text, 1, alignment);
    }

    /**
     * Creates a label.
     * 
     * @param text the text of this label
     * @param prefLines preferred number of lines of this label
     * @param alignment horizontal alignment: 0 (the default), 
     * <code>SwingConstants.LEFT</code> or <code>LEADING</code> align the
     * text on the leading side; <code>RIGHT</code> or <code>TRAILING</code>
     * on the trailing side
     */
    public MultiLineJLabel(String text, int prefLines, int alignment) {
        // Zero columns: the width comes from getPreferredSize, not from a column count.
        super(text, prefLines, 0);

        // The label look is read once, from the look and feel that is current at the first
        // construction. A later change of look and feel is not picked up.
        if (labelFont == null) {
            init();
        }

        setEditable(false);
        setFocusable(false);
        // Not opaque, so the parent's background shows through, as it does behind a JLabel.
        setOpaque(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(BorderFactory.createEmptyBorder());
        setFont(labelFont);
        setForeground(labelForeground);
        setBackground(labelBackground);

        if (alignment == SwingConstants.RIGHT || 
            alignment == SwingConstants.TRAILING) {
            // Right alignment is obtained through right-to-left orientation. Every other alignment
            // value keeps the default orientation.
            setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
    }

    /**
     * Returns the size of the text as written: as wide as its widest line
     * and as high as its number of lines (at least the preferred number of
     * lines). A wrapping text area has otherwise no natural width.
     */
    @Override
    public Dimension getPreferredSize() {
        // A size set explicitly wins over the computed one.
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }

        FontMetrics metrics = getFontMetrics(getFont());
        // The limit -1 keeps trailing empty strings, so "a\n" counts as two lines. An empty text
        // gives one line of width 0.
        String[] lines = getText().split("\n", -1);
        double width = 0;
        for (String line : lines) {
            width = Math.max(width, getFont().getStringBounds(
                line, metrics.getFontRenderContext()).getWidth());
        }
        // For example, 3 lines with getRows() 1 and a font height of 16 give 48 pixels. Wrapping
        // is not taken into account.
        int height = Math.max(getRows(), lines.length) * metrics.getHeight();

        Insets insets = getInsets();
        // One more pixel: the text is laid out at fractional positions.
        return new Dimension((int) Math.ceil(width) + 1 + insets.left + insets.right, 
                             height + insets.top + insets.bottom);
    }

    /**
     * Reads the font and colors of labels from the current look and feel.
     */
    protected static void init() {
        // Any of these may be null if the look and feel lacks the key. The getters then call init
        // again on every call.
        labelFont = UIManager.getFont("Label.font");
        labelForeground = UIManager.getColor("Label.foreground");
        labelBackground = UIManager.getColor("Label.background");
    }

    /**
     * Returns the font used by labels.
     */
    public static Font getLabelFont() {
        if (labelFont == null) {
            init();
        }
        return labelFont;
    }

    /**
     * Returns the foreground color used by labels.
     */
    public static Color getLabelForeground() {
        if (labelForeground == null) {
            init();
        }
        return labelForeground;
    }

    /**
     * Returns the background color used by labels.
     */
    public static Color getLabelBackground() {
        if (labelBackground == null) {
            init();
        }
        return labelBackground;
    }
}
