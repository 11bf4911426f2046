/*
 * Wraps an RSyntaxTextArea in an RTextScrollPane with code folding, and binds the platform's Find
 * key to a FindDialog built on first use whose search events come back to searchEvent. Callers put
 * getScrollPane() in their layout and work on getTextArea(); hideSearchDialogs() only hides the
 * dialog, which stays built for reuse.
 */
package com.obdelio.xmleditext.edit_source;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * A syntax-highlighted text editor, loaded by name by the dialogs that edit a text (e.g. the
 * custom CSS style sheet editor) when this add-on is installed. Ctrl+F (Cmd+F) opens a Find dialog
 * owned by the window of the owner component.
 */
public final class TextEditorPane implements SearchListener
{
    private final Component owner;
    private final RSyntaxTextArea textArea;
    private final RTextScrollPane scrollPane;
    /**
     * Null until the first Find, then kept and shown again, so its search settings persist between
     * uses.
     */
    private FindDialog findDialog;

    /**
     * mimeType is a syntax style of RSyntaxTextArea, e.g. "text/css" or "text/xml".
     */
    public TextEditorPane(Component owner, int rows, int columns, String mimeType)
    {
        this.owner = owner;

        textArea = new RSyntaxTextArea(rows, columns);
        textArea.setSyntaxEditingStyle(mimeType);
        textArea.setCodeFoldingEnabled(true);

        scrollPane = new RTextScrollPane(textArea);
        scrollPane.setFoldIndicatorEnabled(true);

        KeyStroke find = KeyStroke.getKeyStroke(KeyEvent.VK_F,
            RSyntaxTextArea.getDefaultModifier());
        // The default input map of a Swing component is the WHEN_FOCUSED one, so Find works only
        // while the text area has focus.
        textArea.getInputMap().put(find, "find");
        textArea.getActionMap().put("find", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                showFindDialog();
            }
        });
    }

    public JTextArea getTextArea()
    {
        return textArea;
    }

    public JScrollPane getScrollPane()
    {
        return scrollPane;
    }

    public void discardAllEdits()
    {
        textArea.discardAllEdits();
    }

    public void hideSearchDialogs()
    {
        if (findDialog != null && findDialog.isVisible()) {
            findDialog.setVisible(false);
        }
    }

    private void showFindDialog()
    {
        if (findDialog == null) {
            // FindDialog takes a Dialog or a Frame as owner; the owner may be the window itself or
            // a component inside one, and any window that is not a Dialog goes to the Frame
            // branch.
            Window window = (owner instanceof Window) ?
                (Window) owner : SwingUtilities.getWindowAncestor(owner);
            if (window instanceof Dialog) {
                findDialog = new FindDialog((Dialog) window, this);
            } else {
                findDialog = new FindDialog((Frame) window, this);
            }
        }

        String selected = textArea.getSelectedText();
        // Only a single-line selection is copied into the search field: selecting "foo" fills it,
        // while a selection spanning two lines leaves the previous search string.
        if (selected != null && selected.indexOf('\n') < 0) {
            findDialog.setSearchString(selected);
        }
        findDialog.setVisible(true);
    }

    // SearchListener

    public void searchEvent(SearchEvent e)
    {
        // MARK_ALL highlights every match; any other event type goes through SearchEngine.find,
        // and the beep reports that nothing was found.
        if (e.getType() == SearchEvent.Type.MARK_ALL) {
            SearchEngine.markAll(textArea, e.getSearchContext());
        } else if (!SearchEngine.find(textArea, e.getSearchContext()).wasFound()) {
            textArea.getToolkit().beep();
        }
    }

    public String getSelectedText()
    {
        return textArea.getSelectedText();
    }
}
