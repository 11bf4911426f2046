/*
 * Runs the app's saveCheckAll as a lengthy action with no setup step, enabled only while
 * isSaveAllNeeded is true.
 */
package com.obdelio.xmleditapp.app;

public class SaveAllAction extends LengthyAction
{
	public SaveAllAction(App app) {
		super(app);
	}

	protected boolean init() {
		return true;
	}

	protected void exec() {
		app.saveCheckAll();
	}

	public void updateEnabled() {
		setEnabled(app.isSaveAllNeeded());
	}
}
