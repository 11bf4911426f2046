/*
 * A toggle action for overwrite mode whose icons are replaced by text icons showing localized
 * short labels, the overwrite label when selected and the insert label when not. Both are drawn in
 * a bold monospaced font with a 16×16 minimum size.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.TextIcon;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

public class ToggleOverwriteModeAction extends EditToggleAction
{
    public ToggleOverwriteModeAction()
    {                
        super("overwriteMode", "toggle", "isOn", "true", false);
        
        // Replace icon.

        String abbrev2 = Msg.msg("TOMA.overwriteAbbreviation");
        String abbrev1 = Msg.msg("TOMA.insertAbbreviation");
        
        int len2 = abbrev2.length();
        int len1 = abbrev1.length();
        // Trims both labels to a common length of at most 5 characters so the two icons match;
        // e.g. "OVER" and "INS" differ in length, so len is 3 and they become "OVE" and "INS".
        if(len2 > 5 || len1 > 5 || len2 != len1) {
            int len = Math.min(5, Math.min(len2, len1));
            if(len2 > len) {
                abbrev2 = abbrev2.substring(0, len);
            }
            if(len1 > len) {
                abbrev1 = abbrev1.substring(0, len);
            }
        }

        JLabel tmp = new JLabel();
        Color fg = tmp.getForeground();
        Color disabled = tmp.getBackground().darker();
        Font font = tmp.getFont();
        // Two points below the label's default size, but never below 10.
        font = new Font("Monospaced", Font.BOLD, Math.max(10, font.getSize()-2));
        Dimension size = new Dimension(16, 16);

        TextIcon selectedIcon = new TextIcon(abbrev2, font, fg, null, tmp);
        selectedIcon.setDisabledForeground(disabled);
        selectedIcon.setMinSize(size, tmp);
        setSelectedIcon(selectedIcon);

        TextIcon unselectedIcon = new TextIcon(abbrev1, font, fg, null, tmp);
        unselectedIcon.setDisabledForeground(disabled);
        unselectedIcon.setMinSize(size, tmp);
        setUnselectedIcon(unselectedIcon);

        // The action starts out showing the insert (unselected) icon.
        setIcon(unselectedIcon);
    }
}
