/*
 * Check dialog that starts a CheckEbookThread for the document URL and takes the profile from the
 * shared state; that state must be a CheckEbook.State, or the cast throws.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.net.URL;

public final class CheckEbookDialog extends CheckDocDialog {
    public CheckEbookDialog(DocumentPane dp) {
        super(dp);
    }

    protected CheckDocThread createCheckDocThread(URL docURL) {
        CheckEbook.State st = (CheckEbook.State) state;
        return new CheckEbookThread(docURL, st.profile, this);
    }
}
