/*
 * Spell-checks through the "checkSpellingPane" part: a clean result goes to the status line,
 * otherwise the pane is shown and its replacement field gets the focus; the action is enabled only
 * while a document view is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

/**
* The Check Spelling command.
*/
public final class CheckSpellingAction extends AppAction
{
    public CheckSpellingAction()
    {
	super();
    }

    @Override
    public void doIt()
    {
	CheckSpellingPane part;
	part = (CheckSpellingPane) app.getPart("checkSpellingPane");

	if (part.spellCheck()) {
	    app.showStatus(Msg.msg("noSpellingErrors"));
	} else {
	    app.ensurePartIsVisible("checkSpellingPane");

	    part.getReplacementField().requestFocus();
	}
    }

    @Override
    public void updateEnabled()
    {
	setEnabled(app.checkActiveDocumentView() != null);
    }
}
