package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * This class let you monitor the execution of a task executed by some
 * background Thread. You may show the Thread's progress and messages,
 * and cancel its execution.
 */
public class ThreadMonitorDialog extends JDialog implements ActionListener
{
    protected Component dialogAnchor;

    protected JLabel iconLabel;
    protected MultiLineJLabel subTitleLabel;
    protected JTextComponent messages;
    protected JProgressBar progressBar;
    protected JButton cancelButton;

    protected String messageLog;
    protected int cancelMaxDuration; // ms

    protected Thread monitoredThread;
    protected Timer monitorTimer;
    protected boolean canceled;
    protected long cancelDate;

    /**
     * Creates a modal dialog showing a title, an icon, a multi-line
     * sub-title and an optional message area. An optional progress bar may
     * be shown next to the dialog's cancel button.
     *
     * @param owner owner of the dialog.
     * @param title dialog's title to use.
     * @param subTitle multi-line dialog's sub-title to use.
     * @param messageRows number of rows to show in the message area.
     * 0 means no message area at all.
     * @param messageCols number of columns to show in the message area.
     * 0 means no message area at all.
     * @param withProgressBar whether of not to show a progress bar next to the
     * dialog's cancel button.
     */
    public ThreadMonitorDialog(
        Dialog owner,
        String title,
        String subTitle,
        int messageRows,
        int messageCols,
        boolean withProgressBar)
    {
        super(owner, title, true);
        initialize(owner, subTitle,
            messageRows, messageCols, withProgressBar);
    }

    /**
     * Same as ThreadMonitorDialog(Dialog, title, subTitle, rows, cols)
     * except that owner is not a Dialog but a more generic Component.
     */
    public ThreadMonitorDialog(
        Component owner,
        String title,
        String subTitle,
        int messageRows,
        int messageCols,
        boolean withProgressBar)
    {
        super(AWTUtil.getFrame(owner), title, true);
        initialize(owner, subTitle,
            messageRows, messageCols, withProgressBar);
    }

