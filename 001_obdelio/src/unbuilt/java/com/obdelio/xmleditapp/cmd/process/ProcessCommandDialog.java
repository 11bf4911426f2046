/*
 * Visible progress window for a process run: it lists the messages items send, and lets the user
 * cancel. showProgress blocks in a modal setVisible until the owning command hides the dialog,
 * then returns the text area's contents. Cancel, Escape and the window's close box all lead to
 * cancel(), which asks the thread to stop. From then on a repeating 10-second timer asks the user
 * whether to kill the thread. showMessage is called from the worker thread and moves each append
 * onto the event thread.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProcessCommandDialog extends ProcessCommandDialogBase implements ActionListener {

    private JTextArea messages;
    private JButton cancelButton;
    private ProcessThread processThread = null;
    private Timer killTimer = null;

    public ProcessCommandDialog(Component parentComponent) {
        super(parentComponent);

	// The base class makes the dialog undecorated and 1x1; this subclass restores a normal framed
	// window.
	setUndecorated(false);

	// Closing is routed to cancel instead of hiding, because hiding would end showProgress while
	// the thread still runs.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		cancel();
	    }
	});

	JPanel panel = (JPanel) getContentPane();
	panel.setLayout(new GridBagLayout());

	// Escape sends the same "cancel" command as the button.
	panel.registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints c = new GridBagConstraints();

	// Layout: row 0 holds the icon and label, row 1 the message area spanning both columns and
	// taking all extra space, row 2 the centered Cancel button.
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.WEST;

	JLabel icon = new JLabel(new IconResource(ProcessCommandDialog.class,
						  "wait.png"));
	c.gridx = 0; c.gridy = 0;
	panel.add(icon, DialogUtil.px(c));

	JLabel label = new JLabel(Msg.msg("executingCommand2"));
	
	c.gridx++;
	c.insets.right = 5;
	panel.add(label, DialogUtil.px(c));

	// Twenty rows by seventy columns, in a font one point smaller than the default.
	messages = new JTextArea(20, 70);

	Font font = messages.getFont();
	messages.setFont(new Font(font.getFamily(), Font.PLAIN, 
			    font.getSize() -1));

	messages.setEditable(false);
	messages.setLineWrap(true);
	messages.setWrapStyleWord(true);

	JScrollPane pane = new JScrollPane(messages);

	c.gridx = 0; c.gridy++; c.gridwidth = 2;
	c.fill = GridBagConstraints.BOTH;
	c.weightx = 1; c.weighty = 1;
	panel.add(pane, DialogUtil.px(c));

	cancelButton = new JButton();
	DialogUtil.setCancelText(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);

	c.gridy++; 
	c.fill = GridBagConstraints.NONE; c.weightx = 0; c.weighty = 0;
	c.insets.top = 20; c.insets.bottom = 5;
	c.anchor = GridBagConstraints.CENTER;
	panel.add(cancelButton, DialogUtil.px(c));

	pack();

	setResizable(true);
    }

    /**
     * Each display starts with empty text, an enabled button and no kill timer.
     */
    public String showProgress(ProcessThread processThread) {
        this.processThread = processThread;
        killTimer = null;

	messages.setText("");
	cancelButton.setEnabled(true);

	pack();
	setLocationRelativeTo(dialogAnchor);

	// Blocks until ProcessCommand's timer hides the dialog after the thread ends.
	setVisible(true); // Block caller.

        // Stops a pending kill prompt, so it cannot appear after the run is over.
        if (killTimer != null) {
            killTimer.stop();
            killTimer = null;
        }

	this.processThread = null;
        return messages.getText();
    }

    public void actionPerformed(ActionEvent e) {
	// cancelButton, Escape.
	cancel();
    }

    /**
     * May be called repeatedly: the thread is asked to cancel each time, but the "trying to
     * cancel" note is added once, since the button stays disabled afterwards.
     */
    private void cancel() {
	processThread.cancel();

	if (cancelButton.isEnabled()) {
	    cancelButton.setEnabled(false);

            String str = Msg.msg("tryingToCancel");
	    messages.append(str + "\n");
            if (messageLog != null) {
                Log.getLog(messageLog).log(Log.Level.INFO, str);
            }
	}

	if (killTimer == null) {
	    // Created once; if the user declines, the timer keeps running, so the question returns
	    // every ten seconds until the thread is killed or the dialog closes.
	    killTimer = new Timer(10000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (Alert.approve(ProcessCommandDialog.this, 
				      Msg.msg("killProcessThread"))) {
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

    // Console-----------------------------------------------------------------

    public void showMessage(final String message, final Console.MessageType type) {
	try {
	    // invokeAndWait keeps every Swing change on the event thread and makes the worker wait, so
	    // messages appear in the order sent. Failures are ignored and leave the item running.
	    SwingUtilities.invokeAndWait(new Runnable() {
		public void run() {
                    messages.append(message + "\n");
                    if (messageLog != null) {
                        Log.getLog(messageLog).log(
                            ProcessCommandDialogBase.toLogLevel(type), message);
                    }
		}
	    });
	} catch (Exception e) {
	    // ignore
	}
    }
}
