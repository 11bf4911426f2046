/*
 * Closes the active document, either as a lengthy action or as a Command run on a document view.
 * Both paths go through doExec. It closes the document when nothing needs saving or
 * canDiscardChanges accepts, and otherwise returns EXECUTION_FAILED.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class CloseAction extends LengthyAction implements Command {
	public CloseAction(App app) {
		super(app);
	}

	protected boolean init() {
		return true;
	}

	protected void exec() {
		doExec();
	}

	private Object doExec() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		if (odoc != null &&
		    (odoc.isSaveNeeded() == false || odoc.canDiscardChanges())) {

			app.close(odoc);
			return null;
		} else {
			return Command.EXECUTION_FAILED;
		}
	}

	public void updateEnabled() {
		OpenedDocument odoc = app.getActiveOpenedDocument();
		setEnabled(odoc != null);
	}

	// Implementation of Command.

	public boolean prepareCommand(
		Gadget target, String parameter, int arg1, int arg2)
	{
		// If document associated to target is the active document...

		DocumentView docView = (DocumentView) target;
		Document doc = app.getActiveDocument();
		// Applies only when the target shows the active document, because doExec always acts on
		// the active document rather than on the target.
		return (doc == docView.getDocument()) && isEnabled();
	}

	public Object executeCommand(
		Gadget target, String parameter, int arg1, int arg2)
	{
		app.waitCursor(true);

		// The finally block resets the wait cursor even when closing throws.
		try {
			return doExec();
		} finally {
			app.waitCursor(false);
		}
	}
}
