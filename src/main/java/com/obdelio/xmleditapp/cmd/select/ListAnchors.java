/*
 * Command that, when the view has a document, opens a dialog listing that document's anchors and
 * links. Preparing fails when no document is loaded, and executing returns null.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class ListAnchors extends RecordableCommand {
    @Override
    public boolean prepare(DocumentView docView, String parameter, int x,
			   int y) {
        return (docView.getDocument() != null);
    }

    @Override
    protected Object doExecute(DocumentView docView, String param,
			       int x, int y) {
	ListAnchorsDialog dialog =
	    new ListAnchorsDialog(docView.getPanel());
	dialog.listAll(docView);

	return null;
    }
}
