/*
 * Print action built with true passed to its parent, enabled only while an active document view
 * exists and has a selected node.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.view.DocumentView;

@SuppressWarnings("serial")
public class PrintSelectionAction extends PrintAction
{
    public PrintSelectionAction()
    {
	super(true);
    }

    public boolean isEditingContextSensitive()
    {
	return true;
    }
    
    public void updateEnabled()
    {
	DocumentView view = app.getActiveDocumentView();

	setEnabled(view != null && view.getSelectedNode() != null);
    }
}
