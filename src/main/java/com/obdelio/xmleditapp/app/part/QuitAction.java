/*
 * After the inherited disposal, exits the JVM with status 0 once this app's list is missing or
 * empty.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.AppList;

import java.util.List;

public class QuitAction extends com.obdelio.xmleditapp.kit.part.QuitAction
{
    protected void disposeApplication()
    {
        super.disposeApplication();

        List appList = AppList.getAppList(app);

        if (appList == null || (appList != null && appList.size() == 0)) {
            System.exit(0);
        }
    }
}
