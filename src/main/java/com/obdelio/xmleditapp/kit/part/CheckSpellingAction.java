/*
 * Runs a spell check through the "checkSpellingPane" part; when nothing is found it reports that
 * in the status line, otherwise it makes the pane visible and focuses its replacement field. The
 * action is enabled whenever a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

public class CheckSpellingAction extends AppAction
{
    public CheckSpellingAction()
    {
    }

    // ----------------------------------------------------------------------

    public void doIt()
    {
	CheckSpellingPane pane = (CheckSpellingPane)
	    app.getPart("checkSpellingPane");

	boolean nothing = pane.spellCheck();

	if (nothing) {
	    app.showStatus(Msg.msg("noSpellingErrors"));
	} else {
	    app.ensurePartIsVisible("checkSpellingPane");
	    pane.getReplacementField().requestFocus();
	}
    }

    // ----------------------------------------------------------------------

    public void updateEnabled()
    {
	setEnabled(app.getActiveDocumentView() != null);
    }
}
