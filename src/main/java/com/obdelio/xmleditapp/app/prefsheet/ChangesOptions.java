/*
 * Edits the single boolean preference "autoDiffSupport", shown as a checkbox with a hint that
 * changing it needs an application restart. fillPane reads it with false as the default, and
 * validatePane writes the checkbox state back and always accepts. createPane must run first, since
 * it creates the checkbox the other methods use.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

/**
 * "Options=>Changes" preference sheet.
 */
public class ChangesOptions extends PreferencesSheet
{
  public ChangesOptions()
    {
        super("changes", Msg.msg("changes.title"));
    }

  protected PreferencesSheetPane createPane()
  {
    // Create pane

    PreferencesSheetPane pane = new PreferencesSheetPane
			(new GridBagLayout());

    // Create a vertical box layout:
    // - top, autoDiffSupport preference at west
    
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.insets.top = 5;
    gbc.insets.left = 5;
    gbc.insets.right = 5;
    
    gbc.anchor = GridBagConstraints.WEST;

    autoDiffSupport = new JCheckBox (Msg.msg("changes.autoDiffSupport"));
    
    gbc.gridx = gbc.gridy = 0;
    pane.add(autoDiffSupport, gbc);
              
    HintLabel warning = new HintLabel(Msg.msg("needAppRestart"));

    gbc.gridy++;
    // The small top inset keeps the hint close to the checkbox it describes.
    gbc.insets.top = 1;
    gbc.insets.bottom = 5;
    pane.add(warning, gbc);

    return pane;
  }

  //---------------------------------------------------------------------

  public void focusPane ()
  {
    autoDiffSupport.requestFocus();
  }

  public void fillPane (Preferences prefs)
  {
        autoDiffSupport.setSelected(prefs.getBoolean("autoDiffSupport", 
                            false));
  }

    public boolean validatePane (Preferences prefs)
  {
        prefs.putBoolean("autoDiffSupport", autoDiffSupport.isSelected());

        return true;
  }

  //---------------------------------------------------------------------

    private JCheckBox autoDiffSupport;
}
