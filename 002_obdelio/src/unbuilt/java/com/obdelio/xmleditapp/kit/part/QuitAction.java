/*
 * Quits by disposing the application and exiting the JVM with status 0; exec does so only when
 * canCloseAll agrees, while quitApplication(true) skips that check.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.QuitApplicationAction;

@SuppressWarnings("serial")
public class QuitAction extends CloseAllAction
    implements QuitApplicationAction
{
    public QuitAction()
    {
	super();
    }

    protected void exec()
    {
	if(canCloseAll())  {
	    app.dispose();
	    System.exit(0);
	}
    }

    /**
     * Left empty, so the enabled state is never updated here.
     */
    public void updateEnabled()
    {
    }

     // QuitApplicationAction
     // .........................................................

    public boolean quitApplication(boolean force)
    {
	if(force || canCloseAll())  {
	    app.dispose();
	    System.exit(0);
	    return true;
	}

	return false;
    }
}
