package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Base for threads that process the add-ons in the user and system directories, collecting errors
 * for the caller.
 */
abstract class ProcessAddonsThread extends Thread {
    protected final File userAddonDir;
    protected final File systemAddonDir;

    // When null, feedback is printed on System.err.
    protected final ThreadMonitorDialog monitorDialog;

    /**
     * Set by subclasses when they finish; stays null until then.
     */
    protected String[] errors; // result

    // -----------------------------------------------------------------------

    /**
     * Constructor for subclasses.
     *
     * @param userAddonDir the user add-on directory.
     * @param systemAddonDir the system add-on directory.
     * @param monitorDialog either null or the ThreadMonitorDialog
     * receiving the feedback of this thread.
     * @param threadName the name of this thread.
     */
    protected ProcessAddonsThread(File userAddonDir, File systemAddonDir,
                                  ThreadMonitorDialog monitorDialog,
                                  String threadName) {
        super(threadName);
        this.userAddonDir = userAddonDir;
        this.systemAddonDir = systemAddonDir;
        this.monitorDialog = monitorDialog;
    }

    public String[] getErrors() {
        return errors;
    }

    /**
     * Shows the details as feedback right away and keeps the header and details, joined by a
     * newline, for the final report.
     */
    protected void addError(String header, String details,
                            ArrayList<String> errors) {
        feedback(Msg.msg("error", details));
        errors.add(header + "\n" + details);
    }

    protected void feedback(String message) {
        if (monitorDialog != null) {
            monitorDialog.appendMessage(message);
        } else {
            System.err.println(message);
        }
    }

    /**
     * Without a dialog, progress is printed as text, for example "Completed step 2 of 5".
     */
    protected void feedback(int step, int numSteps) {
        if (monitorDialog != null) {
            monitorDialog.setProgress(step, numSteps);
        } else {
            System.err.println("Completed step " + step +
                               " of " + numSteps);
        }
    }
}
