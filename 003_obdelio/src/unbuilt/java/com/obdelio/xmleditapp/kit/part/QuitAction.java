/*
 * Quits the application once closing all documents is allowed, either from the menu action or
 * through quitApplication. With force set, quitApplication skips the close check and exits anyway;
 * otherwise it returns false and leaves the application running when the check fails.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.QuitApplicationAction;

public class QuitAction extends CloseAllAction
    implements QuitApplicationAction
{
    public QuitAction() {}

    // Override CloseAllAction
    //--------------------------------------------------------------

    protected void exec() {
        if (! canCloseAll()) {
            return;
        }
        exitApplication();
    }

    /**
     * The application is disposed before System.exit(0), so the process ends with status 0.
     */
    protected void exitApplication() {
        app.dispose();
        System.exit(0);
    }

    public void updateEnabled() {
        // The enabled state never changes.
    }

    // Implements QuitApplicationAction
    //--------------------------------------------------------------

    public boolean quitApplication(boolean force) {
        if (! force && ! canCloseAll()) {
            // Keep application running.
            return false;
        }

        exitApplication();
        return true;
    }
}
