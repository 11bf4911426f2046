/*
 * Runs a list of processing items one after another on a background thread, inside a new temporary
 * working directory, and reports how the run ended. In the interactive path, doExecuteCommand
 * creates the directory and picks either a full progress dialog or a tiny blocking one. It then
 * starts the thread and blocks in the modal dialog's showProgress while a 250 ms Swing timer polls
 * and closes the dialog once the thread has died. The execute method runs the same thread with no
 * dialog and joins it. Both paths share processThread and processThreadError, and they delete the
 * working directory afterwards unless debug is set.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.macro.MacroCommandUtil;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Timer;

/**
 * A command which executes a sequence of items in a background thread,
 * using a temporary working directory.
 */
public class ProcessCommand extends RecordableCommand
        implements ActionListener
{
    /**
     * Each item gets a back-reference to this command in the constructor; the array is kept and
     * returned as given.
     */
    ProcessCommandItem[] items;

    private boolean showProgress;
    private URL configURL;
    private boolean debug;

    private ProcessCommandDialogBase dialog = null;
    private ProcessThread processThread = null;
    /**
     * Written by the worker thread and read by the caller after the dialog closes or the join
     * returns; null after a run means every item completed.
     */
    String processThreadError = null;

    public ProcessCommand(
        ProcessCommandItem[] items,
        boolean showProgress, URL configURL, boolean debug)
    {
        this.items = items;
        this.showProgress = showProgress;
        this.configURL = configURL;
        this.debug = debug;

        for (int i = 0; i < this.items.length; ++i)
            this.items[i].setProcessCommand(this);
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

    /**
     * The command is available only when the gadget, cast to a DocumentView, currently holds a
     * document.
     */
    public boolean prepareCommand(Gadget gadget,
        String args, int target, int modifiers)
    {
        DocumentView view = (DocumentView) gadget;
        return view.getDocument() != null;
    }

    protected Object doExecuteCommand(DocumentView view, 
        String args, int target, int modifiers)
    {
        Container panel = view.getPanel();

        // A one-element array lets the anonymous thread hand back a value: it ends up holding the
        // last non-null string any item returned, e.g. items returning "a", null, "b" leave "b".
        Object[] result = new Object[1];
        result[0] = null;

        File workingDir;
        try
        {
            workingDir = createWorkingDir();
        }
        catch (IOException e)
        {
            Alert.showError(panel,
                Msg.msg("commandExecutionFailed", MiscUtil.reason(e)));
            return Command.EXECUTION_FAILED;
        }
        final Document document = view.getDocument();

        // A null argument string becomes an empty array, so items never see null args.
        String[] arguments = (args == null ?
            new String[0] : StringUtil.splitArguments(args));

        // The full dialog shows messages and a Cancel button; the base dialog is an invisible 1x1
        // modal window that only blocks until the run ends.
        if (showProgress)
            this.dialog = new ProcessCommandDialog(panel);
        else
            this.dialog = new ProcessCommandDialogBase(panel);

        // The log under this id is cleared for every run, and the dialog appends each message it
        // receives to it.
        String id = Msg.msg("commandExecution");
        Log.clear(id);
        dialog.setMessageLog(id);

        startProcessThread(document, arguments, workingDir, dialog, result);

        // The worker never closes the dialog itself, so this repeating timer does it on the event
        // thread; hiding the dialog makes the blocking setVisible inside showProgress return.
        Timer timer = new Timer(250, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();

        // Blocks here until the dialog is hidden, then gets the collected messages, which serve as
        // the details of any error alert.
        String message = dialog.showProgress(processThread);

        timer.stop();
        timer = null;

        processThread = null;
        dialog = null;

        // In debug mode the working directory and everything the items wrote there are kept for
        // inspection.
        if (!debug)
            FileUtil.removeFile(workingDir, true);

        if (processThreadError != null)
        {
            Alert.showError(panel,
                Alert.limitMessage(processThreadError, 80, 25),
                message, true, 
                20, 
                60);
            processThreadError = null;
            return Command.EXECUTION_FAILED;
        }

        ShowStatus.showStatus(Msg.msg("commandExecutionSuccessful"));
        // Null when no item returned a string.
        return result[0];
    }

    private static final File createWorkingDir()
        throws IOException
    { 
        // createTempFile reserves a unique name; the file is then deleted and recreated as a
        // directory, and an IOException is raised if mkdir fails.
        File workingDir = File.createTempFile("xxe", "").getCanonicalFile();
        workingDir.delete();

        if (!workingDir.mkdir())
            throw new IOException(Msg.msg("cannotCreateWorkingDir", workingDir));

        return workingDir;
    }

    private void startProcessThread(final Document document, 
        final String[] args, final File workingDir,
        final Console console, final Object[] result)
    {
        // The variable values line up index for index with MacroCommandUtil.VAR_NAMES and are
        // filled from the document location, the working directory and the configuration URL.
        final String[] vars = new String[MacroCommandUtil.VAR_NAMES.length];

        MacroCommandUtil.setVariables(document.getLocation(), workingDir,
            configURL, vars);

        // Preset to the interrupted message, so a cancel or any early return from run leaves an
        // error in place; only a full pass clears it.
        processThreadError = Msg.msg("commandExecutionInterrupted");

        processThread = new ProcessThread()
        {
            public void run()
            {
                for (int i = 0; i < items.length; ++i)
                {
                    // Check if this thread has been canceled before the
                    // next item is started.
                    Thread.yield();
                    if (canceled())
                        return;

                    String s = null;

                    try
                    {
                        s = items[i].execute(document, workingDir, args,
                            vars, console);
                    }
                    catch (ProcessCommandItemException e)
                    {
                        // Item exceptions give a short reason, while any other Throwable gives a
                        // detailed one; this includes the ThreadDeath raised when the dialog stops
                        // the thread.
                        processThreadError = Msg.msg("commandExecutionFailed",
                            MiscUtil.reason(e));
                        return;
                    }
                    catch (Throwable e)
                    {
                        processThreadError = Msg.msg("commandExecutionFailed",
                            MiscUtil.detailedReason(e));
                        return;
                    }

                    if (s != null)
                        result[0] = s;
                }

                // Reached only after every item has run without cancel or exception.
                processThreadError = null;
            }
        };

        // Code run by the items that loads classes through the context class loader resolves them
        // with the loader that loaded this class.
        processThread.setContextClassLoader(getClass().getClassLoader());
        processThread.start();
    }

    /**
     * The timer callback runs on the event thread; it closes the dialog once the worker has
     * finished, whether by success, error or cancel.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (!processThread.isAlive() && dialog.isShowing())
        {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Executes this process without showing any progress dialog and waits
     * for it to complete.
     *
     * @param document the document being processed
     * @param args an array of zero or more arguments passed to the items
     * @param console the console to which informational messages are redirected
     * @return null for success, an error message for failure
     */
    public String execute(final Document document, String[] args,
        final Console console)
    {
        File workingDir;
        try
        {
            workingDir = createWorkingDir();
        }
        catch (IOException e)
        {
            return MiscUtil.reason(e);
        }

        // The result array here is thrown away, so strings returned by items are lost and only the
        // error message is reported.
        startProcessThread(document, args, workingDir, console, new Object[1]);

        try
        {
            processThread.join();
        }
        catch (InterruptedException e)
        {
            // Ignored.
        }

        // Read and reset so a later run starts with a fresh state.
        String error = processThreadError;
        processThreadError = null;
        processThread = null;

        if (!debug)
            FileUtil.removeFile(workingDir, true);

        return error;
    }
}
