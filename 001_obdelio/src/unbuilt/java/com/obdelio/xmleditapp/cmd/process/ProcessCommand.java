/*
 * Runs an ordered list of ProcessCommandItem steps against a document on a background
 * ProcessThread, inside a fresh temporary work directory that is deleted afterwards unless debug
 * is on. doExecute serves the editor: it blocks in a modal dialog that collects the items'
 * messages, while a 250 ms Swing timer hides that dialog once the thread has died. execute serves
 * callers without a view: it simply joins the thread. Both paths share processThread and
 * processThreadError, which the thread sets before ending. The returned result is the last
 * non-null string any item produced.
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

public class ProcessCommand extends RecordableCommand implements ActionListener {

    /**
     * Carried unchanged for getInfo; nothing in this class reads it.
     */
    public static class Info {
        public String usage;
    }

    private ProcessCommandItem[] items;
    private boolean showProgress;
    private URL configURL;
    private boolean debug;
    private Info info;

    private ProcessCommandDialogBase dialog;
    private ProcessThread processThread;
    /**
     * Non-null after a run means it did not finish: it holds the message to report, or the
     * interruption message preset before the thread starts.
     */
    private String processThreadError;

    public ProcessCommand(ProcessCommandItem[] items, boolean showProgress,
                          URL configURL, boolean debug, Info info) {
        
        this.items = items;
        this.showProgress = showProgress;
        this.configURL = configURL;
        this.debug = debug;
        this.info = info;

        // Gives every item a back-reference, so it can read the configuration URL and debug flag.
        for (ProcessCommandItem item : items) {
            item.setProcessCommand(this);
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

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean getDebug() {
        return debug;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * Only a document is required; the arguments and range are not checked here.
     */
    public boolean prepare(DocumentView view, String args, int from, int to) {
        return (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view, String args, int from, int to) {
        Container panel = view.getPanel();

	File workDir;
	// The work directory comes first, so on failure no dialog or thread is ever created.
	try {
	    workDir = createWorkDir();
	} catch (IOException e) {
            Alert.showError(panel, Msg.msg("commandExecutionFailed",
                ThrowableUtil.reason(e)));
            return EXECUTION_FAILED;
	}

        Document doc = view.getDocument();

        String[] argv;
        String _args;
        // Items always receive non-null arguments: a null string becomes an empty array and "".
        if (args == null) {
            argv = StringUtil.EMPTY_LIST;
            _args = "";
        } else {
            argv = StringUtil.splitArguments(args);
            _args = args;
        }

	// A visible ProcessCommandDialog is used only when progress display is on; otherwise the
	// invisible 1x1 base dialog still blocks and collects messages.
	if (showProgress) {
	    dialog = new ProcessCommandDialog(panel);
	} else {
	    dialog = new ProcessCommandDialogBase(panel);
	}

        String messageLog = Msg.msg("commandExecution");
        // Clearing the named log means it holds only this run's messages.
        Log.getLog(messageLog).clear();
        dialog.setMessageLog(messageLog);

        // A one-element array lets the anonymous thread hand its result back to this method.
        Object[] result = new Object[1];
	startProcessThread(doc, argv, _args, workDir, dialog, result);

        Timer timer;
        // Swing timers fire on the event thread, so actionPerformed runs there while showProgress
        // blocks, polling every 250 ms for the thread's end.
        timer = new Timer(250, this);
        timer.setRepeats(true);
        timer.setCoalesce(true);
        timer.start();

	// Returns only when the dialog is hidden, and gives back the text of every message shown
	// meanwhile.
	String output = dialog.showProgress(processThread);
        timer.stop();
        timer = null;

	processThread = null;
	dialog = null;

	// In debug mode the work directory is kept so its files can be inspected.
	if (!debug) {
            try {
                FileUtil.deleteDir(workDir);
            } catch (IOException e) {
                // Ignore.
            }
	}

	// The error is shown together with the collected output, then reset so the next run starts
	// clean.
	if (processThreadError != null) {
	    Alert.showError(panel, processThreadError, output,
			    true, 20, 60);
            processThreadError = null;
            return EXECUTION_FAILED;
	} else {
	    ShowStatus.showStatus(panel, Msg.msg("commandExecutionSuccessful"));
            // Null when no item returned a string.
            return result[0];
	}
    }

    private static final File createWorkDir() throws IOException {
	try {
	    // Canonical form, so paths derived from the work directory are absolute and free of links
	    // or "..".
	    return FileUtil.createTempDirectory("xxe", null).getCanonicalFile();
	} catch (Exception e) {
	    throw new IOException(Msg.msg("cannotCreateWorkDir",
                ThrowableUtil.reason(e)));
	}
    }

    private void startProcessThread(final Document doc,
                                    final String[] args, final String allArgs,
                                    final File workDir, final Console console,
                                    final Object[] result) {

        // Clear the virtual drive caches.
        Drives.clearCaches();

        // One slot per name in MacroCommandUtil.VAR_NAMES, filled from the document URL, the work
        // directory and the configuration URL.
        final String[] vars = new String[MacroCommandUtil.VAR_NAMES.length];
        MacroCommandUtil.setVariables(doc.getSourceURL(), workDir, configURL, vars);

        // Preset to the interruption message, so a thread that returns on cancel, or is stopped,
        // leaves a non-null error.
        processThreadError = Msg.msg("commandExecutionInterrupted");

	processThread = new ProcessThread() {
	    public void run() {
		// Cancellation is checked only between items, so a running item is never cut short here.
		for (ProcessCommandItem item : items) {
		    Thread.yield();
		    if (canceled()) {
			return;
		    }

                    String str = null;
		    try {
			str = item.execute(doc, workDir, args, allArgs, vars, console);
		    } catch (ProcessCommandItemException e) {
			processThreadError = Msg.msg("commandExecutionFailed",
                            ThrowableUtil.reason(e));
			return;
		    } catch (Throwable t) {
			processThreadError = Msg.msg("commandExecutionFailed",
                            ThrowableUtil.detailedReason(t));
			return;
		    }

                    // A later non-null result replaces an earlier one: items returning "a", null,
                    // "b" leave "b".
                    if (str != null) {
                        result[0] = str;
                    }
		}

		// Cleared only once every item has run, which is what marks success.
		processThreadError = null;
		return;
	    }
	};

        // Items run with the class loader of this class as context class
        // loader.
        processThread.setContextClassLoader(getClass().getClassLoader());

	processThread.start();
    }   

    /**
     * Hides the blocking dialog once the thread has ended, which releases showProgress in
     * doExecute.
     */
    public void actionPerformed(ActionEvent e) {
        if (!processThread.isAlive() && dialog.isShowing()) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Returns null on success or an error message otherwise; messages go to the given console.
     */
    public String execute(Document doc, String[] args, String allArgs, 
                          Console console) {

	File workDir;
	try {
	    workDir = createWorkDir();
	} catch (IOException e) {
            return ThrowableUtil.reason(e);
	}

        Object[] result = new Object[1];
	startProcessThread(doc, args, allArgs, workDir, console, result);

	try {
	    processThread.join();
	} catch (InterruptedException e) {
	    // Ignore.
	}

        // Read into a local and reset before returning, so a later run on this command starts with
        // no stale error.
        String processThreadError = this.processThreadError;
        this.processThreadError = null;
	processThread = null;

	if (!debug) {
            try {
                FileUtil.deleteDir(workDir);
            } catch (IOException e) {
                // Ignore.
            }
	}

        return processThreadError;
    }
}
