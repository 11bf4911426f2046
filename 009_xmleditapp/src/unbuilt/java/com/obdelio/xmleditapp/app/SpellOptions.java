/*
 * Options tab that shows one checkbox per spell-checking option, loads them from the preferences,
 * stores them back, and then asks the spell-checking tool to apply them.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public class SpellOptions extends OptionsTab
{
    /**
     * Each name is both the preference key and, prefixed with "opt.", the message key for the
     * checkbox label; OPTION_DEFAULT_VALUES is indexed in parallel, so the two arrays must stay
     * the same length and order.
     */
    private static final String[] OPTION_NAMES = {
	"ignoreCase", "ignoreMixedCase", "ignoreDigits", "ignoreURL",
	"ignoreDuplicates", 
	"checkPunctuation", "allowCompound", "allowPrefixes", 
	"allowFileExtensions", "maxSuggestionForce",
    };

    private static final boolean[] OPTION_DEFAULT_VALUES = {
	false, false, true, true,
	false, 
	false, true, true, 
	true, false,
    };

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    private JCheckBox[] options = new JCheckBox[OPTION_NAMES.length];

    // ---------------------------------------------------------------------
    // SpellOptions
    // ---------------------------------------------------------------------

    public SpellOptions(OptionsDialog dialog)
    {
	super(dialog, new GridBagLayout());

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.bottom = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;

	gbc.gridx = 0;
	gbc.gridy = 0;

	for (int i = 0; i < OPTION_NAMES.length; ++i) {
	    options[i] =
		new JCheckBox(Msg.msg("opt." + OPTION_NAMES[i]));

	    // Only the first row gets a top inset; later rows are spaced by the bottom inset of the
	    // row above.
	    gbc.insets.top = (i == 0 ? 5 : 0);
	    add(options[i], gbc);
	    gbc.gridy++;
	}
    }

    // ---------------------------------------------------------------------
    // OptionsTab
    // ---------------------------------------------------------------------

    public void fillTab(Preferences prefs)
    {
	for (int i = 0; i < OPTION_NAMES.length; ++i) {
	    options[i].setSelected
		(prefs.getBoolean(OPTION_NAMES[i], OPTION_DEFAULT_VALUES[i]));
	}
    }

    public boolean validateTab(Preferences prefs)
    {
	for (int i = 0; i < OPTION_NAMES.length; ++i) {
	    // Every option is written whatever its state, so validation here cannot fail.
	    prefs.putBoolean(OPTION_NAMES[i], options[i].isSelected());
	}

	return true;
    }

    public void applyTab(Preferences prefs)
    {
        // Tool 3 is the spell checker.
        CheckSpellingTool tool = 
            (CheckSpellingTool) getApp().getTool(3);

 	// prefs itself isn't read here; only the tool's applyOptions is called.
 	tool.applyOptions();
    }
}
