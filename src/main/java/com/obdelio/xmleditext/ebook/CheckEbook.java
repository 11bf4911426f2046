/*
 * Ebook variant of the document check command. Before the check runs, it stores the profile read
 * from the current document in its own State, and it opens a CheckEbookDialog that passes that
 * profile on to the check thread.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.validate.CheckDoc;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;

public final class CheckEbook extends CheckDoc {
    public static final class State extends CheckDoc.State {
        public String[] profile;
    }

    protected State createCheckDocState() {
        return new State();
    }

    protected boolean initCheckDocState(DocumentView dv) {
        ((State) state).profile = ProcessEbook.getProfile(dv.getDocument());
        return true;
    }

    protected CheckDocDialog createCheckDocDialog(DocumentPane dp) {
        return new CheckEbookDialog(dp);
    }
}
