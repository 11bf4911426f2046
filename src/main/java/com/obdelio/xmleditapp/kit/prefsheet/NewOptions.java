/*
 * A one-checkbox preferences sheet for the "copyDocumentTemplate" setting. createPane builds the
 * checkbox, fillPane loads it with a default of false, and validatePane stores it and always
 * returns true. It extends PreferencesSheet directly and defines no applyPreferences of its own.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

/**
 * New Options preferences sheet.
 */
public class NewOptions extends PreferencesSheet
{
	public NewOptions()
	{
		super("new", Msg.msg("new.title"));
	}

	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = 
			new PreferencesSheetPane(new GridBagLayout());

		GridBagConstraints gc = new  GridBagConstraints();
		gc.insets.top = 5;
		gc.insets.left = gc.insets.right = 5;
		gc.anchor = GridBagConstraints.WEST;

		copyDocumentTemplate = new JCheckBox(
			Msg.msg("new.copyDocumentTemplate"));
		gc.gridx = 0;
		gc.gridy = 0;
		// The bottom inset leaves a margin under the sheet's only row.
		gc.insets.bottom = 5;
		pane.add(copyDocumentTemplate, gc);

		return pane;
	}

	public void focusPane()
	{
		copyDocumentTemplate.requestFocus();
	}

	/**
	 * The widget exists only after createPane has run, so this must follow it.
	 */
	public void fillPane(Preferences prefs)
	{
		copyDocumentTemplate.setSelected(
			prefs.getBoolean("copyDocumentTemplate", false));
	}

	public boolean validatePane(Preferences prefs)
	{
		prefs.putBoolean("copyDocumentTemplate", 
			copyDocumentTemplate.isSelected());

		return true;
	}

	private JCheckBox copyDocumentTemplate;
}
