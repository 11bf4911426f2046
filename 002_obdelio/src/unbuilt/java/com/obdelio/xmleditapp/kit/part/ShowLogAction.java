/*
 * Opens the application's status log over the dialog parent when run; updateEnabled leaves its
 * enabled state unchanged.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ShowLog;
import com.obdelio.xmleditapp.kit.AppAction;

public class ShowLogAction extends AppAction
{
    public ShowLogAction()
    {
    }

    public void doIt()
    {
        ShowLog.showLog(app.getDialogParent(),
                        app.getStatusLogName(),
                        5000);
    }

    public void updateEnabled()
    {}
}
