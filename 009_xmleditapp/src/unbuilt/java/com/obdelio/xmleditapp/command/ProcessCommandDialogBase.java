/*
 * A modal dialog with no decoration, one pixel in size and placed at the screen origin. It blocks
 * its caller like the full progress dialog but shows nothing. Messages are collected in a buffer
 * and returned by showProgress, and are also logged when a message log is set.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.Log;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 *
 * A ProcessCommandDialogBase *doesn't* show its own progress dialog.
 *
 * <p>
 * @see com.obdelio.xmleditapp.command.ProcessCommand ProcessCommand
 * @see com.obdelio.xmledit.view.DocumentView DocumentView
 * @see com.obdelio.xmledit.util.Console Console
 */
public class ProcessCommandDialogBase extends JDialog implements Console
{
    protected Frame frame;
    protected String messageLog = null;

    private StringBuffer feedbackMessages = null;

    public ProcessCommandDialogBase(final Frame frame)
    {
        super(frame, Msg.msg("executingCommand"), true);

        this.frame = frame; 

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setUndecorated(true);
        setSize(1, 1);
    }

    public void setMessageLog(String messageLog)
    {
        this.messageLog = messageLog;
    }

    public String getMessageLog()
    {
        return messageLog;
    }

    public String showProgress(ProcessThread processThread)
    {
        // The buffer exists only during showProgress; a message arriving outside it meets a null
        // buffer, and the catch drops it.
        feedbackMessages = new StringBuffer();

        setLocation(0, 0);

        // Modal, so this returns only when the owner hides the dialog, as ProcessCommand's timer
        // does once the thread ends.
        setVisible(true);

        String s = feedbackMessages.toString();
        feedbackMessages = null;
        return s;
    }

    // Abstract method of interface Console.

    public void showMessage(String messageOnStack, int kind)
    {
        try {
            feedbackMessages.append(messageOnStack);
            feedbackMessages.append('\n');

            if (messageLog != null) {
                Log.log(messageLog, messageOnStack);
            }
        } catch (Exception e) {}
    }
}
