/*
 * Offers the undo command whenever the view has an undo manager that can undo, and runs one undo
 * step when executed.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Implements command <b>undo</b>.

 * <div class="command-summary">
 *   <span class="command-id">undo</span> |
 *   <table class="command-table">
 *   </table>
 * </div>
 * 
 * @navigCommand
 */
public class Undo implements Command {
    /**
     * Constructor.
     */
    public Undo() {
    }

    //--------------------------------------------------------------------
    // Command
    //--------------------------------------------------------------------

    /**
     * From interface {@link Command}.
     */
    public boolean prepareCommand(Gadget gadget, String arg,
                                  int numericArg, int mouseLocation) {
        DocumentView view = (DocumentView) gadget;
	UndoManager undoManager = view.getUndoManager();
	// The command is available only if the view has an undo manager and that manager reports
	// something to undo.
	return (undoManager != null && undoManager.canUndo());
    }

    /**
     * From interface {@link Command}.
     *
     * @return null.
     */
    public Object executeCommand(Gadget gadget, String arg,
                                 int numericArg, int mouseLocation) {
        DocumentView elemView = (DocumentView) gadget;
	UndoManager undoManager = elemView.getUndoManager();
	// Assumes prepareCommand has just returned true, so the manager is non-null and can undo.
	undoManager.undo();
        return null;
    }
}
