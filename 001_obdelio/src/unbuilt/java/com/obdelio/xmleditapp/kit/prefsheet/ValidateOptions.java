/*
 * Builds a preferences page of two check boxes, one for filtering duplicate IDs and one for
 * showing the validity pane on save. Each box is copied to and from a boolean preference of the
 * same name. createPane creates the boxes the other methods use, so it must run first.
 * validatePane always accepts the page.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.DialogUtil;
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

    public ValidateOptions()
    {
        super("validate", Msg.msg("valid.title"));
    }

    @Override
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(
            new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;

        filterDuplicateIDs = new JCheckBox(
            Msg.msg("valid.filterDuplicateIDs"));
        constraints.gridx = 0;
        constraints.gridy = 0;
        pane.add(filterDuplicateIDs, DialogUtil.px(constraints));

        showValidityPaneOnSave = new JCheckBox(
            Msg.msg("valid.showValidityPaneOnSave"));

        constraints.gridy++;
        // The 20-pixel top inset sets the second box apart from the first. It stays in effect for
        // any later row because constraints is reused.
        constraints.insets.top = 20;
        constraints.insets.bottom = 5;
        pane.add(showValidityPaneOnSave, DialogUtil.px(constraints));

        return pane;
    }

    @Override
    public void focusPane()
    {
        filterDuplicateIDs.requestFocus();
    }

    @Override
    public void fillPane(Preferences prefs)
    {
        // When the preferences are missing, the duplicate-ID filter comes up checked and the save
        // option unchecked.
        filterDuplicateIDs.setSelected(
            prefs.getBoolean("filterDuplicateIDs", true));
        showValidityPaneOnSave.setSelected(
            prefs.getBoolean("showValidityPaneOnSave", false));
    }

    @Override
    public boolean validatePane(Preferences prefs)
    {
        prefs.putBoolean("filterDuplicateIDs",
            filterDuplicateIDs.isSelected());
        prefs.putBoolean("showValidityPaneOnSave",
            showValidityPaneOnSave.isSelected());
        // No value on this page can be invalid, so the sheet is never rejected.
        return true;
    }
}
