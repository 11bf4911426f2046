package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.JDialog;

/**
 * Output side of a Process command. This base class is an invisible modal
 * dialog which collects the messages it receives and forwards them to the
 * message log, if any.
 * ProcessCommand.java creates a visible ProcessCommandDialog instead
 * when parameter showProgress is on.
 */
public class ProcessCommandDialogBase extends JDialog implements Console {

    protected Component parentComponent;
    protected Component dialogAnchor;
    protected String messageLog = null;
    private StringBuilder feedbackMessages = null;

    public ProcessCommandDialogBase(Component parentComponent) {
	super(DialogUtil.getDialogOwner(parentComponent),
              Msg.msg("executingCommand"), Dialog.DEFAULT_MODALITY_TYPE);

        this.parentComponent = parentComponent;
	this.dialogAnchor = DialogUtil.getDialogAnchor(parentComponent);

	// Stays invisible at 1x1 and undecorated; its modality is used only to block the caller until
	// the thread ends.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setUndecorated(true);
        setSize(1, 1);
    }

    public void setMessageLog(String messageLog) {
        this.messageLog = messageLog;
    }

    public String getMessageLog() {
        return messageLog;
    }

    /**
     * Shows this modal dialog until it is hidden, then returns
     * all messages received in the meantime as a string.
     * <p>
     * Invoked by ProcessCommand.java while a process thread is running.
     *
     * @param processThread the running thread.
     * @see #showMessage(String, Console.MessageType)
     * @see #getMessageLog()
     */
    public String showProgress(ProcessThread processThread) {
        feedbackMessages = new StringBuilder();
	// At 0,0 and 1x1 the invisible dialog is kept out of the way while it blocks.
	setLocation(0, 0);
	setVisible(true); // Block caller.
        String messages = feedbackMessages.toString();
        feedbackMessages = null;
        return messages;
    }

    /**
     * A message arriving outside showProgress finds feedbackMessages null; the exception is
     * ignored, so such a message is dropped together with its log entry.
     */
    public void showMessage(String message, Console.MessageType messageType) {
        try {
            feedbackMessages.append(message);
            feedbackMessages.append('\n');
            if (messageLog != null) {
                Log.getLog(messageLog).log(toLogLevel(messageType), message);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * ERROR and any unlisted type map to the ERROR level.
     */
    protected static final Log.Level toLogLevel(Console.MessageType type) {
        switch (type) {
        case WARNING:
            return Log.Level.WARNING;
        case INFO:
            return Log.Level.INFO;
        case VERBOSE:
            return Log.Level.VERBOSE;
        case DEBUG:
            return Log.Level.DEBUG;
        default:
            return Log.Level.ERROR;
        } 
    }
}
