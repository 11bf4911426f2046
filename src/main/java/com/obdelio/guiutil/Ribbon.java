package com.obdelio.guiutil;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A ribbon: a row of {@link RibbonFrame}s, each one a captioned group of buttons and tools laid
 * out in columns.
 * <p>Client property <code>"RibbonFrame.maxSmallButtonsPerColumn"</code> (an Integer) of the
 * ribbon limits the number of items the frames of this ribbon put in a column.
 */
@SuppressWarnings("serial")
public class Ribbon extends JPanel {
    public Ribbon() {
        // Frames are placed left to right. RibbonFrame's top alignment lines up frames of
        // different heights at their tops.
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }
}
