/*
 * Builds the worker thread for a map check from the CheckMap state. When a filter URL was
 * recorded, it loads that URL as a Filter first. The thread then receives the filter together with
 * the target media.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.cmd.validate.CheckDocDialog;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;

import java.net.URL;

public final class CheckMapDialog extends CheckDocDialog {
    public CheckMapDialog(DocumentPane docPane) {
        super(docPane);
    }

    // Overrides CheckDocDialog -----------------------------------------

    protected CheckDocThread createCheckDocThread(URL docURL) {
        CheckMap.State state = (CheckMap.State) this.state;

        Filter filter = null;

        // A null filter URL passes a null filter to the thread. If building the Filter throws, the
        // reason is shown as an error message and null is returned instead of a thread.
        if (state.filterURL != null) {
            try {
                filter = new Filter(state.filterURL, false, null);
            } catch (Exception ex) {
                String message =
                    Msg.msg("DPP.cannotCreateFilter",
                            state.filterURL,
                            ThrowableUtil.reason(ex));
                doShowMessage(message, Console.MessageType.ERROR);
                return null;
            }
        }

        return new CheckMapThread(docURL, state.targetMedia, filter, this);
    }
}
