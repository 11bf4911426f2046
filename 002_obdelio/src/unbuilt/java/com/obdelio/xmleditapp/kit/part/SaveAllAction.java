/*
 * Saves every opened document that needs it, through savingAll and saveAll, and also runs as a
 * recordable Command. Enablement follows isSaveAllNeeded and is recomputed on each save state
 * change.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPart2;
import com.obdelio.xmleditapp.kit.OpenedDocument;

@SuppressWarnings("serial")
public class SaveAllAction extends AllDocumentsAction
    implements AppPart2, Command, RecordCommandSupport.ExecutableStep
{
    public SaveAllAction()
    {
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	doExec();
    }

    protected boolean doExec()
    {
	// savingAll returning false cancels everything before any saving starts.
	if(! savingAll())  {
	    return false;
	}

	 // If the active document did not need saving, the parts are
	 // told explicitly about the save state change after saving.

	boolean willNotifyActiveDoc =
	    app.getActiveOpenedDocument().isSaveNeeded();

	// A failed saveAll returns before any part is notified.
	if(! saveAll(true))  {
	    return false;
	}

	if(! willNotifyActiveDoc)  {
	    AppPart[] parts = app.getParts();
	    for(int i = 0; i < parts.length; ++i)  {
		parts[i].saveStateChanged();
	    }
	}

	return true;
    }

    public void updateEnabled()
    {
	setEnabled(isSaveAllNeeded());
    }

     // SaveStateListener
     // .................................................................
    
    public void saveStateChanged()
    {
	updateEnabled();
    }

     // AppPart2
     // .................................................................
    
    public void saveStateChanged(OpenedDocument oDoc)
    {
	updateEnabled();
    }

    /**
     * These AppPart2 events are ignored by this action.
     */
    public void namespacePrefixesChanged(OpenedDocument editor)
    {
    }

    public void validityStateChanged(OpenedDocument editor)
    {
    }

    public void undoStateChanged(OpenedDocument editor)
    {
    }

    public void editingContextChanged(OpenedDocument editor)
    {
    }

     // Command
     // .................................................................

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
	// "[ifNeeded]" is accepted even when disabled, so execute turns it into a no-op.
	if(isEnabled())  {
	    return true;
	} else if("[ifNeeded]".equals(parameter))  {
	    return true;
	}

	return false;
    }

    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        return RecordCommandSupport.execute(this, gadget, parameter, x, y);
    }

    public Object execute(DocumentView view, String parameter, int x, int y) 
    {
	// Disabled means nothing to save: return null without saving.
	if(! isEnabled())  {
	    return null;
	} else if(! init())  {
	    return Command.EXECUTION_FAILED;
	}

	boolean ok;

	// The cursor is restored in finally; false from doExec maps to EXECUTION_FAILED, true to null.
	app.waitCursor(true);

	try  {
	    ok = doExec();
	} finally  {
	    app.waitCursor(false);
	}

	return ok ? null : Command.EXECUTION_FAILED;
    }
}
