/*
 * Provides a preferences sheet with one checkbox that controls whether applying XML source changes
 * asks for confirmation. createPane builds the pane, fillPane loads the stored setting, and
 * validatePane saves it. focusPane, fillPane and validatePane all use the checkbox that createPane
 * assigns, so createPane must run before them.
 */
package com.obdelio.xmleditext.edit_source;

import java.awt.BorderLayout;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import javax.swing.JCheckBox;

/**
 * Options applying to this extension.
 */
public final class EditSourceOptions extends PreferencesSheet
{
    private JCheckBox confirmApplyXMLSourceChanges;

    public EditSourceOptions()
    {
        super("editSource", Msg.msg("editSource"));
    }

    protected PreferencesSheetPane createPane() 
    {
        PreferencesSheetPane p = new PreferencesSheetPane(
                                    DialogUtil.pxBorderLayout(5, 5));
        p.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));
        
        confirmApplyXMLSourceChanges = new JCheckBox(
                                Msg.msg("confirmApplyXMLSourceChanges"));
        p.add(confirmApplyXMLSourceChanges, BorderLayout.CENTER);

        return p;
    }

    public void focusPane() 
    {
        confirmApplyXMLSourceChanges.requestFocus();
    }

    public void fillPane(Preferences prefs) 
    {
        // When the key has not been stored yet, confirmation defaults to on.
        confirmApplyXMLSourceChanges.setSelected(
            prefs.getBoolean("confirmApplyXMLSourceChanges", true));
    }

    public boolean validatePane(Preferences prefs) 
    {
        prefs.putBoolean(
            "confirmApplyXMLSourceChanges", confirmApplyXMLSourceChanges.isSelected());
        // A single boolean cannot be invalid, so the sheet is always accepted.
        return true;
    }
}
