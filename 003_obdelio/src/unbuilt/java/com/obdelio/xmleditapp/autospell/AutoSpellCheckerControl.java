/*
 * Switches automatic spell checking on or off for each document, and posts the checker's popup
 * menu. A document counts as checked exactly while an AutoSpellChecker is stored under
 * AUTO_SPELL_CHECKER_PROPERTY, so setActive and isActive keep no state of their own.
 * prepareCommand accepts "popupMenu", "on", "off", "toggle" and "isOn" depending on that property,
 * and doExecuteCommand then applies the command. When the state changes, doExecuteCommand sends
 * one reused event to the document's listeners.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.command.RecordMacro;
import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.version.Build;
import com.obdelio.xmledit.view.DocumentView;

public class AutoSpellCheckerControl extends RecordableCommand
    implements RecordMacro.Abort, Constants
{
    /**
     * One event instance serves every notification; doExecuteCommand re-initializes it with the
     * new state before each send.
     */
    private AutoSpellCheckerEvent event = new AutoSpellCheckerEvent();

    public AutoSpellCheckerControl()
    {
    }

    // ---------------------------------------------------------------------
    // Executing a command.
    // ---------------------------------------------------------------------

    public boolean prepareCommand(Gadget gadget, String command,
                                  int x, int y)
    {
        // Assumes the gadget is a DocumentView; any other gadget makes this cast throw
        // ClassCastException.
        DocumentView docView = (DocumentView) gadget;
        Document document = docView.getDocument();

        if (document == null) {
            return false;
        }

        if ("popupMenu".equals(command)) {
            // Return true if a popup menu should be posted.
            AutoSpellChecker autoSpell = getAutoSpellChecker(document);
            return (autoSpell != null) && autoSpell.canPopupMenu(docView, x, y);
        } else if ("on".equals(command)) {
            // "on" is rejected up front when a checker already exists, and "off" is rejected when
            // none exists.
            return (getAutoSpellChecker(document) == null);
        } else if ("off".equals(command)) {
            return (getAutoSpellChecker(document) != null);
        } else if ("toggle".equals(command)) {
            /*
              false=>true or true=>false--it doesn't matter.
              Toggling always takes places (unless NOP occurs).
             */
            return true;
        } else if ("isOn".equals(command)) {
            // "isOn" matches none of the branches in doExecuteCommand, so it changes nothing and
            // just returns the current state as a Boolean.
            return true;
        }

        // Unknown command strings are never accepted.
        return false;
    }

    private static final AutoSpellChecker getAutoSpellChecker(Document document)
    {
        AutoSpellChecker checker = null;

        Object value =
            document.getProperty(AUTO_SPELL_CHECKER_PROPERTY);
        // The instanceof test already excludes null; a property value of any other type is treated
        // as no checker.
        if ((value != null) && (value instanceof AutoSpellChecker)) {
            checker = (AutoSpellChecker) value;
        }

        return checker;
    }

    protected Object doExecuteCommand(DocumentView docView, String command,
                                      int x, int y)
    {
        Document document = docView.getDocument();

        if ("popupMenu".equals(command)) {
            // Relies on prepareCommand having confirmed that a checker exists and can post a menu
            // at (x, y).
            getAutoSpellChecker(document).popupMenu(docView, x, y);
            // NO recording.
            return null;
        }

        // Code common to toggle, on and off.

        boolean active = isActive(document);
        boolean changed = false;

        if ("toggle".equals(command)) {
            // Example: with checking off, toggle makes active true, creates a checker and notifies
            // listeners with active=true.
            active = !active;
            setActive(document, active);
            changed = true;
        } else if ("on".equals(command)) {
            if (!active) {
                active = true;
                setActive(document, active);
                changed = true;
            }
        } else if ("off".equals(command)) {
            if (active) {
                active = false;
                setActive(document, active);
                changed = true;
            }
        }

        // Listeners hear nothing when "on" or "off" finds the state already as requested.
        if (changed) {
            event.initialize(this, active);
            document.notifyDocumentListeners(event);
        }

        // Returning a Boolean enables recording.
        return active ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns true only when the checker property was actually added or removed. It returns false
     * in the restricted edition, or when the document is already in the requested state.
     */
    public static final boolean setActive(Document document, boolean active)
    {
        // In the restricted edition no checker is ever created or removed.
        if (Build.IS_RESTRICTED_EDITION) {
            return false;
        }

        AutoSpellChecker autoSpell = getAutoSpellChecker(document);

        if (active) {
            if (autoSpell != null) {
                // Already started.
                return false;
            } else {
                autoSpell = new AutoSpellChecker();
                // The checker is bound to the document before it is stored, so any code that finds
                // the property sees a bound checker.
                autoSpell.setDocument(document);
                document.putProperty(AUTO_SPELL_CHECKER_PROPERTY, autoSpell);
                return true;
            }
        } else {
            if (autoSpell == null) {
                // Automatic spell check wasn't started.
                return false;
            } else {
                // Unbinds the checker from the document before dropping the property.
                autoSpell.setDocument(null);
                document.removeProperty(AUTO_SPELL_CHECKER_PROPERTY);
                return true;
            }
        }
    }

    /**
     * The state comes only from whether the property holds an AutoSpellChecker.
     */
    public static final boolean isActive(Document document)
    {
        return (getAutoSpellChecker(document) != null);
    }
}
