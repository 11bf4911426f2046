/*
 * Runs a sequence of process items on a background thread against the current document, in a fresh
 * temporary working directory. The interactive path shows either a full progress dialog or a tiny
 * blocking one, and then waits in the modal showProgress call. A 250 ms Swing timer polls the
 * thread and hides the dialog once the thread has ended, which unblocks the call. The headless
 * execute path joins the thread instead. Both paths read the error string that the thread leaves
 * in a shared field, and both delete the working directory unless debug is set.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Log;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Timer;

public class ProcessCommand extends RecordableCommand
    implements ActionListener {

    /**
     * Every item gets a back-reference to this command before any execution.
     */
    public ProcessCommand(
        ProcessCommandItem[] items, 
        boolean showProgress, URL configURL, boolean debug) {

        this.items = items;
        this.showProgress = showProgress;
        this.configURL = configURL;
        this.debug = debug;

        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].setProcessCommand(this);
        }
    }

    public ProcessCommandItem[] getItems() {
        return items;
    }

    public boolean isShowingProgress() {
        return showProgress;
    }

    public URL getConfigurationURL() {
        return configURL;
    }

    public void setDebug(boolean yes) {
        debug = yes;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * The command is enabled only when the view has a document, and the arguments are not checked
     * here.
     */
    public boolean prepare(
        DocumentView view, String arguments, int offset, int length) {

        return (view.getDocument() != null);
    }

    protected Object doExecute(
        DocumentView view, String arguments, int offset, int length) {

        Container parent = view.getPanel();

        File workingDir = null;

        // If the working directory cannot be created, the user sees an error and no thread is
        // started.
        try {
            workingDir = createWorkingDir();
        } catch (IOException e) {
            Alert.showError(
                parent, 
                Msg.msg("commandExecutionFailed", ThrowableUtil.reason(e)));

            return EXECUTION_FAILED;
        }

        Document doc = view.getDocument();

        String[] cmdArgs = null;
        String cmdArgsString = null;

        // With null arguments, items see an empty argument list and an empty raw string instead of
        // null.
        if (arguments == null) {
            cmdArgs = StringUtil.EMPTY_LIST;
            cmdArgsString = "";
        } else {
            cmdArgs = StringUtil.splitArguments(arguments);
            cmdArgsString = arguments;
        }

        if (showProgress) {
            dialog = new ProcessCommandDialog(parent);
        } else {
            dialog = new ProcessCommandDialogBase(parent);
        }

        // The log named by this message is cleared so it holds only this run's output. The dialog
        // also writes to the same log.
        String messageLog = Msg.msg("commandExecution");
        Log.getLog(messageLog).clear();
        dialog.setMessageLog(messageLog);

        // A single-slot holder that the worker thread fills with the last non-null item result.
        Object[] rc = new Object[1];

        startProcessThread(doc, cmdArgs, cmdArgsString, workingDir, dialog, rc);

        Timer timer = new Timer(250, this); // delay in ms
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();

        // Blocks here because the dialog is modal, until actionPerformed hides it after the thread
        // ends. The returned text becomes the details shown with any error.
        String errorDetails = dialog.showProgress(processThread);

        timer.stop();
        timer = null;

        processThread = null;
        dialog = null;

        // In debug mode the working directory is kept.
        if (debug == false) {
            try {
                FileUtil.deleteDir(workingDir);
            } catch (IOException e) {
                // Just ignore.
            }
        }

        // A non-null error means the run failed, was interrupted or was cancelled. The field is
        // reset so the next run starts clean.
        if (processThreadError != null) {
            Alert.showError(
                parent, 
                processThreadError, errorDetails, true, 20, 60);
            processThreadError = null;

            return EXECUTION_FAILED;
        } else {
            ShowStatus.showStatus(Msg.msg("commandExecutionSuccessful"));
            return rc[0];
        }
    }

    // A new directory which will serve as this's working directory.

    private static final File createWorkingDir() throws IOException {
        // createTempFile reserves a unique name. Deleting that file and creating a directory in
        // its place gives a unique directory, and the canonical path keeps later path resolution
        // stable.
        File f = File.createTempFile("xxe", "").getCanonicalFile();

        f.delete();

        if (!f.mkdir()) {
            throw new IOException(Msg.msg("cannotCreateWorkingDir", f));
        }

        return f;
    }

    private void startProcessThread(
        final Document doc, final String[] args, final String allArgs, 
        final File workingDir, final Console console, final Object[] rc) {

        // The variable values are computed once, from the document URL, the working directory and
        // the configuration URL, and are shared by every item.
        final String[] variables = new String[MacroCommandUtil.VAR_NAMES.length];

        MacroCommandUtil.setVariables(
            doc.getSourceURL(), workingDir, configURL, variables);

        // The error is preset to the interrupted message and cleared only after all items succeed.
        // A thread that is cancelled or stopped partway therefore reports as interrupted.
        processThreadError = Msg.msg("commandExecutionInterrupted");

        processThread = new ProcessThread() {
            public void run() {
                for (int i = 0; i < items.length; ++i) {
                    Thread.yield();

                    // Cancellation is checked only between items, so an item that is running
                    // finishes first.
                    if (ProcessThread.canceled()) {
                        return;
                    }

                    Object result = null;

                    try {
                        result = items[i].execute(
                            doc, workingDir, args, allArgs, variables, console);
                    } catch (ProcessCommandItemException e) {
                        // An item's own exception is reported with its short reason, while any
                        // other throwable gets the detailed reason. Either one stops the remaining
                        // items.
                        processThreadError = Msg.msg(
                            "commandExecutionFailed", ThrowableUtil.reason(e));
                        return;
                    } catch (Throwable e) {
                        processThreadError = Msg.msg(
                            "commandExecutionFailed", 
                            ThrowableUtil.detailedReason(e));
                        return;
                    }

                    // A later non-null result replaces an earlier one, and null results leave rc
                    // untouched.
                    if (result != null) {
                        rc[0] = result;
                    }
                }

                processThreadError = null;
            }
        };
        // Code run by the items loads classes through this command's class loader.
        processThread.setContextClassLoader(getClass().getClassLoader());

        processThread.start();
    }

    /**
     * Called on the event thread by the 250 ms timer. Hiding the modal dialog is what returns
     * control from showProgress in doExecute.
     */
    public void actionPerformed(ActionEvent e) {
        // Close the dialog once the process thread has finished.

        if (!processThread.isAlive() && dialog.isShowing()) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    // --------------------------------------------------------------------
    // For automatic processing
    // --------------------------------------------------------------------
    
    public String execute(Document doc, String[] cmdArgs, String cmdArgsString,
        Console console) {

        // Used for automatic processing with a caller-supplied console. No dialog or timer is
        // involved, and the result values are discarded.
        File workingDir = null;

        try {
            workingDir = createWorkingDir();
        } catch (IOException e) {
            return ThrowableUtil.reason(e);
        }

        startProcessThread(
            doc, cmdArgs, cmdArgsString, workingDir, console, new Object[1]);

        try {
            // If the wait is interrupted, the error field is read while the thread may still be
            // running.
            processThread.join();
        } catch (InterruptedException e) {
            // Just ignore.
        }

        String details = processThreadError;
        processThreadError = null;

        processThread = null;

        if (debug == false) {
            try {
                FileUtil.deleteDir(workingDir);
            } catch (IOException e) {
            }
        }

        // Returns null on success, otherwise the reason or error message.
        return details;
    }

    // --------------------------------------------------------------------

    private ProcessCommandItem[] items;
    private boolean showProgress;
    private URL configURL;
    private boolean debug;

    /**
     * These fields are set only while a run is in progress, and both execution paths null them
     * afterwards.
     */
    private ProcessCommandDialogBase dialog = null; // transient

    private ProcessThread processThread = null; // transient
    private String processThreadError = null; // transient
}
