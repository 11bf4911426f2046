/*
 * Shows a modeless dialog that runs a CheckDocThread and acts as that thread's Console, listing
 * messages in a read-only text pane. check(URL, State) sets the shared phase to 1, shows the
 * dialog and schedules the action command "check". check() then starts the thread with phase 2 and
 * the Close button disabled. The thread's showMessage and checkComplete calls are queued onto the
 * event dispatch thread. doCheckComplete returns the phase to 1, and close acts only in that
 * phase, resetting it to 0. Each error and warning is numbered and recorded with its text offsets,
 * so pressing its location label opens that location through "XXE.edit".
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.Tool;
import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class CheckDocDialog
    extends DialogBase
    implements Console, MouseListener
{
    protected DocumentView docView;
    protected JLabel titleLabel;
    protected JTextPane messagePane;
    /**
     * Indexed by MessageType ordinal. Even and odd sets alternate with the message count so
     * consecutive rows get different shades, like a spreadsheet.
     */
    protected SimpleAttributeSet[] evenStyles;
    protected SimpleAttributeSet[] oddStyles;
    /**
     * Sized only up to the WARNING ordinal, and used only for error and warning messages.
     */
    protected SimpleAttributeSet[] evenLinkStyles;
    protected SimpleAttributeSet[] oddLinkStyles;
    
    protected URL docURL;
    protected CheckDoc.State state;
    
    /**
     * One entry per error or warning shown, in display order. Its size numbers the next "[n]"
     * heading.
     */
    protected ArrayList<Error> errorList;
    /**
     * Non-error messages shown since the last error or warning. They are removed from the pane
     * when the next error or warning arrives.
     */
    protected int otherMessageCount;

    protected CheckDocThread checker;

    /**
     * Offsets into the pane's document. startOffset is where the location label begins, just after
     * "[n] ". messageOffset is where it ends, and endOffset is past the trailing newline. For
     * example, "[3] " at 100 gives startOffset 104; a 7-character label gives messageOffset 111;
     * ":12: bad\n" gives endOffset 120.
     */
    protected static final class Error
    {
        public final int startOffset;
        public final int messageOffset;
        public final String location;
        public final int endOffset;

        public Error(int startOffset, int messageOffset, String location,
            int endOffset)
        {
            this.startOffset = startOffset;
            this.messageOffset = messageOffset;
            this.location = location;
            this.endOffset = endOffset;
        }
    }
    
    protected CheckDocDialog(DocumentPane docPane) // event dispatch thread
    {
        super(docPane, "", 42);
        docView = docPane.getDocumentView();
        errorList = new ArrayList<Error>();
    }
    
    @Override
    protected Component createForm() // event dispatch thread
    {
        JPanel topPanel = new JPanel(DialogUtil.pxBorderLayout(2, 2));
        topPanel.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        titleLabel = new JLabel(Msg.msg("CDD.check", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"));
        topPanel.add(titleLabel, BorderLayout.NORTH);

        messagePane = new JTextPane();
        
        Font font = messagePane.getFont();
        Font sansFont = new Font("SansSerif", Font.PLAIN,
            AWTUtil.pxFontSize(font, -1));
        messagePane.setFont(sansFont);
        
        messagePane.setBackground(Color.white);
        messagePane.setForeground(Color.black);
        messagePane.setEditable(false);
        
        configureMessagePane();
        messagePane.addMouseListener(this);
        
        JScrollPane scrollPane = DialogUtil.createScrollPane(messagePane);

        FontMetrics fm = messagePane.getFontMetrics(sansFont);
        // Preferred viewport of 81 'x' widths by 26 line heights in the pane's font.
        scrollPane.setPreferredSize(new Dimension(
            fm.charWidth('x')*81, fm.getHeight()*26));
        
        topPanel.add(scrollPane, BorderLayout.CENTER);

        return topPanel;
    }

    protected void configureMessagePane()
    {
        // Normal style.
        final int n = Console.MessageType.DEBUG.ordinal() + 1;

        evenStyles = new SimpleAttributeSet[n];
        oddStyles = new SimpleAttributeSet[n];

        for (int i = 0; i < n; ++i) {
            evenStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenStyles[i], Color.black);
            oddStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddStyles[i], Color.black);
        }
        
        int i = Console.MessageType.ERROR.ordinal();
        Color color = new Color(255, 192, 192);
        StyleConstants.setBackground(evenStyles[i], color);
        color = new Color(255, 224, 224);
        StyleConstants.setBackground(oddStyles[i], color);

        i = Console.MessageType.WARNING.ordinal();
        color = new Color(255, 240, 192);
        StyleConstants.setBackground(evenStyles[i], color);
        color = new Color(255, 240, 224);
        StyleConstants.setBackground(oddStyles[i], color);
                
        i = Console.MessageType.INFO.ordinal();
        color = new Color(255, 255,240);
        StyleConstants.setBackground(evenStyles[i], color);
        color = new Color(255, 255, 192);
        StyleConstants.setBackground(oddStyles[i], color);
                
        i = Console.MessageType.VERBOSE.ordinal();
        color = new Color(224, 224, 255);
        StyleConstants.setBackground(evenStyles[i], color);
        color = new Color(240, 240, 255);
        StyleConstants.setBackground(oddStyles[i], color);
        
        i = Console.MessageType.DEBUG.ordinal();
        color = new Color(224, 224, 224);
        StyleConstants.setBackground(evenStyles[i], color);
        color = new Color(240, 240, 240);
        StyleConstants.setBackground(oddStyles[i], color);

        // Link style.
        final int m = Console.MessageType.WARNING.ordinal() + 1;

        evenLinkStyles = new SimpleAttributeSet[m];
        oddLinkStyles = new SimpleAttributeSet[m];
        
        // Links are dark blue and underlined, on the same background as their message type.
        Color linkColor = new Color(0, 0, 128);        

        for (i = 0; i < m; ++i) {
            evenLinkStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenLinkStyles[i], linkColor);
            StyleConstants.setUnderline(evenLinkStyles[i], true);
            
            oddLinkStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddLinkStyles[i], linkColor);
            StyleConstants.setUnderline(oddLinkStyles[i], true);
        }        

        i = Console.MessageType.ERROR.ordinal();
        color = new Color(255, 192, 192);
        StyleConstants.setBackground(evenLinkStyles[i], color);
        color = new Color(255, 224, 224);
        StyleConstants.setBackground(oddLinkStyles[i], color);
        
        i = Console.MessageType.WARNING.ordinal();
        color = new Color(255, 240, 192);
        StyleConstants.setBackground(evenLinkStyles[i], color);
        color = new Color(255, 240, 224);
        StyleConstants.setBackground(oddLinkStyles[i], color);
    }
    
    // MouseListener.
    
    // Event dispatch thread.
    public void mousePressed(MouseEvent ev)
    {
        // viewToModel returns a negative value when the point maps to no text position.
        int offset = messagePane.viewToModel(ev.getPoint());
        if (offset < 0) {
            return;
        }
            
        String location = null;
        int n = errorList.size();
        for (int i = 0; i < n; ++i) {
            Error error = errorList.get(i);
            // Only the label range [startOffset, messageOffset) is clickable. Errors without a URL
            // label have an empty range and never match.
            if (offset >= error.startOffset && offset < error.messageOffset) {
                location = error.location;
                break;
            }
        }

        if (location != null) {
            Command xxeEdit = Commands.getCommand("XXE.edit");
            if (xxeEdit != null && xxeEdit.prepareCommand(docView, location, -1, -1)) {
                // The location keeps the URL fragment that the displayed label drops.
                xxeEdit.executeCommand(docView, location, -1, -1);
            }
        }
    }
    
    // Event dispatch thread.

    public void mouseReleased(MouseEvent ev)
    {
    }
    
    public void mouseClicked(MouseEvent ev)
    {
    }
        
    public void mouseEntered(MouseEvent ev)
    {
    }
        
    public void mouseExited(MouseEvent ev)
    {
    }
    
    // <editor-fold defaultstate="collapsed" desc="Checking">
    public void check()
    {
        checker = createCheckDocThread(docURL);
        if (checker == null) {
            return;
        }

        // Running.
        state.running = 2;

        errorList.clear();
        otherMessageCount = 0;
        messagePane.setText("");
        enableUI(false);
        checker.start();
    }

    protected abstract CheckDocThread createCheckDocThread(URL docURL);    
    // </editor-fold>
    
    protected void enableUI(boolean enable) // event dispatch thread
    {
        // Only the Close button is toggled, which keeps the dialog open while phase 2 lasts.
        dialogButtons[0].setEnabled(enable); // Close
    }

    // <editor-fold defaultstate="collapsed" desc="Closing">
    @Override
    public void close() // event dispatch thread
    {
        // Only when waiting.
        if (state.running != 1) {
            return;
        }

        // Saved into the shared State so the next dialog for this command opens at the same place.
        state.dialogLocation = getLocation();
        // Not running.
        state.running = 0;

        // Enable command "checkDocument".
        docView.notifyContextChangeListeners();

        // Dispose and forget.
        setVisible(false);
        dispose();
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Display management">
    public void check(URL docURL, CheckDoc.State state)
    {
        // Waiting.
        state.running = 1;

        this.docURL = docURL;
        this.state = state;

        // Disable command "checkDocument".
        docView.notifyContextChangeListeners();

        String title = Msg.msg("CDD.check", URLUtil.toShortLabel(docURL, 60));
        setTitle(title);
        enableUI(true);
        titleLabel.setText(title);
        messagePane.setText("");

        pack();

        // Reuses the last dialog position if one was saved, otherwise places the dialog relative
        // to dialogAnchor.
        if (state.dialogLocation != null) {
            setLocation(state.dialogLocation.x, state.dialogLocation.y);
        } else {
            Tool.setRelativeLocation(this, dialogAnchor, 10);
        }

        // The "check" action fires about 250 ms after the dialog is shown. setVisible returns
        // immediately because the dialog is modeless.
        performActionLater(250, "check");
        setVisible(true);
        // Modeless.
    }
    
    protected void performActionLater(int millis, String cmd) // event dispatch thread
    {
        // A one-shot Swing timer fires on the event dispatch thread and delivers cmd as the action
        // command to this dialog's actionPerformed.
        Timer timer = new Timer(millis, this);
        timer.setRepeats(false);
        timer.setActionCommand(cmd);
        timer.start();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Console">
    
    @Override
    public void showMessage(final String text, final Console.MessageType mt)
    {
        // May be called on a non-EDT thread: display the message on the EDT.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                doShowMessage(text, mt);
            }
        });
    }

    // Event dispatch thread.
    protected void doShowMessage(String text, Console.MessageType mt)
    {
        Document d = messagePane.getDocument();
        int n = errorList.size();

        int messageCount;

        switch (mt) {
        case ERROR :
        case WARNING :
            // Example: two info lines follow error [1], then a warning arrives. The text from the
            // end of error [1] to the end of the pane is deleted, so only errors and warnings stay
            // listed.
            if (otherMessageCount > 0) {
                // First error or warning encountered after some other
                // message(s). Forget those other messages.
                otherMessageCount = 0;

                int startOffset;
                if (n > 0) {
                    // End of last error or warning.
                    startOffset = errorList.get(n - 1).endOffset;
                } else {
                    // All other messages are at the beginning.
                    startOffset = 0;
                }

                int endOffset = d.getLength();
                if (startOffset < endOffset) {
                    try {
                        d.remove(startOffset, endOffset - startOffset);
                    } catch (BadLocationException ex) {
                    }
                }
            }

            // The band parity follows the error count. The first error (n = 0) is even and the
            // second is odd. Other messages count from 1, so the first one is odd.
            messageCount = n;
            break;
        default :
            otherMessageCount++;
            messageCount = otherMessageCount;
            break;
        }

        // Like a spreadsheet.
        SimpleAttributeSet style;
        int i = mt.ordinal();

        if (messageCount % 2 == 0) {
            style = evenStyles[i];
        } else {
            style = oddStyles[i];
        }

        int startOffset = d.getLength();

        String s;
        switch (mt) {
        case ERROR :
        case WARNING :
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            // Headings count from 1: with n errors already listed, this one is "[n+1]".
            sb.append(Integer.toString(1 + n));
            sb.append("] ");
            String head = sb.toString();

            try {
                d.insertString(startOffset, head, style);
                startOffset += head.length();
            } catch (BadLocationException ex) {
            }

            int locationOffset = startOffset;
            int messageOffset = startOffset;
            String uri = null;

            // The location, if any, is separated from the message by '\uEEEE'.
            int i1 = text.indexOf('\uEEEE');
            if (i1 >= 0) {
                // The text before the separator is tried as a URL. On success its label, without
                // fragment, is inserted in link style, and the full string is kept as the click
                // location.
                uri = text.substring(0, i1);

                URL url = null;
                try {
                    url = URLUtil.createURL(uri);
                } catch (MalformedURLException ex) {
                }

                if (url != null) {
                    String label = URLUtil.toLabel(URLUtil.setFragment(url, null));

                    SimpleAttributeSet linkStyle = 
                        messageCount % 2 == 0 ? evenLinkStyles[i] :
                        oddLinkStyles[i];
                    try {
                        d.insertString(startOffset, label, linkStyle);
                        startOffset += label.length();
                    } catch (BadLocationException ex) {
                    }

                    messageOffset = startOffset;

                    // Replace the separator by ":".
                    text = ":" + text.substring(i1 + 1);
                } else {
                    // Not a URL.
                    uri = null;

                    text = text.substring(0, i1) + ":" +
                        text.substring(i1 + 1);
                }
            }
            
            s = text + '\n';
            
            // Remember the location link, to handle click on error.
            errorList.add(new Error(locationOffset, messageOffset, uri,
                s.length() + startOffset));
            
            break;
        default :
            s = text + '\n';
        }

        try {
            d.insertString(startOffset, s, style);
            startOffset += s.length();
        } catch (BadLocationException ex) {
        }

        // Force scrolling.
        messagePane.setCaretPosition(startOffset);
    }
    
    // checkComplete may be called on a non-EDT thread.
    
    public void checkComplete(final boolean success)
    {
        // invokeLater runs runnables in FIFO order, so completion is handled after every message
        // queued before it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                doCheckComplete(success);
            }
        });
    }

    protected void doCheckComplete(boolean success)
    {
        // Runs on the event dispatch thread. Phase 1 makes close effective again.
        checker = null;

        // Waiting.
        state.running = 1;
        enableUI(true);

        int n = errorList.size();
        
        if (n == 0) {
            String msg = Msg.msg("CDD.hasNoErrorsOrWarnings", URLUtil.toShortLabel(docURL, 60));
            doShowMessage(msg, Console.MessageType.INFO);
            // With no errors or warnings, the dialog closes itself about one second later. The
            // result also goes to the owner's status display.
            performActionLater(1000, "close");
            ShowStatus.showStatus(getOwner(), msg);
        } else {
            String text = Msg.msg("CDD.hasErrorsOrWarnings",
                URLUtil.toShortLabel(docURL, 60), Integer.toString(n));
            Console.MessageType mt;

            if (success) {
                text += " " + Msg.msg("CDD.hasNoFatalErrors");
                // The summary goes through doShowMessage as a warning, or as an error when success
                // is false. It is therefore also numbered, as entry n+1, and clears any pending
                // non-error messages.
                mt = Console.MessageType.WARNING;
            } else {
                text += " " + Msg.msg("CDD.hasFatalErrors");
                mt = Console.MessageType.ERROR;
            }

            doShowMessage(text, mt);
        }
    }
    // </editor-fold>
}
