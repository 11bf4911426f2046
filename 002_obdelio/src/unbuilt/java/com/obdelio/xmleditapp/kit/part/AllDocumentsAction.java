/*
 * Shared base for lengthy actions that work on every opened document. It offers three helpers: a
 * check for any unsaved document, a pre-save pass that asks each modified document to get ready,
 * and a save pass that can validate each document first and stops at the first failure.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

public abstract class AllDocumentsAction extends LengthyAction {
	protected boolean isSaveAllNeeded() {
		boolean saveNeeded = false;

		OpenedDocument[] documents = app.getOpenedDocuments();

		for (int i = 0; i < documents.length; ++i) {
			if (documents[i].isSaveNeeded()) {
				saveNeeded = true;
				break;
			}
		}

		return saveNeeded;
	}

	/**
	 * Fails without saving anything if any modified document needs Save As, naming the first one
	 * found. Otherwise it calls saving() on each modified document in order and stops at the first
	 * refusal.
	 */
	protected boolean savingAll() {
		// 1. Loop over opened documents.

		OpenedDocument[] documents = app.getOpenedDocuments();

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			if (document.isSaveNeeded() && document.isSaveAsNeeded()) {
				String message =
					Msg.msg("someDocumentsNeedSaveAs", document.getLabel());
				Alert.showInfo(app.getDialogParent(), message);

				return false;
			}
		}

		// 2. Ask for saving modified documents.

		boolean failed = false;

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			if (document.isSaveNeeded() && !document.saving()) {
				failed = true;
				break;
			}
		}

		return !failed;
	}

	/**
	 * Validation never blocks saving. It only brings up the validity pane when the active document
	 * has a problem and the "showValidityPaneOnSave" preference is set.
	 */
	protected boolean saveAll(boolean checkValidity) {
		// 1. Loop over opened documents.

		OpenedDocument[] documents = app.getOpenedDocuments();

		OpenedDocument activeDocument = app.getActiveOpenedDocument();

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			if (document.isSaveNeeded()) {
				// 2. Validation.

				if (checkValidity && document.canCheckValidity()) {
					// Show the Check Validity pane only when a problem
					// was found in the active document.

					if (document.checkValidity(Reason.SAVE, null) != null &&
					    document == activeDocument &&
					    app.getPreferences().getBoolean(
						"showValidityPaneOnSave", false))
					{
						app.ensurePartIsVisible("checkValidityPane");
					}
				}

				// 3. Saving.

				String docLabel = document.getLabel();
				app.showStatus(Msg.msg("savingDocument", docLabel), false);

				// Stops at the first failed save and clears the status; documents saved earlier in
				// the loop stay saved.
				if (!document.save()) {
					app.showStatus("", true);
					return false;
				}

				app.showStatus(Msg.msg("documentSaved", docLabel), true);
			}
		}

		return true;
	}
}
