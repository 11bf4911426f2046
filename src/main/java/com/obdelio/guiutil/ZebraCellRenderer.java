package com.obdelio.guiutil;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer which paints the cells of the unselected odd rows on the background
 * {@link ZebraRenderer#getAlternateBackground} computes from the table's background.
 */
@SuppressWarnings("serial")
public class ZebraCellRenderer extends DefaultTableCellRenderer {
    /**
     * Odd rows are counted by view index, so rows 1, 3, 5 get the alternate background whatever
     * the model order. Selected cells still get the table's selection colors from the superclass.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        // Set before the superclass paints an unselected cell, which uses the background last
        // given to setBackground.
        setBackground((row % 2 == 1) ?
                      ZebraRenderer.getAlternateBackground(table.getBackground()) :
                      table.getBackground());

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                                                   row, column);
    }
}
