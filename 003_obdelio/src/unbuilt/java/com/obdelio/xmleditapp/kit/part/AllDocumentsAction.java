/*
 * Helpers for actions that cover all opened documents: telling whether any document needs saving,
 * and saving them in one of two ways. savingAll first refuses if any unsaved document needs Save
 * As, then calls saving() on each unsaved document. saveAll calls save() on each unsaved document
 * with status messages, and can optionally check validity first.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

/**
* Base class of the actions that apply to all opened documents.
*/
public abstract class AllDocumentsAction extends LengthyAction
{
    public AllDocumentsAction()
    {
	super();
    }

    /**
     * True as soon as one document needs saving; false when no document is open.
     */
    protected boolean isSaveAllNeeded()
    {
	boolean rc = false;

	OpenedDocument[] openedDocuments;
	openedDocuments = app.getOpenedDocuments();

	for (OpenedDocument openedDocument : openedDocuments) {
	    if (openedDocument.isSaveNeeded()) {
		rc = true;
		break;
	    }
	}

	return rc;
    }

    protected boolean savingAll()
    {
	OpenedDocument[] openedDocuments = app.getOpenedDocuments();


	// Checked before anything is saved, so nothing is saved when one document still needs a file
	// name.
	for (OpenedDocument openedDocument : openedDocuments) {
	    if (openedDocument.isSaveNeeded()) {
		if (openedDocument.isSaveAsNeeded()) {
		    Alert.showInfo(app.getDialogParent(),
			Msg.msg("someDocumentsNeedSaveAs", 
			    openedDocument.getLabel()));
		    return false;
		}
	    }
	}

	boolean failures = false;

	// Stops at the first failure, so later documents are not attempted.
	for (OpenedDocument openedDocument : openedDocuments) {
	    if (openedDocument.isSaveNeeded() && !openedDocument.saving()) {
		failures = true;
		break;
	    }
	}

	return (!failures);
    }

    protected boolean saveAll(boolean mixedSave)
    {
	OpenedDocument[] openedDocuments = app.getOpenedDocuments();
	OpenedDocument activeOpenedDocument = app.getActiveOpenedDocument();

	for (OpenedDocument openedDocument : openedDocuments) {
	    if (openedDocument.isSaveNeeded()) {
		if (mixedSave) {
		    // The validity result never blocks the save. For the active document it only opens the
		    // validity pane when the "showValidityPaneOnSave" preference (default false) is set.
		    if (openedDocument.canCheckValidity() &&
			(openedDocument.checkValidity(Reason.SAVE, null) != null)){

			if (openedDocument == activeOpenedDocument) {
			    boolean createPart = app.getPreferences().getBoolean(
				"showValidityPaneOnSave", false);
			    if (createPart) {
				app.ensurePartIsVisible("checkValidityPane");
			    }
			}
		    }
		}

		String label = openedDocument.getLabel();
		app.showStatus(Msg.msg("savingDocument", label), false);

		// The first failed save clears the status line and stops the loop.
		if (!openedDocument.save()) {
		    app.showStatus("", true);
		    return false;
		}

		app.showStatus(Msg.msg("documentSaved", label), true);
	    }
	}

	return true;
    }
}
