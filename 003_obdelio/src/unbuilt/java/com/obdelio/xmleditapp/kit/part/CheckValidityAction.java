package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

/**
 * CheckValidityAction implements "Checking Validity" on the active opened
 * document. This action is enabled only if {@link
 * OpenedDocument#canCheckValidity() active opened document can check
 * validity}.
 *
 * @exclude
 */
public final class CheckValidityAction extends LengthyAction
{
    // Nothing to do in init().
    protected boolean init() {
	return true;
    }

    protected void exec() {
        // Does nothing when no document is open, even though updateEnabled normally disables the
        // action in that case.
        OpenedDocument od = app.checkActiveOpenedDocument();
        if(od != null) {
            Diagnostic[] diag = od.checkValidity(Reason.CHECK, null);

	    // A null result means nothing to show, so the diagnostics pane is not brought forward.
	    if(diag != null) {
		// Display diagnostics in part checkValidityPane.
		app.ensurePartIsVisible("checkValidityPane");
	    }
        }
    }

    /**
     * updateEnabled
     */    
    public void updateEnabled() {
        OpenedDocument od = app.checkActiveOpenedDocument();

        // The action stays disabled unless a document is open and that document supports validity
        // checking.
        setEnabled(od != null && od.canCheckValidity());
    }
}
