/*
 * Clears the three selection markers of a document view, and is offered only while the view holds
 * a document.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/** Cancel the current selection i.e., remove the markers named
  * <strong>MARK</strong>, <strong>SELECTED</strong> and
  * <strong>SELECTED2</strong>.
  */
public class CancelSelection implements Command
{
    public CancelSelection()
    {
    }

    public boolean prepareCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        return (view.getDocument() != null);
    }

    public Object executeCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        MarkManager markMgr = view.getMarkManager();
	// The three removals are made in one marking batch rather than as three separate changes.
	markMgr.beginBatchMarking();
	{
	    markMgr.remove("MARK");
	    markMgr.remove("SELECTED");
	    markMgr.remove("SELECTED2");
	}
	markMgr.endBatchMarking();
        return null;
    }
}
