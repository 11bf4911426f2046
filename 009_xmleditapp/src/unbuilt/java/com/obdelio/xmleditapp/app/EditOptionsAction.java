/*
 * Opens the options dialog on the application preferences, creating it once and reusing it;
 * updateEnabled never changes the enabled state.
 */
package com.obdelio.xmleditapp.app;

public class EditOptionsAction extends LengthyAction
{
    public EditOptionsAction(App app)
    {
	super(app);
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	if (optionsDialog == null) {
	    optionsDialog = new OptionsDialog(app);
	}

	optionsDialog.edit(app.getPreferences());
    }

    public void updateEnabled()
    {
    }

    private OptionsDialog optionsDialog = null;
}
