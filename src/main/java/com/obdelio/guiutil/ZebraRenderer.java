package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A list cell renderer which paints the unselected odd rows on a background slightly different
 * from the list's background, making long rows easier to follow.
 */
@SuppressWarnings("serial")
public class ZebraRenderer extends DefaultListCellRenderer {
    /**
     * A renderer which may be shared by lists needing nothing more.
     */
    public static final ZebraRenderer INSTANCE = new ZebraRenderer();

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        // Called first: the superclass sets the selected, drop-target or list background, and the
        // code below replaces it only for unselected odd rows.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // A drop location is painted like a selection by the superclass.
        JList.DropLocation dropLocation = list.getDropLocation();
        boolean isDropTarget = dropLocation != null && !dropLocation.isInsert() &&
            dropLocation.getIndex() == index;

        if (!isSelected && !isDropTarget && index % 2 == 1) {
            setBackground(getAlternateBackground(list.getBackground()));
        }

        return this;
    }

    /**
     * Returns the background of odd rows: <code>background</code> made a little darker, or a
     * little lighter when <code>background</code> is dark.
     */
    public static Color getAlternateBackground(Color background) {
        float[] hsb = Color.RGBtoHSB(background.getRed(), background.getGreen(),
                                     background.getBlue(), null);
        // Brightness is hsb[2], from 0 to 1. A dark background such as black (0.0) gets a delta of
        // +0.08, and a light one such as white (1.0) gets -0.05.
        float delta = (hsb[2] < 0.5f) ? 0.08f : -0.05f;
        return AWTUtil.changeBrightness(background, delta);
    }
}
