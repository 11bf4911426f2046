/*
 * A modal dialog that serves as both the waiting point and the console for a run without a
 * progress display. It is a 1×1, undecorated window at the screen origin. showProgress blocks
 * while the dialog is visible and collects every message into a buffer, which it returns when the
 * dialog is hidden. Messages are also written to the named log, when one is set, at a level mapped
 * from the message type.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;

import java.awt.Component;

import javax.swing.JDialog;

public class ProcessCommandDialogBase extends JDialog
    implements Console {

    public ProcessCommandDialogBase(Component parent) {
        // The third argument makes the dialog modal, which is why setVisible(true) in showProgress
        // waits.
        super(AWTUtil.getFrame(parent), Msg.msg("executingCommand"), true);
        // Subclasses position themselves relative to this anchor.
        dialogAnchor = AWTUtil.getDialogAnchor(parent);

        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Undecorated and 1×1, so the dialog blocks input while being nearly invisible.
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
     * The thread argument is not used here, and the dialog is expected to be hidden by someone
     * else while showProgress waits.
     */
    public String showProgress(ProcessThread processThread) {
        feedbackMessages = new StringBuilder();

        setLocation(0, 0);
        setVisible(true);

        String tmp = feedbackMessages.toString();
        feedbackMessages = null;

        return tmp;
    }

    // --------------------------------------------------------------------
    // Console
    // --------------------------------------------------------------------

    public void showMessage(String message, MessageType type) {
        // Outside a showProgress call the buffer is null, and the resulting exception is
        // swallowed, so the message and its log entry are both dropped.
        try {
            feedbackMessages.append(message);
            feedbackMessages.append('\n');

            if (messageLog != null)  {
                Log.getLog(messageLog).log(toLogLevel(type), message);
            }
        } catch (Exception e) {
            // Just ignore.
        }
    }

    /**
     * ERROR and any type not listed map to the ERROR level.
     */
    protected static final Log.Level toLogLevel(MessageType type) {
        switch (type) {
        case WARNING:
            return Log.Level.WARNING;

        case INFO:
            return Log.Level.INFO;

        case VERBOSE:
            return Log.Level.VERBOSE;

        case DEBUG:
            return Log.Level.DEBUG;

        case ERROR:
        default:
            return Log.Level.ERROR;
        }
    }

    // --------------------------------------------------------------------

    protected Component dialogAnchor;

    protected String messageLog = null;
    private StringBuilder feedbackMessages = null; // transient
}
