/*
 * Removes one character next to the dot, or the text between the mark and the dot when they
 * differ. prepare only checks that a dot exists. At a node boundary, where there is no character
 * on the chosen side, doExecute runs "moveDotTo" instead of deleting anything. The "backwards"
 * param chooses the character before the dot; any other value chooses the one after it.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class DeleteChar extends RecordableCommand {
	/**
	 * Single-slot array reused for repaintHighlights; prepare resets it to null.
	 */
	private Mark marks[] = new Mark[1];

	/**
	 * Creates a new DeleteChar command.
	 */
	public DeleteChar() {
	}

	public boolean prepare(DocumentView view,
			String param, int firstArg, int secondArg) {
		marks[0] = null;

		MarkManager mgr = view.getMarkManager();
		if (mgr == null)
			return false;

		// ------------------------------------------------------------

		return (mgr.getDot() != null);
	}

	protected Object doExecute(DocumentView view,
			String param, int firstArg, int secondArg) {
		MarkManager mgr = view.getMarkManager();

		TextLocation begin = mgr.getDot();
		TextLocation end = mgr.getMark();
		// The same caret test as in Delete: the mark counts only if it differs from the dot in
		// node or offset.
		boolean hasSelection = (end != null &&
			(end.getTextNode() != begin.getTextNode() ||
			 end.getOffset() != begin.getOffset()));

		// ------------------------------------------------------------

		if (hasSelection) {
			// dot and mark are at different position.
			// Some text is selected.

			// dot may < or = to mark

			TextEditor editor = view.getTextEditor();
			if (editor.canDelete(end, begin))
				editor.delete(end, begin);
			// TODO:
			// What if the text selection cannot be deleted ?
		} else {
			// No text selection
			mgr.remove("SELECTED");
			// With no text range, any node selection is cleared before the character is deleted.
			mgr.remove("SELECTED2");

			// ------------------------------------------------------------

			TextNode text = begin.getTextNode();
			int offset = begin.getOffset();

			// Backwards at offset 3 calls deleteText(2, 1), which removes the character just
			// before the dot; at offset 0 the dot moves to the previous character instead.
			if ("backwards".equals(param)) {
				if (offset == 0) {
					view.executeCommand("moveDotTo", "previousChar", firstArg, secondArg);
				} else {
					if (text.isEditable())
						text.deleteText(offset-1, 1);
				}
			} else {
				// Forwards with the dot at the text length, for example offset 5 in a 5-character
				// node, there is nothing after it, so the dot moves on.
				if (offset == text.getTextLength()) {
					view.executeCommand("moveDotTo", "nextChar", firstArg, secondArg);
				} else {
					if (text.isEditable()) {
						text.deleteText(offset, 1);

						// The dot is repainted as a highlight after a forward deletion.
						marks[0] = begin;
						view.repaintHighlights(marks);
					}
				}
			}
		}

		return null;
	}
}
