/*
 * Quit action that checks through canCloseAll that all documents can be closed, then unregisters
 * and disposes the application and hides and disposes its host window. quitApplication does the
 * same for the quit service; force skips the close check, and the result says whether the
 * application was disposed.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.QuitApplicationService;

import java.awt.Container;
import java.awt.Window;

/**
   Quits the application after closing all the opened documents.
 */
public class QuitAction extends CloseAllAction
    implements QuitApplicationService
{
    public QuitAction()
    {
    }

    protected void exec()
    {
	if (canCloseAll())
	    disposeApplication();
    }

    protected void disposeApplication()
    {
	AppList.removeApp(app);
	
	app.dispose();

	Container parent = app.getHostComponent();

	if (parent != null)
	{
	    parent.setVisible(false);

	    // A host that is not a window is only hidden.
	    if (parent instanceof Window)
		((Window) parent).dispose();
	}
    }
    
    /**
     * Left empty, so the enabled state is not changed here.
     */
    public void updateEnabled()
    {
    }

    // QuitApplicationService

    public boolean quitApplication(boolean force)
    {
	boolean res;
	
	if (force || canCloseAll())
	{
	    disposeApplication();
	    res = true;
	}
	else
	{
	    res = false;
	}

	return res;
    }
}
