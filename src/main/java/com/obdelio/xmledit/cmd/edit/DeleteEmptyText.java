package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffsetToPosition;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Deletes the empty text node containing the dot (or its parent element when
 * this text node is its only child), then puts the dot back in the adjacent
 * text node.
 */
final class DeleteEmptyText extends RecordableCommand {
	/**
	 * Deletion is delegated to a reused Delete command with an implicit param.
	 */
	private Delete deleteCmd = new Delete();
	private String deleteParam;

	public DeleteEmptyText() {
	}

	public boolean prepare(DocumentView view,
			String param, int x, int y) {
		deleteParam = null;

		MarkManager mgr = view.getMarkManager();
		// Only applies with a bare dot: no text selection and no node selection.
		if (mgr == null || mgr.getMark() != null || mgr.getSelected() != null)
			return false;

		TextLocation dot = mgr.getDot();
		if (dot == null)
			return false;

		TextNode text = dot.getTextNode();
		// Only empty nodes of type TEXT qualify; other TextNode types are left alone.
		if (text.getTextLength() != 0 || text.getType() != Node.Type.TEXT)
			return false;

		if (text.getPreviousSibling() == null &&
		    text.getNextSibling() == null) {
			// Only child: delete its parent element.
			if (text.getParentElement() != null)
				deleteParam = "[implicitElement]";
		} else {
			deleteParam = "[implicitNode]";
		}
		// An only child without a parent element cannot be deleted.
		if (deleteParam == null)
			return false;

		return deleteCmd.prepare(view, deleteParam, x, y);
	}

	protected Object doExecute(DocumentView view,
			String param, int x, int y) {
		MarkManager mgr = view.getMarkManager();
		TextNode text = mgr.getDot().getTextNode();

		// Remember where the dot goes once the empty text is deleted.
		long position = -1L;
		// Target positions are computed before deleting, while the neighbouring text is still
		// reachable from the empty node.
		boolean backwards = "backwards".equals(param);
		if (backwards) {
			TextNode previous = (TextNode) Traversal.traverseBefore(
				text, Traversal.textNodeFinder);
			if (previous != null)
				position = TextOffsetToPosition.INSTANCE.get(
					previous, previous.getTextLength(), false);
		} else {
			TextNode next = (TextNode) Traversal.traverseAfter(
				text, Traversal.textNodeFinder);
			if (next != null)
				position = TextOffsetToPosition.INSTANCE.get(next, 0, true);
		}

		Object result = deleteCmd.execute(view, deleteParam,
						  x, y);
		// With no neighbouring text node position stays -1 and the dot is left where Delete put
		// it.
		if (result != EXECUTION_FAILED && position >= 0L) {
			TextLocation dot = mgr.getDot();
			if (dot != null) {
				if (backwards)
					dot.setPositionFromBegin(position);
				else
					dot.setPositionFromEnd(position);
			}
		}

		return result;
	}
}
