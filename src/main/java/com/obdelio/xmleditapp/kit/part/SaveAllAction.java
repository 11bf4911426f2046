/*
 * Saves every opened document that needs it, either as a menu action or as a Command run from a
 * gadget. The menu path calls doExec directly; executeCommand hands over to RecordCommandSupport,
 * whose ExecutableStep callback execute runs init and doExec under a wait cursor and turns the
 * result into null or Command.EXECUTION_FAILED. Every save state notification refreshes the
 * enabled state from isSaveAllNeeded.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPart2;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public final class SaveAllAction extends AllDocumentsAction
    implements AppPart2, Command, RecordCommandSupport.ExecutableStep
{
    public SaveAllAction() {
        super();
    }

    // Override AllDocumentsAction
    //--------------------------------------------------------------

    protected boolean init() {
        return true;
    }

    protected void exec() {
        doExec();
    }

    protected boolean doExec() {
        // Returns false, which means failure, when savingAll refuses or when saveAll does not
        // complete.
        if (! savingAll()) {
            return false;
        }

        // Recorded before saveAll runs, because the active document's earlier save state decides
        // below whether the parts must be notified explicitly.
        boolean active = app.getActiveOpenedDocument().isSaveNeeded();
        if (! saveAll(true)) {
            return false;
        }

        if (! active) {
            // The active document did not need to be saved, so notify all
            // parts explicitly.

            AppPart[] parts = app.getParts();
            for (int i = 0; i < parts.length; ++i) {
                parts[i].saveStateChanged();
            }
        }

        return true;
    }

    // Override AppAction
    //--------------------------------------------------------------

    public void updateEnabled() {
        setEnabled(isSaveAllNeeded());
    }

    // Implements AppPart
    //--------------------------------------------------------------

    public void saveStateChanged() {
        updateEnabled();
    }

    // Implements AppPart2
    //--------------------------------------------------------------

    public void saveStateChanged(OpenedDocument doc) {
        updateEnabled();
    }

    public void namespacePrefixesChanged(OpenedDocument doc) {
        // Don't care...
    }

    public void validityStateChanged(OpenedDocument doc) {
        // Don't care...
    }

    public void undoStateChanged(OpenedDocument doc) {
        // Don't care...
    }

    public void editingContextChanged(OpenedDocument doc) {
        // Don't care...
    }

    // Implements Command
    //--------------------------------------------------------------

    public boolean prepareCommand(
        Gadget gadget, String parameter, int x, int y)
    {
        // The "[ifNeeded]" parameter lets the command succeed even when nothing needs saving;
        // execute then returns null as a no-op.
        return isEnabled() || "[ifNeeded]".equals(parameter);
    }

    public Object executeCommand(
        Gadget gadget, String parameter, int x, int y)
    {
        return RecordCommandSupport.execute(this, gadget, parameter, x, y);
    }

    // Implements RecordCommandSupport.ExecutableStep
    //--------------------------------------------------------------

    public Object execute(DocumentView docView, String parameter, int x, int y) {
        // When nothing needs saving, execution is a no-op that still counts as success.
        if (! isEnabled()) {
            return null;
        }

        if (! init()) {
            return Command.EXECUTION_FAILED;
        }

        boolean ok;

        app.waitCursor(true);
        // The finally block turns the wait cursor off even if saving throws.
        try {
            ok = doExec();
        } finally {
            app.waitCursor(false);
        }

        // null reports success to the command caller; a false from doExec becomes
        // EXECUTION_FAILED.
        return ok ? null : Command.EXECUTION_FAILED;
    }
}
