/*
 * Joins a block element with a neighbour. Going backwards from the start of a block passes that
 * block to the editor's join. Going forwards from its end passes the following sibling element
 * instead. prepare picks the element and asks the text editor whether the join is allowed.
 * doExecute performs it between beginMark and endMark, labels the undo step, marks the resulting
 * node as selected and places the caret.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.PositionToTextOffset;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.view.DocumentView;

final class JoinBlock extends RecordableCommand
{
    public JoinBlock()
    {
    }

    @Override
    public boolean prepare(DocumentView view, String param,
	int x, int y)
    {
	joinElement = null;

	boolean backwards = "backwards".equals(param);

	// findBlock reports through position[0] where in the block the location lies; the one-element
	// array is reused across calls.
	Element block = BlockList.findBlock(view, position,
	    backwards ? 4 : 0);

	if (block != null && position[0] != null)
	{
	    if (position[0] == BlockList.Position.START && backwards)
		joinElement = block;
	    else if (position[0] == BlockList.Position.END && !backwards)
	    {
		Node nextSibling = block.getNextSibling();

		if (nextSibling != null && 
		    nextSibling.getType() == Node.Type.ELEMENT)
		{
		    joinElement = (Element) nextSibling;
		}
	    }

	    if (joinElement == null)
		return false;

	    return view.getTextEditor().canJoin(joinElement);
	}

	return false;
    }

    @Override
    protected Object doExecute(DocumentView view, String param,
	int x, int y)
    {
	MarkManager markManager = view.getMarkManager();

	// -1 means no caret position was recorded.
	long dotPos = -1L;

	TextLocation dot = markManager.getDot();
	if (dot != null)
	{
	    // The caret should land at the start of the first text node inside the joined element.
	    // That spot is saved as a plain position, so it can be turned back into a node and offset
	    // after the join has changed the tree.
	    TextNode text = (TextNode)
		Traversal.traverse(joinElement, Traversal.textNodeFinder);

	    if (text != null)
	    {
		dotPos = TextOffsetToPosition.INSTANCE.get(text, 0, false);
	    }
	}

	markManager.beginMark();

	Node selectedNode = view.getTextEditor().join(joinElement);

	view.describeUndo(Msg.msg("J.join"));

	markManager.set("SELECTED", selectedNode);

	if (dotPos >= 0L)
	{
	    TextOffset offs =  PositionToTextOffset.INSTANCE.get(
		view.getDocument(), dotPos, false);

	    // If the saved position no longer maps to text, the caret goes into the selected node
	    // instead.
	    if (offs == null)
		view.moveDotInto(selectedNode);
	    else
		dot.moveTo(offs.text, offs.offset);
	}
	else
	    view.moveDotInto(selectedNode);

	markManager.endMark();
	// Reset so the element is not held after the command finishes.
	joinElement = null;

	return null;
    }

    private Element joinElement;
    private BlockList.Position[] position = new BlockList.Position[1];
}
