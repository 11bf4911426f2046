/*
 * Builds a toggle action whose icons are short text labels: the overwrite abbreviation when
 * selected and the insert abbreviation when not. Both use a bold monospaced font one size smaller
 * than a label's, with a darker-background colour when disabled.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

public class ToggleOverwriteModeAction extends EditToggleAction
{
  public ToggleOverwriteModeAction() {
    super("overwriteMode", "toggle", "isOn", "true", false);
    
    int maxW = 5;
    String overwriteAbbrev = Msg.msg("TOMA.overwriteAbbreviation");
    String insertAbbrev = Msg.msg("TOMA.insertAbbreviation");
    int w1 = overwriteAbbrev.length();
    int w2 = insertAbbrev.length();
    
    // Cuts both abbreviations to one common length of at most 5, so the two icons are the same
    // width. Lengths 9 and 6 give 5, and lengths 3 and 4 give 3.
    if (w1 > maxW || w2 > maxW || w1 != w2) {
      int minW = Math.min(maxW, Math.min(w1, w2));
			
      if (w1 > minW) {
	overwriteAbbrev = overwriteAbbrev.substring(0, minW);
      }
			
      if (w2 > minW) {
	insertAbbrev = insertAbbrev.substring(0, minW);
      }
    }
    
    JLabel ref = new JLabel();
    Color fg = ref.getForeground();
    Color disabledFg = ref.getBackground().darker();
    Font font = ref.getFont();
    font = new Font("Monospaced", Font.BOLD, font.getSize()-1);
    Dimension minSize = DialogUtil.pxDimension(16, 16);
    TextIcon icon;
    
    icon = new TextIcon(overwriteAbbrev, font, fg, null, ref);
    icon.setDisabledForeground(disabledFg);
    icon.setMinSize(minSize, ref);
    setSelectedIcon(icon);
    
    icon = new TextIcon(insertAbbrev, font, fg, null, ref);
    icon.setDisabledForeground(disabledFg);
    icon.setMinSize(minSize, ref);
    setUnselectedIcon(icon);
    
    // Until a selection state is applied, the action shows the insert icon.
    setIcon(icon);
  }
}
