/*
 * Prepares a document check for DITA maps. Before the check, it copies the document's ditaval
 * filter URL and target media into its own State subclass. CheckMapDialog then reads that state.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Media;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.validate.CheckDoc;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;

import java.net.URL;

public final class CheckMap extends CheckDoc {
    public static final class State extends CheckDoc.State {
        public URL filterURL;
        public Media targetMedia;
    }

    // Overrides CheckDoc -----------------------------------------------

    @Override
    protected State createCheckDocState() {
        return new State();
    }

    protected boolean initCheckDocState(DocumentView docView) {
        Ditac.initResolve();

        // Both fields are reset to null when the document has no filter info, so values from an
        // earlier check of another document never carry over. The method always returns true.
        State state = (State) this.state;
        FilterInfo info = FilterInfo.get(docView.getDocument());
        if (info != null) {
            state.filterURL = info.ditavalURL;
            state.targetMedia = info.targetMedia;
        } else {
            state.filterURL = null;
            state.targetMedia = null;
        }

        return true;
    }

    protected CheckDocDialog createCheckDocDialog(DocumentPane docPane) {
        return new CheckMapDialog(docPane);
    }
}
