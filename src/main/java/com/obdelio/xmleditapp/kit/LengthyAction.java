/*
 * doIt runs init and, if it succeeds, shows the wait cursor. It then hands exec and finish to a
 * one-shot Swing Timer that fires after 250 ms on the event thread. The wait cursor is cleared
 * even when exec throws, but finish is then skipped, because it follows the finally block.
 */
package com.obdelio.xmleditapp.kit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public abstract class LengthyAction extends AppAction
{
    public LengthyAction() 
    {
    }
    
    // AppAction
    // --------------------------------------------------------------------

    public void doIt()
    {
        // A false result from init cancels the action before the cursor changes.
        if (!init()) {
            return;
        }

        app.waitCursor(true);

        Timer t = new Timer(250, new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        exec();
                    } finally {
                        app.waitCursor(false);
                    }
                    
                    finish();
                }
            });
        t.setRepeats(false);
        t.start();
    }
    
    // protected
    // --------------------------------------------------------------------

    protected abstract boolean init();
    protected abstract void exec();

    protected void finish()
    {
    }
}
