/*
 * Serves as a base for background threads that work on a user and a system add-on directory.
 * Progress and messages go to a ThreadMonitorDialog when one is given, and to standard error
 * otherwise. Errors are collected as label-plus-text strings and exposed through getErrors.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ThreadMonitorDialog;

import java.io.File;
import java.util.ArrayList;

abstract class ProcessAddonsThread extends Thread {
    protected final File userAddonDir;
    protected final File systemAddonDir;
    protected final ThreadMonitorDialog monitorDialog;
    /**
     * Stays null until assigned, so getErrors can return null.
     */
    protected String[] errors;

    protected ProcessAddonsThread(
        File userAddonDir, File systemAddonDir, ThreadMonitorDialog monitorDialog)
    {
        this.userAddonDir = userAddonDir;
        this.systemAddonDir = systemAddonDir;
        this.monitorDialog = monitorDialog;
    }

    public String[] getErrors() {
        return errors;
    }

    /**
     * Reports the error text immediately and also records "label\ntext" in the caller's list for a
     * later summary.
     */
    protected void addError(String label, String text, ArrayList<String> errorList) {
        feedback(Msg.msg("error", text));
        errorList.add(label + "\n" + text);
    }

    protected void feedback(String text) {
        if (monitorDialog != null) {
            monitorDialog.appendMessage(text);
        } else {
            System.err.println(text);
        }
    }

    protected void feedback(int step, int total) {
        if (monitorDialog != null) {
            monitorDialog.setProgress(step, total);
        } else {
            System.err.println("Completed step " + step + " of " + total);
        }
    }
}
