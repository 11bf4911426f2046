/*
 * Action that saves all opened documents through its base class helpers and recomputes its enabled
 * state whenever any document's save state changes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPart2;
import com.obdelio.xmleditapp.kit.OpenedDocument;

/**
   Saves all the opened documents whose
   <a href='OpenedDocument.html#isSaveNeeded()'>isSaveNeeded()</a>
   method returns true.
 */
public final class SaveAllAction extends AllDocumentsAction
    implements AppPart2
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

    /**
     * Returns false when savingAll or saveAll returns false, true otherwise; exec ignores the
     * result, while SaveAllCmd uses it.
     */
    protected boolean doExec()
    {
	if (!savingAll())
            return false;

	// Read before saving: only if the active document did not need saving is every part told
	// explicitly, afterwards, that the save state changed.
	boolean routeSaveStateChanged = 
	    app.getActiveOpenedDocument().isSaveNeeded();

        if (!saveAll(true)) 
	    return false;

	if (!routeSaveStateChanged)
	{
	    AppPart[] parts = app.getParts();

	    for (AppPart part : parts)
		part.saveStateChanged();  
	}

	return true;
    }

    public void updateEnabled()
    {
        setEnabled(isSaveAllNeeded());
    }

    public void saveStateChanged()
    {
        updateEnabled();
    }

    // AppPart2

    public void saveStateChanged(OpenedDocument openedDocument)
    {
        updateEnabled();
    }
    
    public void namespacePrefixesChanged(OpenedDocument openedDocument)
    {
    }
    
    public void validityStateChanged(OpenedDocument openedDocument)
    {
    }
    
    public void undoStateChanged(OpenedDocument openedDocument)
    {
    }
    
    public void editingContextChanged(OpenedDocument openedDocument)
    {
    }
}