    protected void initialize(
        Component owner,
        String subTitle,
        int messageRows,
        int messageCols,
        boolean withProgressBar)
    {
        messageLog = null;
        cancelMaxDuration = DEFAULT_CANCEL_MAX_DURATION;

        dialogAnchor = AWTUtil.getDialogAnchor(owner);

        // Closing the window must go through cancel(). A plain hide would make setVisible(true)
        // return while the thread still runs.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                // Goes through cancel() so that subclasses overriding it also handle the close
                // box.
                cancel(); // call overriden version.
            }
        });

        JPanel contentPane = (JPanel)getContentPane();

        // ------------------------------------------------------------
 
        contentPane.setLayout(new GridBagLayout());

        // ------------------------------------------------------------

        contentPane.registerKeyboardAction(
            this,
            "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // ------------------------------------------------------------

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.insets.top = 5;
        gbc.insets.left = 5;

        gbc.anchor = GridBagConstraints.WEST;

        iconLabel = new JLabel(getDefaultIcon());
        gbc.gridx = 0; gbc.gridy = 0;
        contentPane.add(iconLabel, gbc);
 
        subTitleLabel = new MultiLineJLabel(subTitle);
        gbc.gridx++;
        // The right inset is set only after the icon is added, so the icon has none.
        gbc.insets.right = 5;
        contentPane.add(subTitleLabel, gbc);

        // ------------------------------------------------------------

        JComponent ta;

        // With a zero or negative size there is no message area. messages stays null, and every
        // do* method then returns without doing anything.
        if (messageRows > 0 && messageCols > 0) {  
            messages = createMessages(messageRows, messageCols);
            ta = createMessagesScroller(messages, messageRows, messageCols);
        } else {
            messages = null;
            ta = new JPanel();
            // Empty placeholder that keeps the dialog at a minimum width when there is no message
            // area.
            ta.setPreferredSize(new Dimension(250, 10));
        }

        gbc.gridx = 0; gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        contentPane.add(ta, gbc);

        // ------------------------------------------------------------

        JPanel buttonPanel = new JPanel(new GridBagLayout());

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.insets.top = 5;
        gbc.insets.bottom = 5;
        contentPane.add(buttonPanel, gbc);

        // ------------------------------------------------------------

        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.gridx = 0; gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.EAST;

        // ------------------------------------------------------------

        if (withProgressBar) {
            progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbc2.weightx = 1.0;
            gbc2.anchor = GridBagConstraints.WEST;
            buttonPanel.add(progressBar, gbc2);

            // With a progress bar, the cancel button goes in the second column at its natural
            // size. Without one, it sits alone in column 0, anchored EAST.
            gbc2.gridx++;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.weightx = 0.0;
            gbc2.insets.left = 5;
        }

        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
        cancelButton.setActionCommand("cancel"); 
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton, gbc2);

        // ------------------------------------------------------------

        pack();
        setResizable(true);
    }

    /**
     * @param rows number of rows to show in the message area.
     * @param cols number of columns to show in the message area.
     */
    protected JTextComponent createMessages(int rows, int cols)
    {
        JTextArea ta = new JTextArea(rows, cols);

        Font font = ta.getFont();
        // Two points smaller but never below 10: 14 gives 12, and both 12 and 11 give 10.
        font = new Font(font.getFamily(),
            Font.PLAIN, Math.max(10, font.getSize()-2)); // not bold.

        ta.setFont(font);
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);

        return ta;
    }

    /**
     * @param messages A component created by createMessages(rows, cols).
     * @param rows number of rows to show in the message area.
     * @param cols number of columns to show in the message area.
     */
    protected JScrollPane createMessagesScroller(
        JTextComponent messages,
        int rows,
        int cols)
    {
        return new JScrollPane(messages);
    }

    /**
     * Set the current icon.
     * @param icon new icon to use; <code>null</code> means use default
     * icon.
     */
    public void setIcon(Icon icon)
    {
        if (icon == null) {
            icon = getDefaultIcon();
        }
        iconLabel.setIcon(icon);
    }

    protected static Icon getDefaultIcon()
    {
        // Loaded relative to this class's package. A new icon is made on each call.
        return new ImageIcon(ThreadMonitorDialog.class.getResource("wait.png"));
    }

    /**
     * Get the current icon.
     * @return current icon.
     */
    public Icon getIcon()
    {
        return iconLabel.getIcon();
    }

    /**
     * Set the progress bar to indeterminate mode.
     * Has no effect, if the dialog has been created without
     * a progress bar.
     */
    public void setIndeterminateProgressBar(boolean indeterminate)
    {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * Whether of not the progress bar is currently shown in indeterminate
     * mode.
     * @return false, if the dialog has been created without
     * a progress bar.
     */
    public boolean isIndeterminateProgressBar()
    {
        return (progressBar == null) ? false : progressBar.isIndeterminate();
    }

    /**
     * Set the log that receives all messages sent to the message area.
     * Disabled by default.
     * @param messageLog name of the log; null means disabled.
     * @see #getMessageLog
     * @see #setMessage(String, Log.Level)
     * @see #appendMessage(String, Log.Level) 
     */
    public void setMessageLog(String messageLog)
    {
        this.messageLog = messageLog;
    }

    /**
     * Get the log that receives all messages sent to the message area.
     * @see #setMessageLog
     */
    public String getMessageLog()
    {
        return messageLog;
    }

    /**
     * Set the max. duration allowed between the time the cancel button
     * is pressed and the time the monitored Thread definitively stops.
     *
     * @param ms determines what to do if a canceled Thread has not
     * definitively stopped by that maximum date; 0 or a negative value
     * means wait forever.
     */
    public void setCancelMaxDuration(int ms)
    {
        // Read at each tick and at each cancel, so a change made while a thread runs takes effect.
        cancelMaxDuration = ms;
    }

    /**
     * @see #setCancelMaxDuration
     */
    public int getCancelMaxDuration()
    {
        return cancelMaxDuration;
    }

    /**
     * Automatically create and start a Thread that may be cancelled using
     * the cancel button displayed by the dialog
     * (the typical usage).
     *
     * @return false if the task has been canceled by the user;
     * true otherwise.
     */
    public boolean startThread(Thread t)
    {
        return doAttachThread(t, true);
    }

    /**
     * Attach an existing Thread that may be cancelled using the cancel
     * button displayed by the dialog and that is currently being executed.
     *
     * @return same as in startThread.
     */
    public boolean attachThread(Thread t)
    {
        return doAttachThread(t, false);
    }

    protected boolean doAttachThread(Thread t, boolean start)
    {
        monitoredThread = t;
        // Timer events run on the event thread, so monitor() may touch the GUI directly.
        monitorTimer = new Timer(250, this);
            // 4 updates/sec.
        monitorTimer.setRepeats(true);
        // Coalescing merges ticks queued while the event thread is busy, so monitor() does not run
        // in a burst.
        monitorTimer.setCoalesce(true);

        // Resetting all per-run state lets one dialog monitor several threads in turn.
        canceled = false;
        cancelDate = -1;

        doClearMessages();

        if (progressBar != null) {
            progressBar.setValue(0);
        }

        cancelButton.setEnabled(true);
        pack();
        setLocationRelativeTo(dialogAnchor);

        // The thread is started before setVisible(true) because nothing after that call runs until
        // the dialog closes.
        if (start) {
            monitoredThread.start();
        }
        // Must start before setVisible(true), or no tick would ever close the dialog.
        monitorTimer.start();
        // Blocks here because the dialog is modal. Timer ticks still run on the event thread
        // meanwhile, and monitor() hides the dialog once the thread ends, which is what lets this
        // call return.
        setVisible(true); // modal dialog.
        monitorTimer.stop();

        // Once these are null, a late tick treats the task as finished and does nothing else.
        monitorTimer = null;
        monitoredThread = null;

        return !canceled;
    }

    // ---------------------------------------------------------------
    // Monitoring
    // ---------------------------------------------------------------

    /**
     * Invoked by the monitor timer, or by the cancel button and the
     * Escape key (which cancel the task).
     */
    public void actionPerformed(ActionEvent event)
    {
        // Any event not from the timer is treated as a cancel request: the button and the Escape
        // key.
        if (event.getSource() == monitorTimer) {
            monitor();
        } else {
            cancel();
        }
    }

    protected void monitor()
    {
        if (monitoredThread == null || !monitoredThread.isAlive()) {
            // Finished.
            if (isShowing()) {
                if (canceled) {
                    doAppendMessage(Msg.msg("TMD.taskCanceledByUser"),
                        Log.Level.INFO);
                }
                setVisible(false); // not modal anymore.
                dispose();
            }
        } else {
            int waitMax = cancelMaxDuration;

            // Example: with the 10000 ms default, the thread is stopped at the first tick at least
            // 10 s after cancel(), so within about 250 ms after that. Zero or negative never stops
            // it.
            if (canceled && waitMax > 0 &&
                System.currentTimeMillis()-cancelDate >= waitMax) {
                // try to kill it brutally.
                monitoredThread.stop();
            }
        }
    }

    protected void cancel()
    {
        // The disabled button is the once-only flag. Escape, the button and the window close box
        // all call this, and only the first counts. A cancel while not showing is ignored.
        if (cancelButton.isEnabled() && isShowing()) {
            cancelButton.setEnabled(false); // only once.
            canceled = true;

            if (monitoredThread != null) {
                // Only works while waiting.
                monitoredThread.interrupt();
            }

            cancelDate = System.currentTimeMillis();

            // The leading space in s keeps the two messages apart. With no maximum, s stays empty.
            String s = "";
            int waitMax = cancelMaxDuration;
            if (waitMax > 0) {
                // Integer division gives whole seconds: 10000 gives 10, 1500 gives 1, 999 gives 0.
                s = " " + Msg.msg("TMD.waitCancelAtMost", new Integer(waitMax/1000));
            }
            doAppendMessage(Msg.msg("TMD.tryingToCancelTask", s), Log.Level.INFO);
        }
    }

    /**
     * @return true if and only if cancel was explicitly invoked by the
     * user.
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    // ---------------------------------------------------------------
    // Progress
    // ---------------------------------------------------------------

    /**
     * Update the progress percentage the progress bar.
     * Note that this method and all the other ones that may change the
     * dialog's GUI wait until the update has been done by the GUI thread.
     *
     * @param step current progress step: step/stepCount is the actual
     * percentage of the progress bar; 0 <= step <= stepCount.
     * @param stepCount progress steps.
     */
    public void setProgress(final int step, final int stepCount)
    {
        invokeAndWait(new Runnable() {
            public void run() {
                doSetProgress(step, stepCount);
            }
        });
    }

    // ------------------------------------------------------------

    /**
     * Replace all messages in the message area by a single message.
     * The message parameter should always be complete sentences.
     *
     * @param message the message to show.
     */
    public void setMessage(String message)
    {
        setMessage(message, Log.Level.INFO);
    }

    /**
     * Replace what is shown in the message area by a single message.
     * The message parameter should always be complete sentences.
     *
     * @param message message to show.
     * @param logLevel log level to use when logging this message. 
     * @see #setMessageLog
     */
    public void setMessage(final String message, final Log.Level logLevel)
    {
        invokeAndWait(new Runnable() {
            public void run() {
                doSetMessage(message, logLevel);
            }
        });
    }

    public static Log.Level toLogLevel(Console.MessageType consoleLevel)
    {
        // A null consoleLevel throws NullPointerException. DEBUG and any unlisted value map to
        // DEBUG.
        switch (consoleLevel) {
        case ERROR:
            return Log.Level.ERROR;
        case WARNING:
            return Log.Level.WARNING;
        case INFO:
            return Log.Level.INFO;
        case VERBOSE:
            return Log.Level.VERBOSE;
        case DEBUG:
        default:
            return Log.Level.DEBUG;
        }
    }

    /**
     * Append a new message to the message area.
     * The message parameter should always be complete sentences.
     *
     * @param message message to append.
     * @see #setMessageLog
     */
    public void appendMessage(String message)
    {
        appendMessage(message, Log.Level.INFO);
    }

    /**
     * Append a new message to the message area.
     * The message parameter should always be complete sentences.
     *
     * @param message message to append.
     * @param logLevel log level to use when logging this message.
     * @see #setMessageLog
     */
    public void appendMessage(final String message, final Log.Level logLevel)
    {
        invokeAndWait(new Runnable() {
            public void run() {
                doAppendMessage(message, logLevel);
            }
        });
    }

    /**
     * Display an animation of successive strings on the same line (a
     * typical example is when you must regularly report on some activity that
     * may last several seconds or minutes; think a growing number of dots).
     * 
     * @param message successive message to show on the same line. Should end
     * with a space char for proper formatting; eg, "...    ".
     * @param start true indicates that this frame of the animation should
     * be appended right after the text of the message area; false indicates
     * that this frame should replace the last line.
     */
    public void animateLastLine(final String message, final boolean start)
    {
        invokeAndWait(new Runnable() {
            public void run() {
                doAnimateLastLine(message, start);
            }
        });
    }

    protected static final void invokeAndWait(Runnable target)
    {
        try {
            // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so the
            // target is run directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                target.run();
            } else {
                SwingUtilities.invokeAndWait(target);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            Throwable t = ex;
            // Reports the exception thrown by the target rather than its wrapper. Nothing is
            // rethrown to the caller.
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException)ex;
                t = ite.getCause();
            }
            System.err.println("internal error in ThreadMonitorDialog:");
            System.err.println(ThrowableUtil.detailedReason(t));
        }
    }

    // ---------------------------------------------------------------
    // Implementation
    // ---------------------------------------------------------------

    protected void doSetProgress(int step, int stepCount)
    {
        if (progressBar == null) {
            return;
        }

        // stepCount must be positive: zero throws ArithmeticException, which invokeAndWait only
        // prints. step*100 must fit in an int. Example: step 3 of 8 gives 300/8 = 37.
        int progress = (step*100) / stepCount;

        if (progressBar.getValue() != progress) {
            // Avoid needless updates of the progress bar.
            progressBar.setValue(progress);
        }
    }

    protected void doClearMessages()
    {
        if (messages == null) {
            return;
        }

        messages.setText("");
    }

    protected void doSetMessage(String message, Log.Level logLevel)
    {
        if (messages == null) {
            return;
        }

        // Caret at 0 shows the top of the replacement text, and the scroller follows the caret.
        messages.setText(message + "\n");
        messages.setCaretPosition(0);

        if (messageLog != null) {
            Log.getLog(messageLog).log(logLevel, message);
        }
    }

    protected void doAppendMessage(String message, Log.Level logLevel)
    {
        if (messages == null) {
            return;
        }

        Document doc = messages.getDocument();
        try {
            // Every message ends with a newline, so after an append the last line is empty and
            // animateLastLine(msg, true) starts a fresh line.
            doc.insertString(doc.getLength(), message + "\n", null); // no style.
        } catch (BadLocationException ex) {
            // It should not happen, so we don't care.
        }
        // Moving the caret to the end scrolls the area to the newest message.
        messages.setCaretPosition(doc.getLength()); // scroll to end.

        if (messageLog != null) {
            Log.getLog(messageLog).log(logLevel, message);
        }
    }

    protected void doAnimateLastLine(String message, boolean start)
    {
        JTextArea ta = messageArea();
        if (ta == null) {
            return;
        }

        if (start) {
            ta.append(message);
        } else {
            // The last line is the one the animation frame was written to. Its end offset is the
            // document's length.
            int nlines = ta.getLineCount();
            if (nlines <= 0) {
                return;
            }

            int line = nlines - 1;
            int begin, end;
            try {
                begin = ta.getLineStartOffset(line);
                end = ta.getLineEndOffset(line);
            } catch (BadLocationException ex) {
                // Should not happen.
                ex.printStackTrace();
                return;
            }

            // A frame containing a newline leaves only its last part to be replaced by the next
            // frame.
            ta.replaceRange(message, begin, end);
        }
    }

    /**
     * Message area.
     * @return the JTextArea used to show messages; null if there is no
     * message area.
     */
    protected JTextArea messageArea()
    {
        if (messages == null) {
            return null;
        }

        // A subclass createMessages() may return another component. Animation is then skipped,
        // while plain messages still work.
        if (!(messages instanceof JTextArea)) {
            return null;
        }

        return (JTextArea) messages;
    }

    // ---------------------------------------------------------------

    /**
     * If the monitored Thread does not finish before this default
     * value, then it is brutally killed (the typical fallback when
     * it does no more react to its cancellation).
     */
    protected static final int DEFAULT_CANCEL_MAX_DURATION = 10000; // 10 s.
}
