package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

import javax.swing.JTextField;

/**
 * A special AppAction which switches to the {@link EditAttributePane}
 * and optionally selects the content of its "Value" text field.
 */
public final class EditAttributeAction extends AppAction
{
	@Override
	public void doIt()
	{
		if (!isEnabled())
			return;
		
		EditAttributePane part = (EditAttributePane) app.ensurePartIsVisible(
			"editAttributePane");
		
		boolean selected = false;
		
		String item = app.getPreferences().getString(
			"autoSelectAttribute", "placeholder");
		// Preference "never" skips auto-selection; "required" restricts it to required attributes;
		// any other value, including the default "placeholder", passes false.
		if (!"never".equals(item))
		{
			selected = part.autoSelectAttribute(
				"required".equals(item));
			if (selected)
			{
				// Select the contents of the "Value" text field.

				JTextField tf = part.getValueTextField();
				tf.selectAll();
				tf.requestFocus();
			}
		}
		
		// Without a selected value, focus goes to the name field instead.
		if (!selected)
			part.getNameTextField().requestFocus();
	}
	
	@Override
	public void updateEnabled()
	{
		setEnabled(app.checkActiveDocumentView() != null);
	}
}
