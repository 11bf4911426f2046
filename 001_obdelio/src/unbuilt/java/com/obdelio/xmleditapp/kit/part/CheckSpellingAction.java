/*
 * Runs a spell check on the active document view through the checkSpellingPane part, reporting a
 * clean result in the status bar, or else showing the pane with focus on its replacement field.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;

/**
 * Part-ID: checkSpellingAction.
 *
 * @see CheckSpellingPane
 */
public final class CheckSpellingAction extends AppAction
{
    public void doIt() {
        if (!isEnabled())
            return;

        CheckSpellingPane pane =
            (CheckSpellingPane) app.getPart("checkSpellingPane");

        // true means no spelling errors were found; otherwise the pane is made visible before its
        // field takes focus.
        if (pane.spellCheck()) {
            app.showStatus(Msg.msg("noSpellingErrors"));
        } else {
            app.ensurePartIsVisible("checkSpellingPane");
            pane.getReplacementField().requestFocus();
        }
    }

    /**
     * Overridden.
     *
     * <p>
     * Enabled if the active editor is a DocumentView.
     */
    public void updateEnabled() {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}
