package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.Log;

import java.awt.Component;

import javax.swing.JDialog;

/**
 * For implementation purposes only: The base class for {@link
 * ProcessCommandDialog}.
 * Be careful, the methods of this class may be called from within a thread
 * different from the GUI thread so these methods should never access any
 * Swing GUI directly.
 */
public class ProcessCommandDialogBase
    extends JDialog
    implements Console
{
    /**
     * The dialog anchor.
     * @see AWTUtil#getDialogAnchor(Component)
     */
    protected Component dialogAnchor;

    /**
     * A message log identifier.
     */
    protected String messageLog = null;

    /**
     * Non-null only while showProgress is blocking. Messages received outside that window fail on
     * null and are dropped by the catch.
     */
    private StringBuffer feedbackMessages = null;

    public ProcessCommandDialogBase(Component dialogAnchor)
    {
        // title, modal
        super(AWTUtil.getFrame(dialogAnchor), Msg.msg("executingCommand"), true);

        this.dialogAnchor = AWTUtil.getDialogAnchor(dialogAnchor);

        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setUndecorated(true);

        // A tiny undecorated modal dialog which merely blocks until the
        // process ends.
        setSize(1, 1);
    }

    /**
     * Sets the identifier of a message log which this dialog feeds with the
     * messages that it receives.
     * 
     * @param id the identifier of a message log
     */
    public void setMessageLog(String id)
    {
        this.messageLog = id;
    }

    /**
     * Gets the identifier of a message log which this dialog feeds with the
     * messages that it receives.
     * 
     * @see #setMessageLog
     */
    public String getMessageLog()
    {
        return this.messageLog;
    }

    /**
     * Shows this dialog and returns the messages received meanwhile.
     * 
     * @param thread the process thread (not used by this class)
     */
    public String showProgress(ProcessThread thread)
    {
        feedbackMessages = new StringBuffer();

        // The 1x1 dialog is put at the screen origin, where it is barely visible.
        setLocation(0, 0);
        setVisible(true); // blocking
        
        String s = feedbackMessages.toString();
        feedbackMessages = null;
        return s;
    }

    public void showMessage(String message, int type)
    {
        // Runs on the process thread and touches only a StringBuffer and the log, never Swing
        // components.
        try
        {
            feedbackMessages.append(message);
            feedbackMessages.append('\n');

            if (messageLog != null)
                Log.log(messageLog, message);
        }
        catch (Exception e)
        {
            // Ignored
        }
    }
}
