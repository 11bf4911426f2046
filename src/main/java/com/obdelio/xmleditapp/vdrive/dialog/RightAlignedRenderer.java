/*
 * Renders list cells as a multi-line label, shortening long entries by cutting out their middle
 * and right-aligning the cell drawn with a negative index. The normal and selection colors and the
 * width of 'x' are read from the list on the first call and cached in fields for every later cell.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class RightAlignedRenderer
    extends MultiLineLabel 
    implements ListCellRenderer<Object>
{
private Color fg;
private Color bg;
private Color selFg;
private Color selBg;
private int ex;

public RightAlignedRenderer()
{
    super("", LEFT, FLAT);
}

public Component getListCellRendererComponent(JList<?> list, 
                                  Object value, 
                                  int index, 
                                  boolean isSelected, 
                                  boolean cellHasFocus) 
{
    if (fg == null) {
        fg = list.getForeground();
        bg = list.getBackground();

        selFg = list.getSelectionForeground();
        selBg = list.getSelectionBackground();

        FontMetrics fm = list.getFontMetrics(list.getFont());
        ex = fm.charWidth('x');
        // A nonpositive width becomes -1, so the cap below stays at its default of 128 characters.
        if (ex <= 0) {
            // Should never happen.
            ex = -1;
        }
    }

    String label = (value == null) ? "" : value.toString();
    if (index >= 0) {
        // Not ideal, but good enough.

        int maxChars = 128;

        if (ex > 0) {
            // The cap leaves about six character widths of margin, e.g. a 400-pixel list with
            // 8-pixel characters gives (400 - 48) / 8 = 44; narrow lists still get at least 20.
            maxChars = (list.getWidth() - 6 * ex) / ex;

            if (maxChars < 20) {
                maxChars = 20;
            }            
        }

        final int n = label.length();
        if (n > maxChars) {
            // This keeps m - 1 leading characters, the ellipsis and m trailing ones, e.g. maxChars
            // 44, m 22: 21 + 1 + 22 = 44 characters.
            int m = maxChars / 2;

            StringBuilder buf = new StringBuilder();
            buf.append(label.substring(0, m-1));
            buf.append('\u2026'); // Ellipsis; horizontal ellipsis '...'
            buf.append(label.substring(n-m));
            label = buf.toString();
        }
    }

    setText(label);

    if (index < 0) {
        setAlignment(RIGHT);
        // On macOS this cell is made transparent and list rows opaque.
        if (SystemUtil.IS_MAC_OS) {
            setOpaque(false);
        }
    } else {
        setAlignment(LEFT);
        if (SystemUtil.IS_MAC_OS) {
            setOpaque(true);
        }
    }

    if (isSelected) {
        setForeground(selFg);
        setBackground(selBg);
    } else {
        setForeground(fg);
        setBackground(bg);
    }

    return this;
}
}
