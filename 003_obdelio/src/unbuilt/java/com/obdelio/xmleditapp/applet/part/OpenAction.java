/*
 * Keeps the applet to one open document: before a new URL is opened, any current document is
 * closed. If it has unsaved changes, CloseAction asks whether to discard them; the document's own
 * closing() can also refuse. Only after both agree is the document removed from the app and
 * opening allowed.
 */
package com.obdelio.xmleditapp.applet.part;

import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.CloseAction;

import java.net.URL;

public class OpenAction extends com.obdelio.xmleditapp.kit.part.OpenAction
{
//-------------------------------------------------------------------------
// Helpers
//-------------------------------------------------------------------------

    protected boolean canDiscardChangesBeforeOpening(URL url)
    {
        // At most 1 document opened at any time.

        OpenedDocument openedDocument = app.getActiveOpenedDocument();

        if (openedDocument != null) {
            if (openedDocument.isSaveNeeded()) {
                if (! CloseAction.canDiscardChanges(openedDocument))
                    return false;
            }

            // closing() can veto the close even when there is nothing to save; returning false
            // cancels the open.
            if (! openedDocument.closing())
                return false;
            app.removeOpenedDocument(openedDocument);
        }
        return true;
    }
}
