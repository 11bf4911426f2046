/*
 * Shows a modal progress dialog while a background thread asks a ResourceScanner for the resources
 * of each document URL in turn, then returns the combined list to the caller. getResources starts
 * ScanThread and then blocks in setVisible until the dialog is hidden. The thread changes labels
 * and the console only through SwingUtilities.invokeAndWait, so those updates run on the event
 * dispatch thread. Dialog and thread share the state field: cancel moves it from SCANNING to
 * CANCELING, the thread polls it between documents, and setDone moves it to DONE and stores the
 * result that getResources returns.
 */
package com.obdelio.xmleditapp.kit;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.edit.ResourceScanner.Resource;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

// ----------------------------------------------------------------------

/**
 * A dialog that asks the current application's resource scanner for the
 * base resources which should be taken into account when packaging the
 * specified XML documents.
 */
public class ResourceScannerDialog extends JDialog implements ActionListener {
    /**
     * Component passed to setLocationRelativeTo each time getResources shows the dialog.
     */
    private Component dialogAnchor;
    /**
     * Three progress lines beside the icon, rewritten by setMessages during and after the scan.
     */
    private JLabel message1;
    private JLabel message2;
    private JLabel message3;
    /**
     * Read-only log; addLine appends one styled line per entry, and getResources gives it a fresh
     * document on each run.
     */
    private JTextPane console;
    private JButton cancelButton;

    /**
     * Line kinds passed to addLines; addLine maps each to a style, and APPLICATION_RESOURCE_STYLE
     * or any unrecognised value is printed without attributes.
     */
    private static final int INCLUSION_RESOURCE_STYLE = 0;
    private static final int APPLICATION_RESOURCE_STYLE = 1;
    private static final int ERROR_STYLE = 2;
    private static final int INFO_STYLE = 3;

    SimpleAttributeSet inclusionResourceStyle;
    SimpleAttributeSet errorStyle;
    SimpleAttributeSet infoStyle;

    /**
     * Copied from the getResources argument; setDone closes the dialog by itself only when this is
     * true and the scan succeeded.
     */
    private boolean autoCloseWhenDone;

    /**
     * Lifecycle read by cancel and polled by ScanThread: SCANNING until the user cancels
     * (CANCELING) or the thread finishes (DONE), and only DONE lets cancel close the window.
     */
    private static final int SCANNING = 0;
    private static final int CANCELING = 1;
    private static final int DONE = 2;
    private int state;

    /**
     * Set by setDone, null after a failure or cancellation; getResources returns it once the modal
     * dialog closes.
     */
    private Resource[] result;

    public ResourceScannerDialog(Dialog parent) {
        // The final true makes the dialog modal, which is what lets getResources block until it is
        // closed.
        super(parent, Msg.msg("scan.title"), true);
        initialize(parent);
    }

    public ResourceScannerDialog(Component parent) {
        super(AWTUtil.getFrame(parent), Msg.msg("scan.title"), true);
        initialize(parent);
    }

