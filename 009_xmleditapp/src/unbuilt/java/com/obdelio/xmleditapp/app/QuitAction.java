/*
 * Quits once the user has saved or agreed to drop changes: closes all documents, saves
 * preferences, stops the open service, then exits.
 */
package com.obdelio.xmleditapp.app;

public class QuitAction extends LengthyAction
{
    public QuitAction(App app)
    {
	super(app);
    }

    protected boolean init() {return true;}

    protected void exec()
    {
	if (app.isSaveAllNeeded() && !app.canDiscardAllChanges()) {
	    // Cancel
	    return;
	}

	app.closeAll();

	app.getPreferences().save();
	app.getSingleInstanceSupport().stopOpenService();

	exit();
    }

    protected void exit()
    {
	System.exit(0);
    }

    public void updateEnabled() {}
}
