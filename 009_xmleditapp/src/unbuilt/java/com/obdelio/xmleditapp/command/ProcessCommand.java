/*
 * Runs a list of ProcessCommandItem objects one after another on a background ProcessThread,
 * inside a new temporary working directory that is removed afterwards. executeCommand is the
 * interactive path. It builds a modal progress dialog and starts the thread, and a Swing Timer
 * polls the thread so the dialog is hidden once the thread ends; the outcome is then reported.
 * execute is the synchronous path for a caller-supplied Console and simply joins the thread. Both
 * paths share the processThread and processThreadError fields: startProcessThread fills them for
 * one run and the callers clear them afterwards.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Timer;

/**
 * A Command that executes a sequence of ProcessCommandItem's. Has its
 * own progress dialog (ProcessCommandDialog or ProcessCommandDialogBase).
 *
 * <p>
 * To create a ProcessCommand:<br/>
 * <blockquote><code>
 *    ProcessCommand cmd =
 *    <blockquote><code>
 *    new ProcessCommand(<font color="darkgreen">items,</font>
 *                       <font color="darkgreen">true,</font>
 *                       <font color="darkgreen">null</font>);
 *    </code></blockquote>
 * </code></blockquote>
 *
 * @see com.obdelio.xmleditapp.command.ProcessCommandItem ProcessCommandItem
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialog ProcessCommandDialog
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialogBase ProcessCommandDialogBase
 * @see com.obdelio.xmledit.util.Console Console
 */
public class ProcessCommand implements Command, ActionListener
{
    /**
     * Run in array order; the constructor links each item back to this command.
     */
    ProcessCommandItem[] items;

    /**
     * Chooses between ProcessCommandDialog, which shows messages and a Cancel button, and
     * ProcessCommandDialogBase, which shows no visible content.
     */
    private boolean showProgress;

    // Where this command was defined. May be null.
    private URL configURL;

    private ProcessCommandDialogBase dialog = null;
    /**
     * Set by startProcessThread and cleared by both execute methods once the run is over;
     * actionPerformed reads it on each timer tick.
     */
    private ProcessThread processThread = null;

    // null means: ok.
    String processThreadError = null;

    /**
     * Constructs a process command.
     */
    public ProcessCommand(
        ProcessCommandItem[] items, boolean showProgress, URL configURL)
    {
        this.items = items;
        this.showProgress = showProgress;
        this.configURL = configURL;

        // Each item gets its back-reference here; ProcessFOItem also passes it on to its fallback
        // item.
        for (int i = 0; i < items.length; ++i) {
            items[i].setProcessCommand(this);
        }
    }

    /**
     * Returns this command's items.
     */
    public ProcessCommandItem[] getItems()
    {
        return items;
    }

    /**
     * Indicates if this command shows its own progress dialog.
     */
    public boolean isShowingProgress()
    {
        return showProgress;
    }

    /**
     * Returns this command's configuration URL.
     *
     * @return May be null.
     */
    public URL getConfigurationURL()
    {
        return configURL;
    }

    // Implementation of Command interface.

    public boolean prepareCommand(
        Gadget gadget, String args, int modifiers, int flags)
    {
        // The command is refused when the view has no document, since startProcessThread reads the
        // document's location.
        DocumentView view = (DocumentView) gadget;
        return (view.getDocument() != null);
    }

    /**
     * Returns the last non-null value returned by an item, or null if every item returned null. It
     * returns EXECUTION_FAILED when the working directory cannot be created, or when the run
     * failed or was cancelled.
     */
    public Object executeCommand(
        Gadget gadget, String args, int modifiers, int flags)
    {
        DocumentView view = (DocumentView) gadget;
        Frame frame = AWTUtil.getFrame(view.getPanel());

        // Working directory.
        File workingDir = null;
        try {
            workingDir = createWorkingDir();
        } catch (IOException e) {
            CommonDialog.showError(frame,
                Msg.msg("commandExecutionFailed", MiscUtil.reason(e)));
            return Command.EXECUTION_FAILED;
        }

        Document doc = view.getDocument();
        // A null argument string gives an empty array, so items always receive an array as
        // document context.
        String[] docContext =
            (args == null) ? new String[0] : StringUtil.splitArguments(args);

        if (showProgress) {
            dialog = new ProcessCommandDialog(frame);
        } else {
            dialog = new ProcessCommandDialogBase(frame);
        }

        // Log.clear is called first; then the same log name is handed to the dialog, whose
        // showMessage records each message under it.
        String messageLog = Msg.msg("commandExecution");
        Log.clear(messageLog);
        dialog.setMessageLog(messageLog);

        // One-slot array so that the anonymous thread can store a value that this method reads
        // after the dialog closes.
        Object[] result = new Object[1];

        // Create the processThread before creating the Timer.
        startProcessThread(doc, docContext, workingDir, dialog, result);

        // Closes the dialog once the process thread has terminated.
        Timer timer = new Timer(250, this);
        // Repeating at 250 ms matters: if the thread ends before the dialog is visible,
        // actionPerformed does nothing and a later tick closes the dialog. Coalescing keeps queued
        // ticks from piling up.
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();

        // The dialog is modal, so this call returns only after actionPerformed has hidden it; the
        // returned string holds the messages the items reported.
        String messages = dialog.showProgress(processThread);

        timer.stop();
        timer = null;
        processThread = null;
        dialog = null;

        // The working directory is removed before the outcome is checked, whether the run
        // succeeded or failed.
        FileUtil.removeFile(workingDir, true);

        // Still holds the "interrupted" message if the thread returned at the cancel check or was
        // stopped before finishing; it is reset to null after being reported.
        if (processThreadError != null) {
            CommonDialog.showError(frame, processThreadError, messages,
                                   true, 20, 60);

            processThreadError = null;
            return Command.EXECUTION_FAILED;
        } else {
            CommonDialog.showStatus(Msg.msg("commandExecutionSuccessful"));
            return result[0];
        }
    }

