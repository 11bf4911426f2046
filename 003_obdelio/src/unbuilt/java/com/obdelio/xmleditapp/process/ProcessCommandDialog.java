/*
 * Visible progress dialog with a wait icon, a read-only text area of messages fed by the worker
 * thread, and a Cancel button. Closing the window, pressing Escape and clicking Cancel all route
 * to cancel(). cancel flags the thread, disables the button once, and starts a 10-second repeating
 * timer that asks whether to force-stop the thread. showMessage is called from the worker and
 * hands each append to the event thread with invokeAndWait. showProgress blocks in the modal
 * setVisible until ProcessCommand's poll timer hides the dialog, then returns the text area's
 * contents.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.util.Log;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * For implementation purposes only: A dialog displaying the progress of a
 * {@link ProcessCommand}.
 */
public class ProcessCommandDialog extends ProcessCommandDialogBase
    implements ActionListener
{
    private JTextArea messages;
    private JButton cancelButton;

    /**
     * Set only while showProgress is running; cancel relies on it being non-null.
     */
    private ProcessThread processThread = null;
    /**
     * Created on the first cancel of a run and stopped when the run ends or the thread is killed.
     */
    private Timer killTimer = null;

    public ProcessCommandDialog(Component dialogAnchor)
    {
        super(dialogAnchor);

        setUndecorated(false);
        // Closing must not simply dispose the dialog while the thread runs, so the window close is
        // turned into a cancel request instead.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });

        // Really create dialog's contents.

        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new GridBagLayout());
        // Escape sends a "cancel" action to actionPerformed whenever focus is anywhere inside the
        // dialog.
        panel.registerKeyboardAction(this, "cancel", 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        // The icon is loaded as a resource next to this class, in the same package.
        JLabel icon = new JLabel(new ImageIcon(
            dialogClass().getResource("wait.gif")));
        c.gridx = 0;
        c.gridy = 0;
        panel.add(icon, c);

        JLabel label = new JLabel(Msg.msg("executingCommand2"));
        ++c.gridx; c.insets.right = 5;
        panel.add(label, c);

        messages = new JTextArea(15, 60);
        Font font = messages.getFont();
        // The font shrinks by two points but never below 10: size 14 gives 12, while 12 and 11
        // both give 10.
        messages.setFont(new Font(font.getFamily(), 
            Font.PLAIN, Math.max(10, font.getSize() - 2)));
        // Don't let the user modify the messages.
        messages.setEditable(false);
        messages.setLineWrap(true);
        messages.setWrapStyleWord(true);

        JScrollPane scroller = new JScrollPane(messages);
        // The message area takes row 1, spans both columns and absorbs all extra space when the
        // dialog is resized.
        c.gridx = 0; ++c.gridy; 
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0; c.weighty = 1.0;
        panel.add(scroller, c);

        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // The Cancel button sits alone on row 2, centered, with a larger top gap.
        ++c.gridy;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0; c.weighty = 0.0;
        c.insets.top = 20; c.insets.bottom = 5;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(cancelButton, c);

        pack();
        setResizable(true);
    }

    /**
     * Shows this dialog.
     * 
     * @param thread the process thread which is canceled when the user
     * clicks on the cancel button
     */
    public String showProgress(ProcessThread thread)
    {
        // Reset on every call so one dialog object could be shown again for another run.
        processThread = thread;
        killTimer = null;

        messages.setText("");
        cancelButton.setEnabled(true);

        // setVisible(true) is blocking.

        pack();
        setLocationRelativeTo(dialogAnchor);
        setVisible(true);

        // Stops a pending kill prompt so it cannot pop up after the process has already ended.
        if (killTimer != null)
        {
            killTimer.stop();
            killTimer = null;
        }

        processThread = null;

        return messages.getText();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Assume an event from cancelButton or from keyboard.

        cancel();
    }

    /**
     * Safe to call repeatedly: the "trying to cancel" note is written only once because the button
     * is disabled after the first call, and only one kill timer is created.
     */
    final void cancel()
    {
        processThread.cancel();

        if (cancelButton.isEnabled())
        {
            cancelButton.setEnabled(false);

            String message = Msg.msg("tryingToCancel");
            messages.append(message + "\n");
            if (messageLog != null)
                Log.log(messageLog, message);
        }

        if (killTimer == null)
        {
            // Every 10 seconds while the thread is still running, the user is asked whether to
            // force-stop it; answering no just leads to the same question 10 seconds later.
            killTimer = new Timer(10000, new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        int response = JOptionPane.showConfirmDialog(
                            ProcessCommandDialog.this,
                            Msg.msg("killProcessThread"),
                            Msg.msg("confirm"), 
                            JOptionPane.YES_NO_OPTION);

                        if (response == JOptionPane.YES_OPTION)
                        {
                            processThread.stop();
                            killTimer.stop();
                            killTimer = null;
                        }
                    }
                });

            killTimer.setRepeats(true);
            killTimer.setCoalesce(true);
            killTimer.start();
        }
    }

    // --- Console ----------------------------------------------------------

    public void showMessage(final String message, int type)
    {
        try
        {
            // invokeAndWait keeps all Swing access on the event thread and makes the worker wait
            // until the line is shown. If it fails, for instance because cancel interrupted the
            // worker while waiting, the message is silently dropped.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    messages.append(message + "\n");

                    if (messageLog != null)
                        Log.log(messageLog, message);
                }
            });
        }
        catch (Exception e)
        {
            // Ignored
        }
    }

    // ----------------------------------------------------------------------

    private static Class dialogClass()
    {
        // The Class object is looked up once and cached in the static field below.
        if (dialogClass == null)
            dialogClass = classForName("com.obdelio.xmleditapp.process.ProcessCommandDialog");

        return dialogClass;
    }

    private static Class dialogClass;

    /**
     * A missing class is turned into a NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        } 
    }
}
