/*
 * Defines the spreadsheet preference sheet with an auto-recalculation checkbox and a text field
 * for the maximum iteration count. createPane builds and stores both controls, and fillPane loads
 * them from Preferences, falling back to SpreadsheetHelper's current values. validatePane checks
 * the number before writing anything, and applyPreferences hands off to the part registered as
 * spreadsheetOptionsPart.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.cmd.spreadsheet.SpreadsheetHelper;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class SpreadsheetOptions extends AppPreferencesSheet
{
    private JCheckBox spreadsheetAutoRecalc;
    private JTextField spreadsheetMaxIterations;

    public
    SpreadsheetOptions()
    {
        super("spreadsheet", Msg.msg("spread.title"));
    }

    protected PreferencesSheetPane
    createPane()
    {
        PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
        GridBagConstraints gridBagCons = new GridBagConstraints();
        gridBagCons.insets.top = 5;
        gridBagCons.insets.left = 5;
        gridBagCons.anchor = GridBagConstraints.WEST;

        spreadsheetAutoRecalc =
            new JCheckBox(Msg.msg("spread.spreadsheetAutoRecalc"));
        gridBagCons.gridx = 0;
        gridBagCons.gridy = 0;
        gridBagCons.gridwidth = 2;
        gridBagCons.insets.right = 5;
        pane.add(spreadsheetAutoRecalc, gridBagCons);

        MultiLineJLabel label = new MultiLineJLabel(
            Msg.msg("spread.spreadsheetMaxIterations",
                    new Integer(2),
                    new Integer(1000)));
        ++gridBagCons.gridy;
        gridBagCons.gridwidth = 1;
        gridBagCons.insets.top = 20;
        gridBagCons.insets.right = 0;
        gridBagCons.insets.bottom = 5;
        pane.add(label, gridBagCons);

        // A free text field, so the number is only checked when the sheet is validated.
        spreadsheetMaxIterations = new JTextField(10);
        ++gridBagCons.gridx;
        gridBagCons.insets.right = 5;
        pane.add(spreadsheetMaxIterations, gridBagCons);

        return pane;
    }

    public void
    focusPane()
    {
        spreadsheetAutoRecalc.requestFocus();
    }

    public void
    fillPane(Preferences prefs)
    {
        // When a key is absent, the default is whatever SpreadsheetHelper currently reports rather
        // than a fixed constant.
        spreadsheetAutoRecalc.setSelected(
            prefs.getBoolean("spreadsheetAutoRecalc",
                             SpreadsheetHelper.isAutoRecalc()));

        spreadsheetMaxIterations.setText(
            Integer.toString(
                prefs.getInt("spreadsheetMaxIterations", 
                             SpreadsheetHelper.getMaxIterations())));
    }

    public boolean
    validatePane(Preferences prefs)
    {
        int maxIterations = checkIntField(spreadsheetMaxIterations,
                                          2,
                                          1000,
                                          -1);
	// A negative result is treated as rejection, and the method returns before writing either key,
	// so the checkbox is not saved either.
	if (maxIterations < 0)
        {
	    return false;
        }

        prefs.putInt("spreadsheetMaxIterations", maxIterations);
        prefs.putBoolean("spreadsheetAutoRecalc", 
                         spreadsheetAutoRecalc.isSelected());

	return true;
    }

    public void
    applyPreferences(Preferences prefs)
    {
        // Only a registered part is notified; without one nothing is applied.
        AppPart part = app.getPart("spreadsheetOptionsPart");
        if (part != null)
        {
            part.applyPreferences();
        }
    }
}
