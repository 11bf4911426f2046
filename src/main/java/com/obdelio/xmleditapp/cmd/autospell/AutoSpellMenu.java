/*
 * A recordable command that opens the automatic spell checker's popup menu by passing the
 * "popupMenu" verb to its own AutoSpellCheckerControl. It applies only when nothing is selected
 * and that control's prepare accepts the position.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Pops up the automatic spell checker menu when nothing is selected.
 */
public final class AutoSpellMenu extends RecordableCommand 
implements RecordMacro.Abort
{
    private AutoSpellCheckerControl autoSpellCheckerControl = 
	new AutoSpellCheckerControl();

    public boolean prepare(DocumentView docView, String parameter, int x, int y)
    {
	MarkManager markManager = docView.getMarkManager();
	if(markManager == null) {
	    return false;
	}

	boolean selectionOk = false;

	if(markManager.getSelected() != null) {
	    selectionOk = true;
	} else {
	    // A selection means a selected item, or both a dot and a mark; a dot alone, without a
	    // mark, does not count.
	    selectionOk = (markManager.getDot() != null && 
			   markManager.getMark() != null);
	}

	// The control's prepare runs only when there is no selection, thanks to short-circuit
	// evaluation.
	return (!selectionOk && 
		autoSpellCheckerControl.prepare(docView, "popupMenu", x, y));
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
	autoSpellCheckerControl.execute(docView, "popupMenu", x, y);
	return null;
    }
}
