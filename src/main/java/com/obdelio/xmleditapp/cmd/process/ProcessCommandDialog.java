/*
 * A visible, resizable progress dialog that shows item messages in a scrolling text area and
 * offers cancellation. The window close button, the Escape key and the Cancel button all lead to
 * cancel(). That method asks the process thread to cancel and then starts a 10-second timer that
 * offers to stop the thread forcibly. showProgress blocks while the modal dialog is shown and
 * returns all the text displayed. Messages may arrive from the worker thread and are applied on
 * the event thread.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.Console;
import com.obdelio.util.Log;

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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProcessCommandDialog extends ProcessCommandDialogBase
    implements ActionListener {

    public ProcessCommandDialog(Component parent) {
        super(parent);

        // Reverses the base class, which makes its own dialog undecorated, so this dialog has a
        // title bar.
        setUndecorated(false);

        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // The close operation does nothing by itself. Closing the window only requests
        // cancellation, and the owning command hides the dialog once the thread ends.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });

        JPanel panel = (JPanel)getContentPane();

        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);

        panel.registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints constr = new GridBagConstraints();

        constr.insets.top = 5;
        constr.insets.left = 5;
        constr.anchor = GridBagConstraints.WEST;

        // The wait icon is loaded as a resource next to this class.
        JLabel headerIcon =
            new JLabel(
                new ImageIcon(ProcessCommandDialog.class.getResource("wait.png")));

        constr.gridx = 0;
        constr.gridy = 0;

        gridbag.setConstraints(headerIcon, constr);
        panel.add(headerIcon);

        JLabel header = new JLabel(Msg.msg("executingCommand2"));

        constr.gridx++;
        constr.insets.right = 5;

        gridbag.setConstraints(header, constr);
        panel.add(header);

        messages = new JTextArea(20, 70);

        Font font = messages.getFont();
        // The font is two points smaller than the default, with a floor of 10. For example, 14
        // gives 12, while both 12 and 11 give 10.
        messages.setFont(
            new Font(
                font.getFamily(), 
                Font.PLAIN, 
                Math.max(10, font.getSize() - 2)));

        messages.setEditable(false);
        messages.setLineWrap(true);
        messages.setWrapStyleWord(true);

        JScrollPane sp = new JScrollPane(messages);

        // The message area spans both columns and takes all extra space when the dialog is
        // resized.
        constr.gridx = 0;
        constr.gridy++;
        constr.gridwidth = 2;
        constr.fill = GridBagConstraints.BOTH;
        constr.weightx = 1.0;
        constr.weighty = 1.0;

        gridbag.setConstraints(sp, constr);
        panel.add(sp);

        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        // The button sits centered on the third row and does not grow.
        constr.gridy++;
        constr.fill = GridBagConstraints.NONE;
        constr.weightx = 0.0;
        constr.weighty = 0.0;
        constr.insets.top = 20;
        constr.insets.bottom = 5;
        constr.anchor = GridBagConstraints.CENTER;

        gridbag.setConstraints(cancelButton, constr);
        panel.add(cancelButton);

        pack();

        setResizable(true);
    }

    // --------------------------------------------------------------------
    // Progress
    // --------------------------------------------------------------------

    public String showProgress(ProcessThread processThread) {
        this.processThread = processThread;
        // Cleared before showing so that a timer from an earlier run is not reused.
        killTimer = null;

        messages.setText("");

        cancelButton.setEnabled(true);

        pack();
        setLocationRelativeTo(dialogAnchor);
        // Blocks until the dialog is hidden, because the dialog is modal.
        setVisible(true);

        // A kill timer started by cancel() must not fire after the run has ended.
        if (killTimer != null) {
            killTimer.stop();
            killTimer = null;
        }

        this.processThread = null;

        // The displayed text is returned to the caller as error details.
        return messages.getText();
    }

    // --------------------------------------------------------------------
    // Escape
    // --------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        cancel();
    }

    private void cancel() {
        // Cancellation is requested again on every call. Only the first call disables the button
        // and logs the attempt, because the button is re-enabled only by showProgress.
        processThread.cancel();
 
        if (cancelButton.isEnabled()) {
            cancelButton.setEnabled(false);

            String msg = Msg.msg("tryingToCancel");
            messages.append(msg + "\n");

            if (messageLog != null)  {
                Log.getLog(messageLog).log(Log.Level.INFO, msg);
            }
        }

        // Only one kill timer is created, however many times cancel is called.
        if (killTimer == null) {
            killTimer = new Timer(10000, // in ms
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // If the user declines, the repeating timer asks again 10 seconds later.
                        // Accepting stops the thread and the timer.
                        if (Alert.approve(
                                ProcessCommandDialog.this, 
                                Msg.msg("killProcessThread"))) {
    
                            processThread.stop(); // deprecated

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

    // --------------------------------------------------------------------
    // Console
    // --------------------------------------------------------------------

    // Overridden.

    public void showMessage(final String message, final MessageType type) {
        // This may be called from a thread other than the event dispatch
        // thread, hence the use of "SwingUtilities.invokeAndWait" to access
        // the Swing components.

        try {
            // invokeAndWait makes the worker wait until the text is appended, so messages appear
            // in the order they were sent. If the call throws an exception, the message is
            // dropped, including its log entry.
            SwingUtilities.invokeAndWait(
                new Runnable() {
                    public void run() {
                        messages.append(message + "\n");

                        if (messageLog != null)  {
                            Log.getLog(messageLog).log(
                                toLogLevel(type), message);
                        }
                    }
                });
        } catch (Exception e) {
            // Just ignore.
        }
    }

    // --------------------------------------------------------------------

    private JTextArea messages;
    private JButton cancelButton;

    private ProcessThread processThread = null; // transient
    private Timer killTimer = null; // transient
}
