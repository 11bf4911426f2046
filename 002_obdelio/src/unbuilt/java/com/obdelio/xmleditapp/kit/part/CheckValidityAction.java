/*
 * Runs a validity check of the active opened document as a lengthy action and, when the check
 * yields diagnostics, makes the "checkValidityPane" part visible; the action is enabled only when
 * a document is open and can be checked.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.validatehook.Reason;

public class CheckValidityAction extends LengthyAction
{
    public CheckValidityAction()
    {
    }

    // ----------------------------------------------------------------------

    protected boolean init() 
    { 
	return true; 
    }

    protected void exec()
    {
	OpenedDocument odoc = app.getActiveOpenedDocument();

	if (odoc != null) {
	    Diagnostic[] diags = odoc.checkValidity(Reason.CHECK, null);

	    // A null result leaves the pane as it is, while any non-null array, even an empty one,
	    // brings it into view.
	    if (diags != null) {
		app.ensurePartIsVisible("checkValidityPane");
	    }
	}
    }

    // ----------------------------------------------------------------------

    public void updateEnabled()
    {
	OpenedDocument odoc = app.getActiveOpenedDocument();
	setEnabled(odoc != null && odoc.canCheckValidity());
    }
}