    /**
     * createTempFile reserves a unique name by creating an empty file, and deleting it and calling
     * mkdir turns that name into a directory. If mkdir fails, for example because the name was
     * taken again in between, an IOException is thrown.
     */
    private static final File createWorkingDir() throws IOException
    {
        File dir = File.createTempFile("xxe", "");
        dir.delete();

        if (dir.mkdir()) {
            return dir;
        } else {
            throw new IOException(Msg.msg("cannotCreateWorkingDir", dir));
        }
    }

    private void startProcessThread(
        final Document document,
        final String[] docContext, final File workingDir, 
        final Console console, final Object[] result)
    {
        // The context holds the macro variables for the document location, followed by four extra
        // slots. ProcessCommandItem names them W, w, C and c: working directory path, working
        // directory URL, configuration directory path and configuration directory URL.
        int length = MacroCommandUtil.VAR_NAMES.length + 4;
        final String[] context = new String[length];
        MacroCommandUtil.setVariables(document.getLocation(), context);

        context[MacroCommandUtil.VAR_NAMES.length] = workingDir.getPath();
        context[MacroCommandUtil.VAR_NAMES.length+1] = 
            MacroCommandUtil.dirToExternalForm(FileUtil.fileToURL(workingDir));

        // The two configuration slots hold an empty string rather than null when configURL is null
        // or does not map to a local file or directory.
        context[MacroCommandUtil.VAR_NAMES.length+2] = "";
        context[MacroCommandUtil.VAR_NAMES.length+3] = "";

        if (configURL != null) {
            File configFile = FileUtil.urlToFile(configURL);
            if (configFile != null) {
                context[MacroCommandUtil.VAR_NAMES.length+2] = 
                    configFile.getParent();
            }

            final URL configDirURL = URLUtil.getDirectory(configURL);
            if (configDirURL != null) {
                context[MacroCommandUtil.VAR_NAMES.length+3] = 
                    MacroCommandUtil.dirToExternalForm(configDirURL);
            }
        }

        // Overridden by the process thread when it fails or completes.
        processThreadError = Msg.msg("commandExecutionInterrupted");

        processThread = new ProcessThread() {
                public void run() {
                    // The cancel flag is checked before each item, so a cancel is seen between
                    // items; cancel also interrupts the thread, which a running item may notice.
                    for (int i = 0; i < items.length; ++i) {
                        Thread.yield();
                        if (canceled()) {
                            return;
                        }

                        Object feedback = null;

                        try {
                            feedback =
                                items[i].execute(document, workingDir,
                                                 docContext, context, console);
                        } catch (ProcessCommandItemException e) {
                            // A ProcessCommandItemException is reported with its short reason and
                            // any other exception with its detailed reason; both stop the loop, so
                            // later items do not run.
                            processThreadError =
                                Msg.msg("commandExecutionFailed",
                                        MiscUtil.reason(e));
                            return;
                        } catch (Exception e) {
                            processThreadError =
                                Msg.msg("commandExecutionFailed",
                                        MiscUtil.detailedReason(e));
                            return;
                        }

                        // A later non-null value replaces an earlier one: items returning "a",
                        // null, "b" leave "b" in result[0].
                        if (feedback != null) {
                            result[0] = feedback;
                        }
                    }

                    // Reached only when every item ran without throwing and no cancel was seen
                    // between items.
                    processThreadError = null;
                }
            };

        // Classes loaded by ProcessCommandItem's could only been seen
        // if their context class loader is correctly set.
        processThread.setContextClassLoader(getClass().getClassLoader());
        processThread.start();
    }

    public void actionPerformed(ActionEvent event)
    {
        // Runs on the event thread at each tick. It hides and disposes the dialog only once the
        // thread has ended and the dialog is showing, which ends the modal showProgress call.
        if (!processThread.isAlive() && dialog.isShowing()) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Executes this process command in a Console associated with some
     * document and waits for its completion.
     *
     * @return An error message or null if the execution succeeded.
     */
    public String execute(Document document, String[] docContext,
                          Console console)
    {
        // Same run without a dialog: the caller's Console receives the messages, and the items'
        // return values are discarded.
        File workingDir = null;
        try {
            workingDir = createWorkingDir();
        } catch (IOException e) {
            return MiscUtil.reason(e);
        }

        startProcessThread(document, docContext, workingDir, console,
                           new Object[1]);

        // join waits for all items; if the wait is interrupted, the method goes on with whatever
        // processThreadError holds at that moment.
        try {
            processThread.join();
        } catch (InterruptedException e) {}

        String error = processThreadError;

        processThreadError = null;
        processThread = null;

        FileUtil.removeFile(workingDir, true);

        return error;
    }
}
