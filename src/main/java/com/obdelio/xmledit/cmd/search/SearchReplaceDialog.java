/*
 * Hosts a SearchReplacePane in a modal dialog and supplies that pane as the dialog's form. The
 * shorter constructors build a pane with smart mode on, while the longest one accepts a prepared
 * pane. open sizes, positions and focuses the dialog before showing it, and close cancels the pane
 * before hiding and disposing the dialog.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

@SuppressWarnings("serial")
public class SearchReplaceDialog extends DialogBase
    implements ToolPosition
{
    private SearchReplacePane searchReplacePane;

    public SearchReplaceDialog(Component parent, 
                               String title)
    {
        this(parent, title, false, 
             new SearchReplacePane(/*hasSmartMode=*/true));
    }

    public SearchReplaceDialog(Component parent, 
                               String title,
                               boolean hasExtraButton)
    {
        this(parent, title, hasExtraButton, 
             new SearchReplacePane(/*hasSmartMode=*/true));
    }

    public SearchReplaceDialog(Component parent, 
                               String title,
                               boolean hasExtraButton, 
                               SearchReplacePane searchReplacePane)
    {
        super(parent, title, /*modal=*/true);
 
        this.searchReplacePane = searchReplacePane;

        // Padding is added only when the caller has not already given the pane its own border.
        if(searchReplacePane.getBorder() == null) {
            searchReplacePane.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        // Button hints passed to initialize().
        int hints = 43;

        // The extra-button flag is ORed into the hints, leaving the other hint bits unchanged.
        if(hasExtraButton) {
            hints |= 0x40;
        }

        initialize(parent, hints);
    }

    protected Component createForm()
    {
        return searchReplacePane;
    }

    // ---

    public SearchReplacePane getSearchReplacePane()
    {
        return searchReplacePane;
    }

    public void setDocumentView(DocumentView docView)
    {
        searchReplacePane.setDocumentView(docView);
    }

    public DocumentView getDocumentView()
    {
        return searchReplacePane.getDocumentView();
    }

    // ---

    public void open(int mode)
    {
        // Packing first gives the dialog its real size, which the relative placement needs.
        pack();
        Tool.setRelativeLocation(this, this.dialogAnchor, mode);

        // Focus is requested before setVisible because, for a modal dialog, setVisible(true) does
        // not return until the dialog is hidden.
        searchReplacePane.getSearchedField().requestFocus();

        setVisible(true);
    }

    // ---

    public void close()
    {
        searchReplacePane.cancel();

        setVisible(false);
        dispose();        
    }
}
