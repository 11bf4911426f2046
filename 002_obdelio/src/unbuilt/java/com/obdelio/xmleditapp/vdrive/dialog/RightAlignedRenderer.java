/*
 * Renders list and combo-box cells as a MultiLineLabel, and shortens long list texts in the middle
 * with an ellipsis so that both their start and their end stay visible. The list's colors and the
 * pixel width of an 'x' are read on the first call and reused on every later call. The number of
 * characters a cell can show comes from that 'x' width. An index below zero gets the combo-editor
 * alignment and is never shortened.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class RightAlignedRenderer extends MultiLineLabel
    implements ListCellRenderer {

    public RightAlignedRenderer() {
        super("", 1, 0);
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
        // Colors and character width are captured only once, on the first call; fg stays null
        // until then.
        if (fg == null) {
            fg = list.getForeground();
            bg = list.getBackground();
            selFg = list.getSelectionForeground();
            selBg = list.getSelectionBackground();

            FontMetrics fm = list.getFontMetrics(list.getFont());
            ex = fm.charWidth('x');
            // A zero or negative width is stored as -1, so the shortening below uses a fixed 128
            // characters instead of dividing by zero.
            if (ex <= 0) {
                ex = -1;
            }
        }

        String text = (value == null) ? "" : value.toString();

        if (index >= 0) {
            // Shorten the list cells only.
            int width = 128;
            if (ex > 0) {
                width = (list.getWidth() - 20)/ex;
                if (width < 20) {
                    width = 20;
                }
            }

            int len = text.length();
            if (len > width) {
                // Example: a list 420 pixels wide with ex 8 gives width (420-20)/8 = 50; a
                // 70-character text gives n 25 and keeps 24 leading characters, the ellipsis and
                // 25 trailing ones, 50 in all. Width is never below 20, so n - 1 is at least 9.
                int n = width/2;
                
                StringBuilder buffer = new StringBuilder();
                buffer.append(text.substring(0, n - 1));
                buffer.append('\u2026'); // &hellip;
                buffer.append(text.substring(len - n));
                
                text = buffer.toString();
            }
        } 

        setText(text);

        // On Mac OS the editor cell is transparent and list cells are opaque.
        if (index < 0) {
            // JComboBox editor.
            setAlignment(2);
            if (SystemUtil.IS_MAC_OS) {
                setOpaque(false);
            }
        } else {
            setAlignment(1);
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

    private Color fg;
    private Color bg;
    private Color selFg;
    private Color selBg;
    /**
     * Pixel width of 'x' in the list font, or -1 when the font reports no usable width.
     */
    private int ex;
}
