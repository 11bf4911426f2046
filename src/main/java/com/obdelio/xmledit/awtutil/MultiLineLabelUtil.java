/*
 * Builds MultiLineLabel instances styled like a default Swing JLabel: plain labels take its font
 * and colors, and help labels take a smaller bold font and a derived color. The style values are
 * read once, on first use, from a throwaway JLabel and kept in static fields for all later labels.
 */
package com.obdelio.xmledit.awtutil;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public final class MultiLineLabelUtil {

    static private Font  labelFont = null;
    static private Color labelForeground = null;
    static private Color labelBackground = null;

    static private Font  helpFont = null;
    static private Color helpForegound = null;

    /**
     * Fills all five fields at once, so any one null check in the public methods is enough to
     * trigger it.
     */
    static private void initialize() {
        JLabel label = new JLabel("template");
        labelFont = label.getFont();
        labelForeground = label.getForeground();
        labelBackground = label.getBackground();

        // Help font is bold and 2 points smaller, but never below 10. For example, 12 gives 10,
        // and 11 also gives 10.
        helpFont = new Font(labelFont.getFamily(), Font.BOLD, Math.max(10, labelFont.getSize() - 2));
        // Help color is the label background darkened twice, with its blue component raised to at
        // least 0xC0.
        helpForegound = labelBackground.darker().darker();
        helpForegound = new Color(helpForegound.getRed(), helpForegound.getGreen(), Math.max(0xc0, helpForegound.getBlue()));
    }

    static public MultiLineLabel newLabel(String text) {
        if (labelFont == null) {
            initialize();
        }

        MultiLineLabel label = new MultiLineLabel(text);
        label.setFont(labelFont);
        label.setForeground(labelForeground);
        label.setBackground(labelBackground);

        return label;
    }

    static public MultiLineLabel newHelpLabel(String text) {
        // Checks helpFont rather than labelFont, but initialize sets both, so either field
        // reflects whether it has run.
        if (helpFont == null) {
            initialize();
        }

        MultiLineLabel label = new MultiLineLabel(text);
        label.setFont(helpFont);
        label.setForeground(helpForegound);
        label.setBackground(labelBackground);

        return label;
    }

    static public Color getHelpColor() {
        if (helpForegound == null) {
            initialize();
        }
        return helpForegound;
    }
}
