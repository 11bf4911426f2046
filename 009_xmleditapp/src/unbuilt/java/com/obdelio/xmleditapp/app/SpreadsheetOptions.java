/*
 * Options tab for spreadsheet evaluation: automatic recalculation, a maximum iteration count from
 * 2 to 1000, and document caching. fillTab shows the stored values, falling back to
 * SpreadsheetHelper's current settings. validateTab checks the count and stores all three.
 * applyTab, through the static configureSpreadsheet, pushes the stored values into
 * SpreadsheetHelper.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.spreadsheet.SpreadsheetHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class SpreadsheetOptions extends OptionsTab
{
    private JCheckBox spreadsheetAutoRecalc;
    private JTextField spreadsheetMaxIterations;
    private JCheckBox spreadsheetCacheDocuments;

    public SpreadsheetOptions(OptionsDialog dialog)
    {
	super(dialog, new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.insets.bottom = 5;
	gbc.anchor = GridBagConstraints.WEST;

	spreadsheetAutoRecalc =
	    new JCheckBox(Msg.msg("opt.spreadsheetAutoRecalc"));
	gbc.gridx = 0;
	gbc.gridy = 0;
	add(spreadsheetAutoRecalc, gbc);

	// The 2 and 1000 shown in the label are the same bounds that validateTab passes to
	// checkIntField.
	MultiLineLabel maxIterationsLabel =
	    MultiLineLabelUtil.newLabel
	    (Msg.msg("opt.spreadsheetMaxIterations",
                     new Integer(2),
                     new Integer(1000)));
	gbc.gridy++;
	gbc.gridwidth = 1;
	add(maxIterationsLabel, gbc);

	spreadsheetMaxIterations = new JTextField(10);
	gbc.gridx++;
	add(spreadsheetMaxIterations, gbc);
	// Pressing Enter in the field sends an "ok" action to the dialog.
	spreadsheetMaxIterations.setActionCommand("ok");
	spreadsheetMaxIterations.addActionListener(dialog);

	spreadsheetCacheDocuments =
	    new JCheckBox(Msg.msg("opt.spreadsheetCacheDocuments"));
	gbc.gridx = 0;
	gbc.gridy++;
	// The last checkbox spans both columns of the label and field row above it.
	gbc.gridwidth = 2;
	add(spreadsheetCacheDocuments, gbc);
    }

    // ---------------------------------------------------------------------
    // OptionsTab
    // ---------------------------------------------------------------------

    public void fillTab(Preferences prefs)
    {
	spreadsheetAutoRecalc.setSelected
	    (prefs.getBoolean("spreadsheetAutoRecalc",
			      SpreadsheetHelper.isAutoRecalc()));

	spreadsheetMaxIterations.setText(
            Integer.toString
                (prefs.getInt("spreadsheetMaxIterations",
                              SpreadsheetHelper.getMaxIterations())));

	spreadsheetCacheDocuments.setSelected
	    (prefs.getBoolean("spreadsheetCacheDocuments",
			      SpreadsheetHelper.isCachingDocuments()));
    }

    public boolean validateTab(Preferences prefs)
    {
	// A negative result is taken as invalid; returning false here, before any put, leaves all
	// three preferences unchanged.
	int maxIterations = checkIntField(spreadsheetMaxIterations, 
                2, 1000, -1);
	if (maxIterations < 0) {
	    return false;
	}
	prefs.putInt("spreadsheetMaxIterations", maxIterations);

	prefs.putBoolean("spreadsheetAutoRecalc",
			 spreadsheetAutoRecalc.isSelected());

	prefs.putBoolean("spreadsheetCacheDocuments",
			 spreadsheetCacheDocuments.isSelected());

	return true;
    }

    public void applyTab(Preferences prefs)
    {
	configureSpreadsheet(prefs);
    }

    /**
     * Static so it can configure SpreadsheetHelper from preferences without a dialog; each missing
     * key falls back to the helper's current value, so that setting stays as it is.
     */
    public static void configureSpreadsheet(Preferences prefs)
    {
	SpreadsheetHelper.setAutoRecalc
	    (prefs.getBoolean("spreadsheetAutoRecalc",
			      SpreadsheetHelper.isAutoRecalc()));

	SpreadsheetHelper.setMaxIterations
	    (prefs.getInt("spreadsheetMaxIterations",
                          SpreadsheetHelper.getMaxIterations()));

	SpreadsheetHelper.setCachingDocuments
	    (prefs.getBoolean("spreadsheetCacheDocuments",
			      SpreadsheetHelper.isCachingDocuments()));
    }
}
