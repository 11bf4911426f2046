/*
 * Action that reloads every configuration; it is enabled only while no document is open, and init
 * checks that state again so that a trigger while documents are open does nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.LengthyAction;

/**
   Reloads all configurations.

   <p>Enabled only when no document is opened.
 */
public final class ReloadAllConfigurationsAction extends LengthyAction
{
    public ReloadAllConfigurationsAction()
    {
    }

    protected boolean init()
    {
        return isEnabled();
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
