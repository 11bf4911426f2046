/*
 * Wraps a SearchReplacePane in a modal dialog that shows the pane as its form, forwards the
 * DocumentView to the pane, and opens positioned relative to the anchor component. The pane comes
 * from the caller or is built here. close() calls the pane's cancel() before hiding and disposing
 * the window.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

import javax.swing.BorderFactory;

public class SearchReplaceDialog
    extends DialogBase
    implements ToolPosition
{
    private SearchReplacePane searchReplacePane;

    public
    SearchReplaceDialog(Component dialogAnchor, String title)
    {
        this(dialogAnchor, title, false, new SearchReplacePane(true));
    }

    public
    SearchReplaceDialog(Component dialogAnchor, String title, boolean hasHelp)
    {
        this(dialogAnchor, title, hasHelp, new SearchReplacePane(true));
    }

    public
    SearchReplaceDialog(Component dialogAnchor, String title, boolean hasHelp,
                        SearchReplacePane searchReplacePane)
    {
        super(dialogAnchor, title, true); // modal

        this.searchReplacePane = searchReplacePane;

        // Only a pane without a border gets the 3-pixel empty margin, so a border set by the
        // caller is kept.
        if (searchReplacePane.getBorder() == null) {
            searchReplacePane.setBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        int whichButtons = 43;

        if (hasHelp) {
            // Adds the help button.
            whichButtons |= 0x40;
        }
        // The button mask must be complete before this call, because initialize() receives it
        // here.
        initialize(dialogAnchor, whichButtons);
    }

    @Override
    protected Component
    createForm()
    {
        return searchReplacePane;
    }

    public SearchReplacePane
    getSearchReplacePane()
    {
        return searchReplacePane;
    }

    public void
    setDocumentView(DocumentView view)
    {
        searchReplacePane.setDocumentView(view);
    }

    public DocumentView
    getDocumentView()
    {
        return searchReplacePane.getDocumentView();
    }

    public void
    open(int documentRelativeLocation)
    {
        // pack() runs first so the placement uses the dialog's real size. Focus is requested
        // before setVisible(true), which does not return until the modal dialog is dismissed.
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, 
                                 documentRelativeLocation);
        searchReplacePane.getSearchedField().requestFocus();
        setVisible(true);
    }

    @Override
    public void
    close()
    {
        // The pane is cancelled before the window goes away. SearchReplace hands the same pane to
        // every dialog it opens.
        searchReplacePane.cancel();

        setVisible(false);
        dispose();
    }
}
