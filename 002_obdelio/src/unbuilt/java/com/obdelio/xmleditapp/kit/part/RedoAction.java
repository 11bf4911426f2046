/*
 * Redo edit action whose enabled state is recomputed through updateEnabled whenever the undo state
 * changes.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.EditAction;

@SuppressWarnings("serial")
public class RedoAction extends EditAction
{
    public RedoAction()
    {
	super("redo", null, false);
    }

     // UndoStateListener
     // .................................................................
    
    public void undoStateChanged()
    {
	updateEnabled();
    }
}
