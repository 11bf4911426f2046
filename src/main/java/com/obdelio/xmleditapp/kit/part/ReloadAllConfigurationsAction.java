/*
 * Asks the application to reload all its configurations as a lengthy action; init always returns
 * true, so exec does the whole job without a preparatory step.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.LengthyAction;

public final class ReloadAllConfigurationsAction extends LengthyAction
{
    public ReloadAllConfigurationsAction() {
        super();
    }

    // Override LengthyAction
    //--------------------------------------------------------------

    protected boolean init() {
        return true;
    }

    protected void exec() {
        app.reloadAllConfigurations();
    }

    // Implements AppAction
    //--------------------------------------------------------------

    public void updateEnabled() {
        // Enabled only when no document is opened.

        setEnabled(app.getOpenedDocumentCount() == 0);
    }
}
