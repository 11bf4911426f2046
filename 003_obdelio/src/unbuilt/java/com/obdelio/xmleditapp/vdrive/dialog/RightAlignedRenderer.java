/*
 * Provides one reusable label as the cell renderer for a list or combobox. The first call copies
 * the list's normal and selection colors and the width of 'x'. Every call then sets the text and
 * shortens popup rows that are too wide by cutting out their middle. It picks one alignment, and
 * on macOS one opacity, for the combobox's own display (index below zero) and another for popup
 * rows. Last, it applies the selected or unselected colors and returns itself.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

// JList ListCellRenderer which renders right-aligned text.
public class RightAlignedRenderer extends MultiLineLabel implements ListCellRenderer {
    private Color fg;
    private Color bg;
    private Color selFg;
    private Color selBg;

    // width of the letter 'x'
    private int ex;

    public RightAlignedRenderer() {
        super("", 1, 0);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, 
        int index, boolean isSelected, boolean cellHasFocus)
    {
        // Colors and ex are read only once, from the first list passed in; a null fg marks the
        // cache as still empty.
        if (this.fg == null) {
            this.fg = list.getForeground();
            this.bg = list.getBackground();
            this.selFg = list.getSelectionForeground();
            this.selBg = list.getSelectionBackground();

            this.ex = list.getFontMetrics(list.getFont()).charWidth('x');
            // A non-positive width is stored as -1, so the fixed 128-character limit below stays
            // in force.
            if (this.ex <= 0) {
                this.ex = -1;
            }
        }

        String s;
        if (value == null) {
            s = "";
        } else {
            s = value.toString();
        }

        if (index >= 0) {
            // Truncate long items of the popup list in their middle.

            int width = 128;
            if (this.ex > 0) {
                // number of 'x' characters fitting in the list, minus borders
                width = (list.getWidth()-20) / this.ex;
                if (width < 20) {
                    width = 20;
                }
            }

            int len = s.length();
            if (len > width) {
                // An 80-character item with width 50 keeps its first 24 characters, an ellipsis
                // and its last 25, 50 in all; at the minimum width of 20 it keeps 9 + 1 + 10.
                width /= 2;

                StringBuilder buffer = new StringBuilder();
                buffer.append(s.substring(0, width-1)); // leave room for ellipsis
                buffer.append('\u2026');
                buffer.append(s.substring(len-width));

                s = buffer.toString();
            }
        }
        
        setText(s);

        if (index < 0) {
            // Rendered Combobox
            
            setAlignment(2);
            
            if (SystemUtil.IS_MAC_OS) {
                setOpaque(false);
            }

        } else {
            // Popup
            
            setAlignment(1);
            
            if (SystemUtil.IS_MAC_OS) {
                setOpaque(true);
            }
        }

        if (isSelected) {
            setForeground(this.selFg);
            setBackground(this.selBg);
        } else {
            setForeground(this.fg);
            setBackground(this.bg);
        }

        return this;
    }
}
