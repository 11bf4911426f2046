/*
 * Gives a multi-line label a smaller font and a bluish hint color, both worked out from the base
 * label font and background. They are computed once, on first need, into static fields that every
 * instance shares.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Font;

/**
 * A JLabel with hint colors.
 *
 */
public class HintLabel extends MultiLineJLabel {
    protected static Font hintFont;
    protected static Color hintForeground;

    public HintLabel() {
        this("");
    }

    public HintLabel(String text) {
        this(text, 1);
    }

    public HintLabel(String text, int columns) {
        this(text, columns, 0);
    }

    public HintLabel(String text, int columns, int rows) {
        super(text, columns, rows);

        // The first label built fills the shared hint font and color; later labels reuse them.
        if (hintFont == null) {
            init();
        }

        setFont(hintFont);
        setForeground(hintForeground);
    }

    protected static void init() {
        // The hint values are derived from the base label font and background, so those must be
        // set up first.
        if (labelFont == null) {
            MultiLineJLabel.init();
        }

        // Smaller font.
        hintFont = new Font(labelFont.getFamily(), Font.PLAIN,
                Math.max(10, labelFont.getSize() - 2));

        // The font size is the label size minus 2, but at least 10 (13 gives 11, 11 gives 10). The
        // color darkens the background twice, then keeps blue at 192 or more.
        hintForeground = labelBackground.darker().darker();
        hintForeground = new Color(hintForeground.getRed(),
                hintForeground.getGreen(), Math.max(192,
                        hintForeground.getBlue()));
    }

    // ---------------------------------------------------------------------

    public static Font getHintFont() {
        // Lets callers get the hint values before any HintLabel exists.
        if (hintFont == null) {
            init();
        }

        return hintFont;
    }

    public static Color getHintForeground() {
        if (hintForeground == null) {
            init();
        }

        return hintForeground;
    }
}
