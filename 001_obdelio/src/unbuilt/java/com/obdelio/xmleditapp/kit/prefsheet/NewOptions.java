/*
 * A preferences sheet with one checkbox for the "copyDocumentTemplate" boolean. createPane builds
 * the checkbox, which focusPane, fillPane and validatePane then use, so it must run first. This
 * class extends PreferencesSheet directly and defines no applyPreferences of its own.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

/**
 * The "New" preferences sheet.
 */
public class NewOptions extends PreferencesSheet {
    // PRIVATE
    private JCheckBox copyDocumentTemplate;
    
    // CONSTRUCTOR
    public NewOptions() {
	super("new", Msg.msg("new.title"));
    }
    
    // IMPLEMENTATION OF PreferencesSheet
    protected PreferencesSheetPane createPane() {
	PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;
	
	copyDocumentTemplate =
	    new JCheckBox(Msg.msg("new.copyDocumentTemplate"));
	gbc.gridx = 0;
	gbc.gridy = 0;
	// The only row is also the last one, so it gets the bottom inset.
	gbc.insets.bottom = 5;

	pane.add(copyDocumentTemplate, DialogUtil.px(gbc));
	
	return pane;
    }
    
    public void focusPane() {
	copyDocumentTemplate.requestFocus();
    }

    public void fillPane(Preferences prefs) {
	// A missing key reads as unchecked.
	copyDocumentTemplate.setSelected(
	    prefs.getBoolean("copyDocumentTemplate", false));
    }
    
    public boolean validatePane(Preferences prefs) {
	prefs.putBoolean("copyDocumentTemplate",
			 copyDocumentTemplate.isSelected());
	// A checkbox cannot hold invalid input, so the sheet always accepts.
	return true;
    }
}
