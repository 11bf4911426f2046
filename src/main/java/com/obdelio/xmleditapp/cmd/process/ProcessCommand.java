/*
 * Runs a sequence of items as one editor command on a background ProcessThread inside a fresh
 * temporary working directory. Both entry points go through startProcessThread. doExecute, for
 * interactive use, shows a dialog that also serves as the items' console and uses a Swing timer to
 * close it once the thread ends, then reports success or the error. execute runs the same thread
 * and joins it, returning the error text or null. The current run's thread, dialog and error live
 * in instance fields, so a command holds one run at a time. Unless debug is set, the working
 * directory is deleted afterwards.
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
import com.obdelio.xmleditapp.vdrive.Drives;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Timer;

public class ProcessCommand extends RecordableCommand
    implements ActionListener
{
    public static class Info
    {
        public String usage;
    }

    private ProcessCommandItem[] items;
    private boolean showProgress;
    private URL configURL;
    private boolean debug;
    private Info info;

    /**
     * Set for the duration of a doExecute run; actionPerformed reads it and processThread while
     * the timer runs.
     */
    private ProcessCommandDialogBase dialog;
    private ProcessThread processThread;
    /**
     * Written by the worker thread and read once the dialog returns or the join ends; null means
     * success.
     */
    private String processThreadError;

    public ProcessCommand(
        ProcessCommandItem[] items, boolean showProgress,
        URL configURL, boolean debug, Info info)
    {
        this.items = items;
        this.showProgress = showProgress;
        this.configURL = configURL;
        this.debug = debug;
        this.info = info;

        // Gives each item its owner, which items need to read the configuration URL and command
        // name.
        for(ProcessCommandItem item : items) {
            item.setProcessCommand(this);
        }
    }

    public ProcessCommandItem[] getItems()
    {
        return items;
    }

    public boolean isShowingProgress()
    {
        return showProgress;
    }

    public URL getConfigurationURL()
    {
        return configURL;
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public boolean getDebug()
    {
        return debug;
    }

    public Info getInfo()
    {
        return info;
    }

    public boolean prepare(
        DocumentView docView, String args, int x, int y)
    {
        // The command is enabled only for a view that has a document.
        return docView.getDocument() != null;
    }

    protected Object doExecute(
        DocumentView docView, String args, int x, int y)
    {
        Container parent = docView.getPanel();

        File workingDir;

        try {
            workingDir = createWorkingDir();
        } catch(IOException e) {
            Alert.showError(
                parent, Msg.msg("commandExecutionFailed",
                                ThrowableUtil.reason(e)));
            return EXECUTION_FAILED;
        }

        Document document = docView.getDocument();
        String[] argsList;
        String allArgs;
        // A null argument string gives an empty list and an empty string.
        if(args == null) {
            argsList = StringUtil.EMPTY_LIST;
            allArgs = "";
        } else {
            allArgs = args;
            argsList = StringUtil.splitArguments(args);
        }

        if(showProgress) {
            dialog = new ProcessCommandDialog(parent);
        } else {
            dialog = new ProcessCommandDialogBase(parent);
        }

        String logName = Msg.msg("commandExecution");
        // The log is cleared first so the dialog shows only this run's messages.
        Log.getLog(logName).clear();
        dialog.setMessageLog(logName);

        // One-slot holder that the worker writes the result into; it is read after the dialog
        // returns.
        Object[] result = new Object[1];
        startProcessThread(document, argsList, allArgs, workingDir, dialog,result);

        // Every 250 ms actionPerformed checks whether the worker has ended. The timer starts after
        // the thread, so processThread is already set when it first fires.
        Timer timer = new Timer(250, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();

        String details = dialog.showProgress(processThread);

        timer.stop();

        processThread = null;
        dialog = null;

        // In debug mode the working directory is kept for inspection; a failure to delete it is
        // ignored.
        if(!debug) {
            try {
                FileUtil.deleteDir(workingDir);
            } catch(IOException e) {
            }
        }

        if(processThreadError != null) {
            Alert.showError(parent, processThreadError, details,
                            true, 20, 60);
            processThreadError = null;
            return EXECUTION_FAILED;
        } else {
            ShowStatus.showStatus(Msg.msg("commandExecutionSuccessful"));
            return result[0];
        }
    }

    private static final File createWorkingDir()
        throws IOException
    {
        // createTempFile reserves a unique name; the file is deleted and a directory is made under
        // that same name.
        File workingDir = File.createTempFile("xxe", "").getCanonicalFile();
        workingDir.delete();
        if(!workingDir.mkdir()) {
            throw new IOException(Msg.msg("cannotCreateWorkingDir", workingDir));
        }

        return workingDir;
    }

    private void startProcessThread(
        final Document document,
        final String[] args, final String allArgs,
        final File workingDir, final Console console,
        final Object[] result)
    {
        Drives.clearCaches();

        // Indexed like MacroCommandUtil.VAR_NAMES and filled from the document URL, working
        // directory and configuration URL; substitute uses it to expand %-variables in every item.
        final String[] vars =
            new String[MacroCommandUtil.VAR_NAMES.length];

        MacroCommandUtil.setVariables(
            document.getSourceURL(), workingDir, configURL, vars);

        // Preset so a run that stops on cancel, before reaching the end of the loop, is reported
        // as interrupted.
        processThreadError = Msg.msg("commandExecutionInterrupted");

        processThread = new ProcessThread() {
            public void run() {
                for(ProcessCommandItem item : items) {
                    Thread.yield();
                    // Cancellation is checked only between items, so the first item always starts.
                    if(ProcessThread.canceled()) {
                        return;
                    }

                    String res = null;

                    try {
                        res = item.execute(
                            document, workingDir, args, allArgs, vars, console);
                    } catch(ProcessCommandItemException e) {
                        // Item failures report the short reason, other throwables the detailed
                        // one; either way the remaining items are skipped.
                        processThreadError = Msg.msg(
                            "commandExecutionFailed",
                            ThrowableUtil.reason(e));
                        return;
                    } catch(Throwable e) {
                        processThreadError = Msg.msg(
                            "commandExecutionFailed",
                            ThrowableUtil.detailedReason(e));
                        return;
                    }

                    // A later non-null result replaces an earlier one, and null results leave it
                    // as it was.
                    if(res != null) {
                        result[0] = res;
                    }
                }

                processThreadError = null;
            }
        };

        processThread.setContextClassLoader(getClass().getClassLoader());
        processThread.start();
    }

    public void actionPerformed(ActionEvent event)
    {
        // Hides and disposes the dialog once the worker thread has ended, if it is still showing.
        if(!processThread.isAlive() && dialog.isShowing()) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    // Return null if success.
    public String execute(Document document, String[] args, String allArgs,
                          Console console)
    {
        File workingDir;

        try {
            workingDir = createWorkingDir();
        } catch(IOException e) {
            return ThrowableUtil.reason(e);
        }

        // Headless variant: messages go to the caller's console and item results are discarded.
        startProcessThread(
            document, args, allArgs, workingDir, console, new Object[1]);

        try {
            // If the waiting thread is interrupted, the wait ends early, and the error read next
            // is still the preset interrupted message unless the worker already finished.
            processThread.join();
        } catch(InterruptedException e) {
        }

        String error = processThreadError;

        processThreadError = null;
        processThread = null;

        if(!debug) {
            try {
                FileUtil.deleteDir(workingDir);
            } catch(IOException e) {
            }
        }

        return error;
    }
}
