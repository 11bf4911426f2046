/*
 * Validates a document and reports its diagnostics, showing the validity pane when any are
 * returned. exec validates the active document and ignores the result, while validateDocument lets
 * other code validate a given document, or the active one when given null, under a wait cursor.
 * Both go through doExec.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.ValidateDocumentService;
import com.obdelio.xmleditapp.validatehook.Reason;

/**
 * Part-ID: checkValidityAction.
 */
public final class CheckValidityAction
    extends LengthyAction
    implements ValidateDocumentService
{
    protected boolean init() {
        return true;
    }

    protected void exec() {
        OpenedDocument openedDocument = app.checkActiveOpenedDocument();

        doExec(openedDocument);
    }

    /**
     * Returns null when there is no document or it cannot be validated, so null does not tell the
     * caller that validation ran.
     */
    protected Diagnostic[] doExec(OpenedDocument openedDocument) {
        if (openedDocument != null && openedDocument.canCheckValidity()) {
            Diagnostic[] diagnostics =
                openedDocument.checkValidity(Reason.CHECK, null);

            if (diagnostics != null)
                app.ensurePartIsVisible("checkValidityPane");

            return diagnostics;
        }

        return null;
    }

    public void updateEnabled() {
        OpenedDocument openedDocument = app.checkActiveOpenedDocument();
        // Enabled under the same condition doExec checks before validating.
        setEnabled(openedDocument != null && openedDocument.canCheckValidity());
    }

    // ----
    // ValidateDocumentService.
    // ----

    public Diagnostic[] validateDocument(OpenedDocument openedDocument) {
        Diagnostic[] diagnostics = null;

        app.waitCursor(true);
        // The finally block restores the normal cursor even when validation throws.
        try {
            // A null argument falls back to the active document; if none is active doExec returns
            // null.
            if (openedDocument == null)
                openedDocument = app.checkActiveOpenedDocument();

            diagnostics = doExec(openedDocument);
        } finally {
            app.waitCursor(false);
        }

        return diagnostics;
    }
}