    private void initialize(Component parent) {
        dialogAnchor = AWTUtil.getDialogAnchor(parent);

	// Closing the window goes through cancel instead of disposing, so a running scan is asked to
	// stop first and the window stays open until it has.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent event) {
		    cancel();
		}
	    });

        JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());
        // Escape sends the same "cancel" command as the button, handled by actionPerformed.
        contentPane.registerKeyboardAction(this, "cancel",
                         KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                         JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints constraints = new GridBagConstraints();
	constraints.insets.top = 5;
	constraints.insets.left = 5;

	constraints.gridx = 0;
	constraints.gridy = 0;

        // Column 0 holds the icon, spanning the three message rows; the labels go in column 1,
        // rows 0 to 2.
        JLabel icon = new JLabel(new ImageIcon(
                                         ResourceScannerDialog.class.
                                         getResource("scanning.gif")));
	constraints.gridheight = 3;
	constraints.anchor = GridBagConstraints.NORTH;
        contentPane.add(icon, constraints);

        constraints.gridx++;
        // Placeholder text only gives the label a width for pack; getResources replaces it before
        // the dialog is shown.
        message1 = new JLabel("________________________________________");
	constraints.anchor = GridBagConstraints.WEST;
	constraints.gridheight = 1;

	constraints.insets.right = 5;

        contentPane.add(message1, constraints);

	constraints.gridy++;
        message2 = new JLabel("________________________________________");
        constraints.insets.top = 1;
        contentPane.add(message2, constraints);

	constraints.gridy++;
        message3 = new JLabel("________________________________________");
        contentPane.add(message3, constraints);

	// Row 3 holds the console across both columns, taking all extra space when the dialog is
	// resized.
	constraints.gridy++;
        constraints.gridx = 0;
        console = new JTextPane();

        console.setFont(new Font("SansSerif", Font.PLAIN, 10));

        console.setBackground(Color.white);
        console.setForeground(Color.black);
        console.setEditable(false);

        inclusionResourceStyle = new SimpleAttributeSet();
        StyleConstants.setForeground(inclusionResourceStyle,
                                     new Color(0, 0, 128));

        errorStyle = new SimpleAttributeSet();
        StyleConstants.setBackground(errorStyle, new Color(255, 192, 192));
        StyleConstants.setBold(errorStyle, true);

        infoStyle = new SimpleAttributeSet();
        StyleConstants.setBold(infoStyle, true);

        JScrollPane scroll = new JScrollPane(console);

        // Roughly 20 lines by 80 columns.
        FontMetrics metrics = console.getFontMetrics(console.getFont());
        // One column and one row more than 80 by 20; with an x width of 6 and a line height of 13
        // pixels this asks for 486 by 273.
        scroll.setPreferredSize(new Dimension(metrics.charWidth('x') * 81,
                                              metrics.getHeight() * 21));

        constraints.gridwidth = 2;
        constraints.insets.top = 5;
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
        contentPane.add(scroll, constraints);

        // Row 4 holds the button, centered and not stretched, so fill and weights are reset from
        // the console's values.
        constraints.gridy++;
        cancelButton = new JButton();
        DialogUtil.setCancelText(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	constraints.insets.bottom = 5;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
	contentPane.add(cancelButton, constraints);

	pack();
        setResizable(true);
    }

    // public

    /**
     * Asks the specified resource scanner for the base
     * resources to take into account when packaging the specified documents.
     * @param autoCloseWhenDone whether this dialog should automatically
     * close itself when finished successfully, i.e. without any errors and
     * without having been canceled.
     * @return the result of the operation. null if something went wrong
     * or if the operation was canceled.
     * @see ResourceScanner
     */
    public ResourceScanner.Resource[] getResources(ResourceScanner scanner,
						   URL[] docURLs,
                                                   boolean autoCloseWhenDone) {
        this.autoCloseWhenDone = autoCloseWhenDone;

        // Shows the first document's short label, or three non-breaking spaces (the same text as
        // NO_MESSAGE) when docURLs is empty; an empty array then skips the scan loop and ends as a
        // success with an empty result array.
        setMessages(Msg.msg("scan.scanning"),
                    docURLs.length > 0 ? URLUtil.toShortLabel(docURLs[0], 40) :
                    "\u00a0\u00a0\u00a0",
                    Msg.msg("scan.pleaseWait"));

        // A new document discards the previous run's log, so the same dialog can be reused.
        Document document = console.getEditorKit().createDefaultDocument();
        console.setDocument(document);

        // Scroll console back to top.
        console.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

        setLocationRelativeTo(dialogAnchor);
        pack();

        // state must be SCANNING before the thread starts because the thread reads it, and the
        // thread must start before setVisible, which does not return for a modal dialog until it
        // is hidden.
        state = SCANNING;
        (new ScanThread(this, scanner, docURLs)).start();

        setVisible(true);

        // The dialog is hidden only by cancel in DONE state or by setDone's timer, so setDone has
        // stored result before this returns.
        return result;
    }

    // private/package

    final void setMessages(String message1, String message2, String message3) {
        this.message1.setText(message1);
        this.message2.setText(message2);
        this.message3.setText(message3);
    }

    /**
     * Must be called from the event dispatch thread.
     */
    final void addLines(String[] lines, int[] types) {
        // types must be at least as long as lines; each index pairs a text with its style.
        for (int i = 0; i < lines.length; i++) {
            addLine(lines[i], types[i]);
        }
    }

    private void addLine(String line, int type) {
        SimpleAttributeSet style;

        switch (type) {
        case INCLUSION_RESOURCE_STYLE:
            style = inclusionResourceStyle;
            break;
        case ERROR_STYLE:
            style = errorStyle;
            break;
        case INFO_STYLE:
            style = infoStyle;
            break;
        default: // APPLICATION_RESOURCE_STYLE
            style = null;
            break;
        }

        Document document = console.getDocument();

        // Appends at the current end so lines keep their order; the offset is the document length,
        // a valid position.
        try {
            document.insertString(document.getLength(),
				  line + "\n", style);
        } catch (BadLocationException e) {
        }
    }

    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();

        // Only "cancel" is handled, coming from the button or from Escape.
        if (command.equals("cancel")) {
	    cancel();
	}
    }

    final void cancel() {
	// The first press while scanning only records the request, disabling the button and
	// relabelling it Close; presses and window closes during CANCELING are ignored until the
	// thread calls setDone; once DONE, any press closes the dialog and lets getResources return.
	switch (state) {
	case SCANNING:
            state = CANCELING;
	    cancelButton.setEnabled(false);
            DialogUtil.setCloseText(cancelButton);
	    break;
	case CANCELING:
	    // Wait for ScanThread to notice. Meanwhile, ignore window
	    // close requests.
 	    break;
	default:
	    setVisible(false);
	    dispose();
	    break;
	}
    }

    /**
     * Must be called from the event dispatch thread.
     */
    final void setDone(int status, Resource[] result) {
	// Reached on the event dispatch thread through ScanThread.setDone; from here the button is an
	// enabled Close and cancel disposes the dialog.
	state = DONE;
        this.result = result;

        DialogUtil.setCloseText(cancelButton);
	cancelButton.setEnabled(true);

        // Failed or canceled runs stay open so the user can read the log and close the dialog by
        // hand.
        if (status == ScanThread.SUCCESS && autoCloseWhenDone) {
            // Ensure that the messages "Resource scanning done" etc.
            // have the time to appear and be read.
            Timer timer = new Timer(500,
                new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        setVisible(false);
                        dispose();
                    }
                });
            timer.setRepeats(false);
            timer.start();
        }
    }

    // --------------------------------------------------------------------

    private final static String NO_MESSAGE = "\u00a0\u00a0\u00a0";

    /**
     * Scans the documents one at a time off the event dispatch thread and reports each step back
     * to the dialog.
     */
    static final class ScanThread extends Thread {
	private ResourceScanner scanner;
	private URL[] docURLs;

        /**
         * Swing state of the dialog is touched only through the invokeAndWait wrappers below,
         * while dialog.state is read directly.
         */
        final ResourceScannerDialog dialog;

	public ScanThread(ResourceScannerDialog dialog,
			  ResourceScanner scanner,
			  URL[] docURLs) {
            this.dialog  = dialog;
	    this.scanner = scanner;
	    this.docURLs = docURLs;
	}

        /**
         * Outcome of run; WORKING means no failure or cancellation so far and becomes SUCCESS
         * after the loop, which the dialog's setDone checks.
         */
        private final static int WORKING  = 0;
        private final static int SUCCESS  = 1;
        private final static int FAILED   = 2;
        private final static int CANCELED = 3;

	public void run() {
            int returnedStatus = WORKING;
            Resource[] result = null;

            // Collects every document's resources in document order; duplicates across documents
            // are kept.
            ArrayList resources = new ArrayList();
            Resource[] fileResources;

        nextDocument:
            for (int docInx = 0; docInx < docURLs.length; docInx++) {
                // Cancellation is checked only here, before each document, so a scan already in
                // progress runs to completion.
                if (dialog.state == CANCELING) {
                    returnedStatus = CANCELED;
                    break nextDocument;
                }

                setMessages(Msg.msg("scan.scanning"),
                            URLUtil.toShortLabel(docURLs[docInx], 40),
                            Msg.msg("scan.pleaseWait"));

                // Scan document.

                fileResources = null;
                String error = null;

                // Parse errors are reported with entity, line and column, I/O errors through
                // MiscUtil.reason and anything else through MiscUtil.detailedReason; any of them
                // sets error.
                try {
                    fileResources = scanner.scan(docURLs[docInx]);
                } catch (NotWellFormedException e) {
                    error = Msg.msg("parseError",
                                    e.getEntityLocation(),
                                    new Integer(e.getLineNumber()),
                                    new Integer(e.getColumnNumber()),
                                    e.getMessageWithoutLocation());
                } catch (IOException e) {
                    error = MiscUtil.reason(e);
                } catch (Exception e) {
                    error = MiscUtil.detailedReason(e);
                }

                // The first failing document ends the whole run, and resources from earlier
                // documents are dropped because result stays null.
                if (error != null) {
                    returnedStatus = FAILED; // stop
                    addLines(new String[] {
                            Msg.msg("cannotOpen",
                                    URLUtil.toLabel(docURLs[docInx]),
                                    error)
                        },

                        new int[] {
                            ERROR_STYLE
                        });

                    break nextDocument;
                }

                // Sorted by path string within this document only; paths "img/b.png" and
                // "css/a.css" are listed with "css/a.css" first.
                if (fileResources.length > 1) {
                    Arrays.sort(fileResources,
                            new Comparator() {
                                public int compare(Object r1, Object r2) {
                                    Resource resource1 = (Resource) r1;
                                    Resource resource2 = (Resource) r2;
                                    return resource1.getPath().
                                                compareTo(resource2.getPath());
                                }
                            });
                }

                // Add discovered resources to the list that contains all
                // the resources discovered so far.

                if (fileResources.length > 0) {
                    // One header line plus one line per resource: for 3 resources, lines and types
                    // both have 4 entries, with types[0] set to INFO_STYLE.
                    String[] lines = new String[1 + fileResources.length];
                    int[] types = new int[1 + fileResources.length];

                    lines[0] = Msg.msg("scan.relativePaths",
                                       URLUtil.toLabel(docURLs[docInx]));
                    // These newlines, together with the one addLine appends, put blank lines
                    // around the header.
                    lines[0] = "\n" + lines[0] + "\n";
                    types[0] = INFO_STYLE;

                    for  (int i = 0; i < fileResources.length; i++) {
                        Resource resource = fileResources[i];
                        resources.add(resource);

                        lines[1 + i] = resource.getPath();

                        // Application resources print unstyled, all others in the inclusion
                        // colour.
                        if (resource.isAppResource()) {
                            types[1 + i] = APPLICATION_RESOURCE_STYLE;
                        } else {
                            types[1 + i] = INCLUSION_RESOURCE_STYLE;
                        }
                    }

                    addLines(lines, types);
                }

                // To make sure that the 'Please Wait' message is able to
                // appear.

                try {
                    // Gives the per-document messages time to be seen; an interruption is ignored
                    // and scanning continues.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            }

            // Finalize.

            if (dialog.state == CANCELING) {
                // A cancel request seen after the loop overrides the outcome, even a failure or a
                // scan that reached the last document.
                returnedStatus = CANCELED;
            }

            // Only an undisturbed run builds the array; two documents yielding 2 and 3 resources
            // give 5 entries and a found-resources message with 5.
            if (returnedStatus == WORKING) {
                returnedStatus = SUCCESS;

                result = new Resource[resources.size()];
                resources.toArray(result);

                setMessages(Msg.msg("scan.foundResources",
                           new Integer(result.length)),
                    NO_MESSAGE,
                    NO_MESSAGE);
            } else {
                // A null result is what getResources returns for both a failure and a
                // cancellation.
                result = null;

                if (returnedStatus == CANCELED) {
                    setMessages(Msg.msg("scan.canceledByUser"),
                                NO_MESSAGE,
                                NO_MESSAGE);
                } else {
                    setMessages(Msg.msg("scan.stoppedOnError"),
                                NO_MESSAGE,
                                NO_MESSAGE);
                }
            }

            // Comes last so that state becomes DONE only after the final messages are shown; from
            // then on the Close button disposes the dialog.
            setDone(returnedStatus, result);
	}

        /**
         * invokeAndWait blocks this thread until the event dispatch thread has applied the change,
         * so updates appear in call order; exceptions from the wait are ignored.
         */
        private void setMessages(final String message1,
                                 final String message2,
                                 final String message3) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            dialog.setMessages(message1, message2, message3);
                        }
                    });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }

        /**
         * Same blocking hand-off as setMessages, so console lines are appended in the order the
         * thread produces them.
         */
        private void addLines(final String[] lines, final int[] type) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            dialog.addLines(lines, type);
                        }
                    });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }

        /**
         * Same blocking hand-off; the dialog's setDone stores result and switches state before
         * this thread ends.
         */
        private void setDone(final int status, final Resource[] result) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            dialog.setDone(status, result);
                        }
                    });
            } catch (InterruptedException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}

// end of ResourceScannerDialog.java
