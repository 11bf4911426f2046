/*
 * JTable for the attribute model that installs the custom header and shows long attribute values
 * as tool tips. Values of 16 to 128 characters are shown whole, and longer ones are shortened
 * around an ellipsis.
 */
package com.obdelio.xmledit.cmd.attribute;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

final class AttributeTable extends JTable
{
    public AttributeTable(AttributeTableModel model)
    {
        super(model);

        setToolTipText(""); // Enables tool tips.
    }

    // Override
    protected JTableHeader createDefaultTableHeader() 
    {
        return new AttributeTableHeader(columnModel);
    }

    // Override
    public String getToolTipText(MouseEvent e) 
    {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        if (row < 0) {
            // Not over cell.
            return null;
        }

        AttributeTableModel model = (AttributeTableModel) getModel();
        // Column 0 is used because the model returns the same AttributeInfo for both columns of a
        // row.
        AttributeInfo info = (AttributeInfo) model.getValueAt(row, 0);
        String value = info.value;
        // Unset attributes get no tool tip.
        if (value == null) {
            return null;
        }
            
        int n = value.length();
        if (n <= 15) { // Arbitrary.
            return null;
        } else if (n <= 128) {
            return value;
        } else {
            return shortenToolTip(value, 128); // Arbitrary.
        }
    }

    public static String shortenToolTip(String tip, int maxLength)
    {
        assert(maxLength >= 3);

        int n = tip.length();
        if (n <= maxLength) {
            return tip;
        }

        StringBuilder buf = new StringBuilder();
        // Example with n=200 and maxLength=128: half=64, so the result is characters 0-63, an
        // ellipsis, then the last 65 characters (from index 135).
        int half = maxLength/2;

        buf.append(tip.substring(0, half));
        buf.append('\u2026'); // Ellipsis.
        buf.append(tip.substring(n - half - 1));

        return buf.toString();
    }
}
