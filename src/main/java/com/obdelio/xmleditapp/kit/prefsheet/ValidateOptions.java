/*
 * Defines the validation preference sheet with two checkboxes, one for filtering duplicate IDs and
 * one for showing the validity pane on save. createPane builds them, fillPane loads their stored
 * booleans with defaults true and false, and validatePane writes them back and accepts. Unlike the
 * other two sheets here it extends PreferencesSheet directly.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public class ValidateOptions extends PreferencesSheet
{
    private JCheckBox filterDuplicateIDs;
    private JCheckBox showValidityPaneOnSave;

    public
    ValidateOptions()
    {
        super("validate", Msg.msg("valid.title"));
    }

    protected PreferencesSheetPane
    createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints gridBagCons = new GridBagConstraints();
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.insets.right = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;

        filterDuplicateIDs =
            new JCheckBox(Msg.msg("valid.filterDuplicateIDs"));
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;
        pane.add(filterDuplicateIDs, gridBagCons);

        showValidityPaneOnSave =
            new JCheckBox(Msg.msg("valid.showValidityPaneOnSave"));
        ++gridBagCons.gridy;
        // The 20-pixel top gap sets the second option apart, and bottom inset 5 pads the pane's
        // last row.
        gridBagCons.insets.top = 20;
        gridBagCons.insets.bottom = 5;
        pane.add(showValidityPaneOnSave, gridBagCons);

        return pane;
    }

    public void
    focusPane()
    {
        filterDuplicateIDs.requestFocus();
    }

    public void
    fillPane(Preferences prefs)
    {
        filterDuplicateIDs.setSelected(
            prefs.getBoolean("filterDuplicateIDs", true));

        showValidityPaneOnSave.setSelected(
            prefs.getBoolean("showValidityPaneOnSave", false));
    }

    public boolean
    validatePane(Preferences prefs)
    {
        prefs.putBoolean("filterDuplicateIDs",
			 filterDuplicateIDs.isSelected());

        prefs.putBoolean("showValidityPaneOnSave",
			 showValidityPaneOnSave.isSelected());

	// Two plain flags cannot be invalid, so the sheet accepts.
	return true;
    }
}
