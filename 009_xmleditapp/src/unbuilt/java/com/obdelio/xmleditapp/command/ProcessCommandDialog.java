/*
 * Shows the messages of a running ProcessCommand in a modal, resizable window with a Cancel
 * button. showProgress resets the window and blocks in setVisible until ProcessCommand's timer
 * hides it, then returns the collected text. showMessage is called from the process thread and
 * appends each line on the event thread. Cancelling through the button, Escape or the window's
 * close box flags and interrupts the thread. It also starts a timer that offers, every minute, to
 * stop the thread outright.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.Log;

import java.awt.Font;
import java.awt.Frame;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A ProcessCommandDialog shows progress messages while
 * ProcessCommandItems are executed.
 *
 * @see com.obdelio.xmleditapp.command.ProcessCommand ProcessCommand
 * @see com.obdelio.xmleditapp.command.ProcessCommandItem ProcessCommandItem
 * @see com.obdelio.xmleditapp.command.ProcessCommandDialogBase ProcessCommandDialogBase
 * @see com.obdelio.xmledit.util.Console Console
 */
public class ProcessCommandDialog extends ProcessCommandDialogBase
    implements ActionListener
{
    private JTextArea messages;
    private JButton cancelButton;

    /**
     * Set only for the duration of showProgress; cancel reads it.
     */
    private ProcessThread processThread = null;
    /**
     * Created by the first cancel of a run and stopped either when showProgress returns or when
     * the user agrees to stop the thread.
     */
    private Timer killTimer = null;

    public ProcessCommandDialog(final Frame frame)
    {
        super(frame);
        
        setUndecorated(false);
        // Closing the window is routed to cancel, so the window stays up until the thread ends.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent event) {
                    cancel();
                }
            });

        // Creates dialog components.

        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new GridBagLayout());

        // Escape anywhere inside the dialog takes the same cancel path as the button.
        panel.registerKeyboardAction(this, "cancel", 
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Row 0 holds the wait icon and a label. Row 1 holds the message area, which spans both
        // columns and takes all extra space. Row 2 holds the centered Cancel button.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = c.WEST;

        ImageIcon icon = new ImageIcon(ProcessCommandDialog.class.getResource("wait.gif"));
        JLabel label1 = new JLabel(icon);
        c.gridx = 0;
        c.gridy = 0;
        panel.add(label1, c);

        JLabel label2 = new JLabel(Msg.msg("executingCommand2"));
        ++c.gridx;
        c.insets.right = 5;
        panel.add(label2, c);

        // Phases of execution.
        messages = new JTextArea(15, 60);
        Font font = messages.getFont();
        // Two points smaller than the default font, but never under 10: a 12-point font gives 10,
        // and 11 also gives 10.
        font = new Font(font.getFamily(), Font.PLAIN, 
            Math.max(10, font.getSize()-2));
        messages.setFont(font);

        messages.setEditable(false);
        messages.setLineWrap(true);
        messages.setWrapStyleWord(true);
        JScrollPane scrollPane = new JScrollPane(messages);
        c.gridx = 0;
        c.gridy += 1;
        c.gridwidth = 2;
        c.fill = c.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        panel.add(scrollPane, c);

        // Cancel.
        String buttonLabel = Msg.msg("cancel");
        cancelButton = new JButton(DialogUtil.buttonLabel(buttonLabel));
        DialogUtil.setMnemonic(cancelButton, buttonLabel);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        c.gridy += 1;
        c.fill = c.NONE;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.insets.top = 20;
        c.insets.bottom = 5;
        c.anchor = c.CENTER;
        panel.add(cancelButton, c);

        // Pack it.

        pack();

        setResizable(true);
    }

    public String showProgress(ProcessThread processThread)
    {
        this.processThread = processThread;
        // Drops any timer reference left from a previous run of this dialog.
        killTimer = null;

        // Resets the dialog for this new progress operation.
        messages.setText("");
        cancelButton.setEnabled(true);
        pack();
        setLocationRelativeTo(frame);

        // Blocks because the dialog is modal. The event loop keeps running meanwhile, so
        // showMessage updates and kill-timer prompts still happen.
        setVisible(true);

        // A kill prompt can still be scheduled here if the thread ended on its own after a cancel;
        // stopping it keeps the prompt from appearing later.
        if (killTimer != null) {
            killTimer.stop();
            killTimer = null;
        }

        this.processThread = null;

        return messages.getText();
    }

    public void actionPerformed(ActionEvent event)
    {
        cancel();
    }

    final void cancel()
    {
        // The flag is set and the thread interrupted on every call; disabling the button makes the
        // "trying to cancel" line appear only once per run.
        processThread.cancel();

        if (cancelButton.isEnabled()) {
            cancelButton.setEnabled(false);
            String message = Msg.msg("tryingToCancel");
            messages.append(message + '\n');
            if (messageLog != null) {
                Log.log(messageLog, message);
            }
        }

        // Offers to kill the process thread if it does not terminate
        // in a timely manner.
        if (killTimer == null) {
            // Fires every 60 seconds on the event thread. Answering No asks again a minute later;
            // answering Yes stops the thread and this timer.
            killTimer = new Timer(60 * 1000, new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        int answer =
                            JOptionPane.showConfirmDialog(
                                ProcessCommandDialog.this, 
                                Msg.msg("killProcessThread"),
                                Msg.msg("confirm"),
                                JOptionPane.YES_NO_OPTION);

                        if (answer == JOptionPane.YES_OPTION) {
                            processThread.stop(); // deprecated.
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

    // Abstract method of interface Console.

    public void showMessage(final String messageOnStack, int kind)
    {
        try {
            // invokeAndWait makes the process thread wait until the line is appended, which keeps
            // messages in order. Failures of the hand-off are ignored, so reporting a message
            // never throws into an item.
            SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        messages.append(messageOnStack + '\n');
                        if (messageLog != null) {
                            Log.log(messageLog, messageOnStack);
                        }
                    }
                });
        } catch (Exception e) {}  // InterruptedException, InvocationTargetException
    }
}
