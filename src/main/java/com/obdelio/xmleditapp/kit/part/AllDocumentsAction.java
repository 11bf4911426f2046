/*
 * Base for actions that act on every opened document: one check for whether any document needs
 * saving, a two-pass pre-check before saving, and a save loop. savingAll is meant to run before
 * saveAll, whose loop saves documents in order and stops at the first failure.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

/**
 * Root class for actions operating on all opened documents.
 */
public abstract class AllDocumentsAction
    extends LengthyAction
{
    /**
     * Stops at the first document that needs saving; with no opened documents the result is false.
     */
    protected boolean isSaveAllNeeded() {
        boolean saveAllNeeded = false;

        OpenedDocument[] documents = app.getOpenedDocuments();

        for (OpenedDocument openedDocument : documents) {
            if (openedDocument.isSaveNeeded()) {
                saveAllNeeded = true;
                break;
            }
        }

        return saveAllNeeded;
    }

    protected boolean savingAll() {
        /// First pass.

        OpenedDocument[] documents = app.getOpenedDocuments();

        // Documents that need save-as are looked for before saving() is called on any document, so
        // the first one found aborts everything with a message naming only that one document.
        for (OpenedDocument openedDocument : documents) {
            if (openedDocument.isSaveNeeded() &&
                openedDocument.isSaveAsNeeded()) {
                String label = openedDocument.getLabel();
                String message = Msg.msg("someDocumentsNeedSaveAs", label);
                Alert.showInfo(app.getHostComponent(), message);
                return false;
            }
        }

        /// Second pass.

        boolean saved = true;

        // saving() is called in document order and the loop stops at the first false, so documents
        // after it are not asked.
        for (OpenedDocument openedDocument : documents) {
            if (openedDocument.isSaveNeeded() &&
                !openedDocument.saving()) {
                saved = false;
                break;
            }
        }

        return saved;
    }

    // ----

    /**
     * Saves all the opened documents which need to be saved.
     *
     * @param checkValidityOnSave true if the validity of each document
     * should be checked before saving it.
     */
    protected boolean saveAll(boolean checkValidityOnSave) {
        OpenedDocument[] documents = app.getOpenedDocuments();
        OpenedDocument activeDocument = app.getActiveOpenedDocument();

        for (OpenedDocument openedDocument : documents) {
            if (openedDocument.isSaveNeeded()) {
                // Validation does not block the save: the document is saved whatever the
                // diagnostics say.
                if (checkValidityOnSave &&
                    openedDocument.canCheckValidity()) {
                    Diagnostic[] diagnostics =
                        openedDocument.checkValidity(Reason.SAVE, null);
                    // The validity pane is shown only for the active document, only when
                    // diagnostics come back, and only when the showValidityPaneOnSave preference
                    // is true (default false).
                    if (diagnostics != null &&
                        openedDocument == activeDocument &&
                        app.getPreferences().getBoolean("showValidityPaneOnSave",
                                                        false))
                        app.ensurePartIsVisible("checkValidityPane");
                }

                String label = openedDocument.getLabel();

                app.showStatus(Msg.msg("savingDocument", label), false);

                // The first failed save clears the status line and returns false, leaving later
                // documents unsaved; documents saved before it stay saved.
                if (!openedDocument.save()) {
                    app.showStatus("", true);
                    return false;
                } else {
                    app.showStatus(Msg.msg("documentSaved", label), true);
                }
            }
        }

        return true;
    }
}
