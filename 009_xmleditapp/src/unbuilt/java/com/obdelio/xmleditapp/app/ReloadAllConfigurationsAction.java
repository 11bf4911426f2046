/*
 * Reloads every configuration through the App; enabled only while no document is open.
 */
package com.obdelio.xmleditapp.app;

public class ReloadAllConfigurationsAction extends LengthyAction
{
    public ReloadAllConfigurationsAction(App app)
    {
	super(app);
    }

    protected boolean init() {return true;}

    protected void exec()
    {
	app.reloadAllConfigurations();
    }

    public void updateEnabled()
    {
	setEnabled(!app.hasOpenedDocuments());
    }
}
