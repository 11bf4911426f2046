/*
 * Turns mouse events into a text selection: "begin" on press places the caret, "extend" while
 * dragging moves it and anchors a mark, and "end" on release publishes the result. Any other
 * command line extends the selection once from the current caret. State kept between calls decides
 * whether a drag is active and whether the system selection must be updated. When there is no
 * caret or no text under the pointer, node selection through selectNodeAt is used instead.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
   Mouse-command used to extend selection.
*/
public class SelectAt implements Command
{
    /**
     * True between a "begin" that hit text and the matching "end".
     */
    private boolean extendingSelection;
    /**
     * Set by selectTo when the selection may have changed, so the system selection is updated only
     * once, at the end.
     */
    private boolean updateSystemSelection;
    /**
     * Reused buffer that pickText fills with the text node and offset under the pointer.
     */
    private TextOffset textOffset;

    public SelectAt()
    {
	textOffset = new TextOffset();
    }

    public boolean prepareCommand(Gadget gadget, String commandLine, 
	int eventX, int eventY)
    {
	DocumentView editor = (DocumentView) gadget;
 	return editor.getDocument() != null;
    }

    public Object executeCommand(Gadget gadget, String commandLine, 
	int eventX, int eventY)
    {
	DocumentView editor = (DocumentView) gadget;
	MarkManager markManager = editor.getMarkManager();
	TextLocation dot = markManager.getDot();

	if (dot == null)
	{
	    if ("begin".equals(commandLine))
	    {
		// No caret: select a node instead.
		editor.executeCommand("selectNodeAt", null, eventX, eventY);
	    }

	    return null;
	}

	if ("begin".equals(commandLine))
	{
	    extendingSelection = false;
	    updateSystemSelection = false;

	    // pickText returns false when no text lies under the pointer.
	    if (!editor.pickText(eventX, eventY, textOffset))
	    {
		// Remains a node selection.
		return null;
	    }

	    markManager.beginBatchMarking();

	    // Drops any previous text or node selection before the caret moves, so the drag starts
	    // from a collapsed caret.
	    markManager.remove("MARK");
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");

	    dot.moveTo(textOffset.text, textOffset.offset);

	    markManager.endBatchMarking();

	    extendingSelection = true;
	}
	else if ("extend".equals(commandLine))
	{
	    if (extendingSelection)
	    {
		selectTo(editor, markManager, dot, eventX, eventY);
	    }
	}
	else if ("end".equals(commandLine))
	{
	    // A drag that never hit text selects the node under the pointer instead.
	    if (!extendingSelection)
	    {
		// Remains a node selection.
		editor.executeCommand("selectNodeAt", null, eventX, eventY);
		return null;
	    }	    

	    extendingSelection = false;

	    if (updateSystemSelection)
	    {
		updateSystemSelection = false;

		CommandUtil.updateSystemSelection(editor, markManager.getMark(), 
		    dot);
		markManager.notifyContextChangeListeners();
	    }
	}
	else
	{
	    // Single-step extension: the system selection is updated at once instead of waiting for
	    // "end".
	    extendingSelection = false;
	    updateSystemSelection = false;

	    selectTo(editor, markManager, dot, eventX, eventY);

	    if (updateSystemSelection)
	    {
		updateSystemSelection = false;

		CommandUtil.updateSystemSelection(editor, markManager.getMark(), 
		    dot);
		markManager.notifyContextChangeListeners();
	    }
	}

	return null;
    }

    /**
     * Anchors a MARK at the current caret when none exists, then moves the caret to the pointer.
     * For example, with the caret at offset 3 and no mark, a pick at offset 8 selects 3 to 8, and
     * a later pick back at offset 3 removes the mark.
     */
    private void selectTo(DocumentView editor, MarkManager markManager,
	TextLocation dot, int eventX, int eventY)
    {
	if (!editor.pickText(eventX, eventY, textOffset))
	{
	    return;
	}

	markManager.beginBatchMarking();

	TextLocation mark = markManager.getMark();

	if (mark == null)
	{
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");

	    mark = markManager.add("MARK", 
		dot.getTextNode(), dot.getOffset());
	}

	dot.moveTo(textOffset.text, textOffset.offset);

	if (mark.getTextNode() == dot.getTextNode() &&
	    mark.getOffset() == dot.getOffset())
	{
	    // An empty selection is represented by having no mark at all.
	    mark.remove();
	}

	markManager.endBatchMarking();	
	// Set even when the mark was removed, so the emptied selection is published as well.
	updateSystemSelection = true;
    }
}
