/*
 * Turns a document's automatic spell checker on or off, reports whether it is on, and opens its
 * popup menu. The checker is stored as a document property. setActive creates and stores it, or
 * detaches and removes it, and isActive only tests whether the property is set. prepare checks
 * that the activation string fits the current state before doExecute acts on it, and each real
 * change is announced to the document listeners with an AutoSpellCheckerEvent.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.edition.Edition;

/**
 * Activates or deactivates the automatic spell checker.
 */
public class AutoSpellCheckerControl extends RecordableCommand
    implements RecordMacro.Abort
{
    /**
     * One event object per command is reinitialized and sent for each change, rather than a new
     * one being created each time.
     */
    private AutoSpellCheckerEvent event = new AutoSpellCheckerEvent();

    public boolean prepare(DocumentView docView, String activationString,
                           int x, int y)
    {
        Document doc = docView.getDocument();
        if (doc == null)
            return false;

        // popupMenu is accepted only when a checker exists and agrees to show a menu at the given
        // point; doExecute relies on this check and does not test the checker for null itself.
        if ("popupMenu".equals(activationString)) {
            AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
            return autoSpellChecker != null && 
                autoSpellChecker.canPopupMenu(docView, x, y);
        }

        if ("on".equals(activationString)) {
            AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
            return autoSpellChecker == null;
        }

        if ("off".equals(activationString)) {
            AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
            return autoSpellChecker != null;
        }

        // These two are accepted in any state; isOn matches no branch in doExecute, so it changes
        // nothing and only returns the current state.
        if ("toggle".equals(activationString) ||
            "isOn".equals(activationString)) {
            return true;
        }

        return false;
    }

    private static final AutoSpellChecker getAutoSpellChecker(Document doc)
    {
        return (AutoSpellChecker)
            doc.getProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);
    }

    protected Object doExecute(DocumentView docView, String activationString,
                               int x, int y)
    {
        Document doc = docView.getDocument();

        if ("popupMenu".equals(activationString)) {
            AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
            autoSpellChecker.popupMenu(docView, x, y); 
            return null;
        }

        boolean current = isActive(doc);
        boolean sendEvent = false;

        if ("toggle".equals(activationString)) {
            current = !current;
            setActive(doc, current);
            sendEvent = true;
        } else if ("on".equals(activationString)) {
            if (!current) {
                current = true;
                setActive(doc, current);
                sendEvent = true;
            }
        } else if ("off".equals(activationString)) {
            if (current) {
                current = false;
                setActive(doc, current);
                sendEvent = true;
            }
        }

        // Only a real change notifies listeners: "on" while already active leaves sendEvent false
        // and simply returns TRUE.
        if (sendEvent) {
            event.initialize(this, current);
            doc.notifyDocumentListeners(event);
        }

        return current? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns true only when the state actually changed; asking for the state it already has, or
     * running in the restricted edition, returns false and leaves the document untouched.
     */
    public static final boolean setActive(Document doc, boolean value)
    {
        if (Edition.IS_RESTRICTED_EDITION) {
            // Illegal.
            return false;
        }

        AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);

        if (value) {
            if (autoSpellChecker != null)
                return false;

            autoSpellChecker = new AutoSpellChecker();
            autoSpellChecker.setDocument(doc);
            doc.putProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY,
                            autoSpellChecker);
            return true;
        } else {
            if (autoSpellChecker == null)
                return false;
            
            autoSpellChecker.setDocument(null);
            doc.removeProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);
            return true;
        }
    }

    public static final boolean isActive(Document doc)
    {
        return (getAutoSpellChecker(doc) != null);
    }

}
