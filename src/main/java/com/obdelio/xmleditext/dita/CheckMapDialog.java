/*
 * A modal-style Swing dialog runs a DITA map check on a background CheckMapThread and lists what
 * it reports. check(URL, State) shows the dialog and schedules the "check" action. check() builds
 * the optional .ditaval Filter and starts the thread. The thread reports through showMessage and
 * checkComplete, which hop onto the event thread so that messages and the final summary stay in
 * order. The shared CheckMap.State.running moves from 1 (dialog open, idle) to 2 (checking), back
 * to 1, and to 0 on close; CheckMap.prepare refuses to start while it is non-zero. Error and
 * warning lines record text offsets, so that pressing on a line's location link opens that
 * location in the editor.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.Tool;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;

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

/**
    Dialog listing the errors and warnings found while checking a map.
*/
public final class CheckMapDialog extends DialogBase
    implements Console, MouseListener
{
    /**
        Record an error or warning.
    */
    private static final class Error
    {
        /**
         * Offset just after the "[n] " prefix, where the clickable location label begins.
         */
        public final int startOffset;
        /**
         * Offset where the message text starts after the link; equals startOffset when the message
         * had no usable location.
         */
        public final int messageOffset;
        /**
         * Location text before the separator, passed to the XXE.edit command; null when it did not
         * parse as a URL.
         */
        public final String location;
        /**
         * End of the whole entry including its newline; trailing non-error messages after it are
         * deleted when the next error or warning arrives.
         */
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

    private DocumentView docView;

    private JLabel titleLabel;
    private JTextPane messagePane;

    private SimpleAttributeSet[] evenStyles;
    private SimpleAttributeSet[] oddStyles;
    private SimpleAttributeSet[] evenLinkStyles;
    private SimpleAttributeSet[] oddLinkStyles;

    private URL docURL;
    private CheckMap.State state;

    /**
     * Errors and warnings in display order; its size also numbers and colours new entries.
     */
    private ArrayList<Error> errorList;
    /**
     * Count of INFO, VERBOSE and DEBUG lines shown since the last error or warning, used for their
     * alternating colours and for deleting them.
     */
    private int otherMessageCount;

    private CheckMapThread checker;

    public CheckMapDialog(DocumentPane docPane)
    {
        super(docPane, "", 42);

        docView = docPane.getDocumentView();
        errorList = new ArrayList<Error>();
    }

    protected Component createForm()
    {
        JPanel contentPane = new JPanel(DialogUtil.pxBorderLayout(2, 2));
        contentPane.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        titleLabel = new JLabel(
            Msg.msg("CMD.check", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"));
        contentPane.add(titleLabel, "North");

        messagePane = new JTextPane();

        // Slightly smaller sans-serif font.
        Font font = messagePane.getFont();
        font = new Font(Font.SANS_SERIF, Font.PLAIN, font.getSize() - 1);
        messagePane.setFont(font);

        messagePane.setEditable(false);
        configureMessagePane();
        messagePane.addMouseListener(this);

        JScrollPane scrollPane = new JScrollPane(messagePane);
        contentPane.add(scrollPane, "Center");

        FontMetrics fm = messagePane.getFontMetrics(font);
        // Sizes the viewport to about 81 characters by 26 lines of the message font.
        scrollPane.setPreferredSize(new Dimension(
            fm.charWidth('x')*81, fm.getHeight()*26));

        return contentPane;
    }

    private void configureMessagePane()
    {
        // One style per message type, indexed by ordinal. Every type up to DEBUG gets a black
        // foreground plus an even and an odd background, so consecutive entries alternate in
        // shade.
        int size = 1 + MessageType.DEBUG.ordinal();
        evenStyles = new SimpleAttributeSet[size];
        oddStyles = new SimpleAttributeSet[size];
        for(int i = 0; i < size; ++i)
        {
            evenStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenStyles[i], Color.black); // default
            oddStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddStyles[i], Color.black); // default
        }

        int n;
        int gb;
        Color c0;
        Color c1;

        n = MessageType.ERROR.ordinal();
        gb = 192;
        c0 = new Color(255, gb, gb);
        StyleConstants.setBackground(evenStyles[n], c0);
        gb = 224;
        c1 = new Color(255, gb, gb);
        StyleConstants.setBackground(oddStyles[n], c1);

        n = MessageType.WARNING.ordinal();
        c0 = new Color(255, 240, 192);
        StyleConstants.setBackground(evenStyles[n], c0);
        c1 = new Color(255, 240, 224);
        StyleConstants.setBackground(oddStyles[n], c1);

        n = MessageType.INFO.ordinal();
        c0 = new Color(255, 255, 240);
        StyleConstants.setBackground(evenStyles[n], c0);
        c1 = new Color(255, 255, 192);
        StyleConstants.setBackground(oddStyles[n], c1);

        n = MessageType.VERBOSE.ordinal();
        gb = 224;
        c0 = new Color(gb, gb, 255);
        StyleConstants.setBackground(evenStyles[n], c0);
        gb = 240;
        c1 = new Color(gb, gb, 255);
        StyleConstants.setBackground(oddStyles[n], c1);

        n = MessageType.DEBUG.ordinal();
        gb = 224;
        c0 = new Color(gb, gb, gb);
        StyleConstants.setBackground(evenStyles[n], c0);
        gb = 240;
        c1 = new Color(gb, gb, gb);
        StyleConstants.setBackground(oddStyles[n], c1);

        // Link styles exist only up to WARNING's ordinal, since only error and warning entries get
        // a location link.
        size = 1 + MessageType.WARNING.ordinal();
        evenLinkStyles = new SimpleAttributeSet[size];
        oddLinkStyles = new SimpleAttributeSet[size];
        Color linkColor = new Color(0, 0, 128);
        for(int i = 0; i < size; ++i)
        {
            evenLinkStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(evenLinkStyles[i], linkColor);
            StyleConstants.setUnderline(evenLinkStyles[i], true);
            oddLinkStyles[i] = new SimpleAttributeSet();
            StyleConstants.setForeground(oddLinkStyles[i], linkColor);
            StyleConstants.setUnderline(oddLinkStyles[i], true);
        }

        n = MessageType.ERROR.ordinal();
        gb = 192;
        c0 = new Color(255, gb, gb);
        StyleConstants.setBackground(evenLinkStyles[n], c0);
        gb = 224;
        c1 = new Color(255, gb, gb);
        StyleConstants.setBackground(oddLinkStyles[n], c1);

        n = MessageType.WARNING.ordinal();
        c0 = new Color(255, 240, 192);
        StyleConstants.setBackground(evenLinkStyles[n], c0);
        c1 = new Color(255, 240, 224);
        StyleConstants.setBackground(oddLinkStyles[n], c1);
    }

    public void mousePressed(MouseEvent ev)
    {
        int pos = messagePane.viewToModel(ev.getPoint());
        if(pos < 0) 
            return;

        String location = null;

        for(int i = 0, imax = errorList.size(); i < imax; ++i)
        {
            Error error = errorList.get(i);
            // Only a press on the link span, between startOffset and messageOffset, selects an
            // entry; a press on the message text does nothing.
            if(pos >= error.startOffset && pos < error.messageOffset) 
            {
                location = error.location;
                break;
            }
        }

        if(location != null)
        {
            Command edit = Commands.getCommand("XXE.edit");
            // The location string is the command argument; edit runs only if the command accepts
            // it in prepareCommand.
            if(edit != null && edit.prepareCommand(docView, location, -1, -1))
                edit.executeCommand(docView, location, -1, -1);
        }
    }

    public void mouseReleased(MouseEvent ev) {}
    public void mouseClicked(MouseEvent ev) {}
    public void mouseEntered(MouseEvent ev) {}
    public void mouseExited(MouseEvent ev) {}

    public void check()
    {
        // state.filterURL can be null if a .ditaval document is not
        // currently associated with the document being validated.
        Filter filter = null;
        // Without a .ditaval URL the check runs with a null filter.
        if(state.filterURL != null)
        {
            try
            {
                filter = new Filter(state.filterURL, false, null);
            }
            catch(Exception ex)
            {
                String message = Msg.msg("DPP.cannotCreateFilter",
                    state.filterURL, ThrowableUtil.reason(ex));
                // On failure the check does not start and running stays 1, so the dialog can still
                // be closed.
                doShowMessage(message, MessageType.ERROR);
                return;
            }
        }

        // Value 2 marks a check in progress; close() ignores requests while it is set.
        state.running = 2;        
        errorList.clear();
        otherMessageCount = 0;
        messagePane.setText("");

        // Disables the first dialog button during the check; doCheckComplete enables it again.
        enableUI(false);

        checker = new CheckMapThread(docURL, 
            state.targetMedia, filter, 
            this);
        checker.start();
    }

    private void enableUI(boolean enabled)
    {
        dialogButtons[0].setEnabled(enabled);
    }

    public void close()
    {
        // Closing is only allowed while idle (running == 1), not during a check or after closing.
        if(state.running != 1) 
            return;

        // Remembered in the shared state so the next dialog opens at the same place.
        state.dialogLocation = getLocation();

        state.running = 0;

        // Update menu items.
        docView.notifyContextChangeListeners();

        setVisible(false);
        dispose();
    }

    public void check(URL docURL, CheckMap.State state)
    {
        // Set before notifying listeners, so CheckMap.prepare already sees the dialog as open when
        // menu items refresh.
        state.running = 1;

        this.docURL = docURL;
        this.state = state;

        docView.notifyContextChangeListeners(); // to update menu items

        String title = Msg.msg("CMD.check", URLUtil.toShortLabel(docURL, 60));
        setTitle(title);
        enableUI(true);
        titleLabel.setText(title);

        messagePane.setText("");
        pack();

        if(state.dialogLocation != null)
        {
            setLocation(state.dialogLocation.x, state.dialogLocation.y);
        }
        else
        {
            Tool.setRelativeLocation(this, dialogAnchor, 10);
        }

        // The check itself starts 250 ms later from a one-shot timer, after setVisible below has
        // shown the dialog.
        performActionLater(250, "check");

        setVisible(true);
    }

    private void performActionLater(int delay, String action)
    {
        Timer timer = new Timer(delay, this);
        timer.setRepeats(false);
        timer.setActionCommand(action);
        timer.start();
    }

    /**
        Order of jobs on the event queue mustn't change.
    */

    public void showMessage(final String message, final MessageType type)
    {
        // Called from the checker thread; invokeLater runs doShowMessage on the event thread in
        // call order.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    doShowMessage(message, type);
                }
            });
    }

    private void doShowMessage(String message, MessageType type)
    {
        String line;

        Document doc = messagePane.getDocument();
        int n = errorList.size();

        switch(type)
        {
        case WARNING:
        case ERROR:
            // Make sure that messages of other types are deleted
            // if they are last in the document. Before a new
            // batch of errors or warnings is added.        
            if(otherMessageCount > 0)
            {
                otherMessageCount = 0;

                int offset;
                if(n > 0)
                    offset = errorList.get(n - 1).endOffset;
                else
                    offset = 0;
        
                int length = doc.getLength();
                if(offset < length)
                {
                    try
                    {
                        doc.remove(offset, length - offset);
                    }
                    catch(BadLocationException ex)
                    {
                    }
                }
            }
            break;
        default:
            ++otherMessageCount;
            // For other types the parity comes from their own running count, so INFO lines
            // alternate independently of errors.
            n = otherMessageCount;
            break;
        }

        SimpleAttributeSet style;
        int ord = type.ordinal();
        if(n % 2 == 0)
            style = evenStyles[ord];
        else
            style = oddStyles[ord];

        int offset = doc.getLength();

        switch(type)
        {
        case WARNING:
        case ERROR:
            {            
                StringBuilder prefixBuffer = new StringBuilder();
                prefixBuffer.append('[');
                // n is the entry count before this one is added, so the first entry shows "[1]".
                prefixBuffer.append(Integer.toString(1 + n)); // 1-based
                prefixBuffer.append("] ");

                try
                {
                    doc.insertString(offset, prefixBuffer.toString(), style);
                    offset += prefixBuffer.length();
                }
                catch(BadLocationException ex)
                {
                }

                int startOffset = offset;

                // Lookup URL.

                int messageOffset = offset;
                String location = null;

                // Splits an optional location from the text at the first separator character.
                int colon = message.indexOf('\uEEEE');
                if(colon >= 0)
                {
                    location = message.substring(0, colon);

                    URL url = null;
                    try
                    {
                        url = URLUtil.createURL(location);
                    }
                    catch(MalformedURLException ex)
                    {
                    }

                    if(url != null)
                    {
                        // The link shows the URL's label with its fragment removed, while location
                        // keeps the full string, fragment included, for the edit command.
                        String shortLabel =
                            URLUtil.toLabel(URLUtil.setFragment(url, null));
                        SimpleAttributeSet linkStyle;
                        int ord2 = type.ordinal();
                        if(n % 2 == 0)
                            linkStyle = evenLinkStyles[ord2];
                        else
                            linkStyle = oddLinkStyles[ord2];
                        try
                        {
                            doc.insertString(offset, shortLabel, linkStyle);
                            offset += shortLabel.length();
                        }
                        catch(BadLocationException ex)
                        {
                        }

                        messageOffset = offset;

                        // The separator becomes a colon, so the line reads "label: message".
                        message = ":" + message.substring(colon + 1);
                    }
                    else
                    {
                        // An unparsable location is shown as plain text with a colon and gets no
                        // link.
                        location = null;
                        message = message.substring(0, colon) + ":" + 
                            message.substring(colon + 1);
                    }
                }

                line = message + '\n';
                // endOffset counts from after the link, so it covers the text plus its newline.
                errorList.add(new Error(startOffset, messageOffset, location,
                    offset + line.length()));
            }

            break;
        default:
            line = message + '\n';
            break;
        }

        try
        {
            doc.insertString(offset, line, style);
            offset += line.length();
        }
        catch(BadLocationException ex)
        {
        }

        // Moving the caret to the end scrolls the newest message into view.
        messagePane.setCaretPosition(offset); // force scrolling
    }

    /**
        Schedule calls to doCheckComplete() on the event queue so that
        they don't overtake pending calls to doShowMessage().
    */
    void checkComplete(final boolean success)
    {
        // Queued behind every showMessage call already posted, so the summary always comes after
        // the last message.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    doCheckComplete(success);
                }
            });
    }

    private void doCheckComplete(boolean success)
    {
        checker = null;

        // Back to idle (1) so the dialog can be closed and the check run again.
        state.running = 1;
        enableUI(true);

        int n = errorList.size();
        // With no errors or warnings, the dialog shows an INFO line and closes itself after one
        // second.
        if(n == 0)
        {
            String message = Msg.msg("CMD.hasNoErrorsOrWarnings", 
                URLUtil.toShortLabel(docURL, 60));
            doShowMessage(message, MessageType.INFO);

            performActionLater(1000, "close");

            ShowStatus.showStatus(dialogAnchor, message);
        }
        else
        {
            String message = Msg.msg("CMD.hasErrorsOrWarnings", 
                URLUtil.toShortLabel(docURL, 60), Integer.toString(n));

            String line;
            MessageType type;

            if(success)
            {
                line = message + " " + Msg.msg("CMD.hasNoFatalErrors");
                // The summary is added through doShowMessage as a WARNING or ERROR, so it becomes
                // a numbered entry of its own; success only picks which of the two.
                type = MessageType.WARNING;
            }
            else
            {
                line = message + " " + Msg.msg("CMD.hasFatalErrors");
                type = MessageType.ERROR;
            }

            doShowMessage(line, type);
        }
    }
}
