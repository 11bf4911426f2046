/*
 * Prints only the selected node's part of the document by reusing PrintAction with printSelection
 * set to true, and is enabled only while the active document view has a selected node.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;

public final class PrintSelectionAction extends PrintAction
{
    public PrintSelectionAction() {
        super(true);
    }

    public boolean isEditingContextSensitive() {return true;}

    // Override PrintAction
    //--------------------------------------------------------------

    public void updateEnabled() {
        DocumentView docView = app.checkActiveDocumentView();

        boolean enabled = (docView != null &&
            docView.getSelectedNode() != null);

        setEnabled(enabled);
    }
}
