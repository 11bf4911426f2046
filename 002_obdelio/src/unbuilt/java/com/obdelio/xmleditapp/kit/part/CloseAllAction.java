/*
 * Closes every opened document. It first offers to save all modified ones, then every document
 * must agree to close. Any refusal leaves all documents open.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.JOptionPane;

/**
 * Class CloseAllAction closes all opened {@link OpenedDocument
 * OpenedDocuments} of an {@link App}.
 *
 */
public class CloseAllAction extends AllDocumentsAction {

    protected boolean init() {	
	return true;
    }

    protected void exec() {
	if (!canCloseAll())
	    return;

	app.removeAllOpenedDocuments();
    }

    protected boolean canCloseAll() {
	if (isSaveAllNeeded()) {
	    if (!canDiscardAllChanges())
		return false;
	}

	if (!closingAll())
	    return false;

	return true;
    }

    public void updateEnabled() {
	setEnabled(app.getOpenedDocumentCount() > 0);
    }

    /**
     * Asks the user whether to save all modified documents before closing
     * them.
     */
    protected boolean canDiscardAllChanges() {
	int r = 
	    JOptionPane.showConfirmDialog(app.getDialogParent(),
					  Msg.msg("saveAllChanges"),
					  Msg.msg("confirm"),
					  JOptionPane.YES_NO_CANCEL_OPTION);

	switch (r) {
	case JOptionPane.YES_OPTION:
	    // Yes allows closing only if saving all succeeds; saveAll runs only if savingAll() agrees.
	    if (savingAll() && saveAll(false))
		return true;
	    return false;

	case JOptionPane.NO_OPTION:
	    return true;

	case JOptionPane.CANCEL_OPTION:
	case JOptionPane.CLOSED_OPTION:
	default:
	    return false;
	}
    }

    /**
     * Asks each document in turn through closing() and stops at the first refusal, so documents
     * before it have already been asked; with no documents it returns true.
     */
    protected boolean closingAll() {
	boolean notClosed = false;

	OpenedDocument openedDocs[] = app.getOpenedDocuments();
	for (int i = 0; i < openedDocs.length; ++i) {
	    OpenedDocument od = openedDocs[i];
	    if (!od.closing()) {
		notClosed = true;
		break;
	    }
	}

	return !notClosed;
    }
}
