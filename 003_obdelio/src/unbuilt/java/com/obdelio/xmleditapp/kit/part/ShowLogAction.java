/*
 * Shows the application's status log, named by getStatusLogName, over the dialog parent;
 * updateEnabled never changes the enabled state.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.xmleditapp.kit.AppAction;

public final class ShowLogAction extends AppAction
{
    public ShowLogAction()
    {}

    public void doIt()
    {
        ShowLog.showLog(app.getDialogParent(), app.getStatusLogName(), 5000);
    }

    public void updateEnabled()
    {}
}
