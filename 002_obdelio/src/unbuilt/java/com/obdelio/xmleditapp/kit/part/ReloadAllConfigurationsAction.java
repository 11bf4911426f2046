/*
 * Reloads all configurations through the app; init always succeeds, and the action is enabled only
 * when no document is open.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.LengthyAction;

@SuppressWarnings("serial")
public class ReloadAllConfigurationsAction extends LengthyAction
{
    public ReloadAllConfigurationsAction()
    {
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	app.reloadAllConfigurations();
    }

    public void updateEnabled()
    {
	setEnabled(app.getOpenedDocumentCount() == 0);
    }
}
