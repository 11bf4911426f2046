/*
 * Extends a text selection by moving the dot while a mark stays as the fixed end. The buttons
 * string is looked up in MoveDotTo.parameters, and the resulting code picks one dot movement. If
 * there is no mark yet, one is first added at the dot's old position. All mark changes happen
 * inside one beginBatchMarking/endBatchMarking pair, and the system selection is refreshed from
 * mark and dot before the batch ends.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;

public class SelectTo extends MoveDotTo
{
	public Object executeCommand(Gadget gadget, String buttons, int x, int y)
	{
		DocumentView view = (DocumentView) gadget;
		MarkManager manager = view.getMarkManager();
		TextLocation dot = manager.getDot();

		// Start batch marking.

		manager.beginBatchMarking();

		// Set up mark.

		TextLocation mark = manager.getMark();

		// With no mark, any node selection is dropped and MARK is placed where the dot is now, so
		// the selection runs from this old position to wherever the dot lands.
		if (mark == null)
		{
			// There is no selection yet.

			manager.remove("SELECTED");
			manager.remove("SELECTED2");

			// Dot is going to move so we must remember it.

			mark = manager.add("MARK",
				dot.getTextNode(), dot.getOffset());
		}

		// Update dot.

		int magicX = -1;

		ParameterInfo info = (ParameterInfo) MoveDotTo.parameters.get(buttons);
		switch (info.code)
		{
		case 0:
			dot.moveToPreviousChar();
			break;

		case 1:
			dot.moveToNextChar();
			break;

		case 2:
			dot.moveToPreviousWord();
			break;

		case 3:
			dot.moveToNextWord();
			break;

		case 4:
			dot.moveToPreviousTextNode();
			break;

		case 5:
			dot.moveToNextTextNode();
			break;

		case 6:
			dot.moveToPreviousElement();
			break;

		case 7:
			dot.moveToNextElement();
			break;

		case 8:
			dot.moveToTextNodeBegin();
			break;

		case 9:
			dot.moveToTextNodeEnd();
			break;

		case 10:
			dot.moveToElementBegin();
			break;

		case 11:
			dot.moveToElementEnd();
			break;

		case 12:
			dot.moveToDocumentBegin();
			break;

		case 13:
			dot.moveToDocumentEnd();
			break;

		case 14:
			moveDotToLine(dot, 2, -1, view);
			break;

		case 15:
			moveDotToLine(dot, 3, -1, view);
			break;

		case 16:
		case 17:
			{
				// Vertical moves reuse the view's remembered column. A negative value means none
				// is stored, so the dot's current x on screen is used, or 0 when modelToView gives
				// no rectangle.
				magicX = view.getMagicX();
				if (magicX < 0)
				{
					// Dot has not been moved by a move-vertically command.

					Rectangle rect = view.modelToView(dot);
					magicX = (rect == null ? 0 : rect.x);
				}

				moveDotToLine(dot,
					(info.code == 16 ? 0 : 1),
					magicX, view);
			}
			break;

		case 18:
			dot.moveToWordBegin();
			break;

		case 19:
			dot.moveToWordEnd();
			break;
		}

		// Ensures that selection won't be empty.

		if (mark.getTextNode() == dot.getTextNode() &&
			mark.getOffset() == dot.getOffset())
		{
			// If the move leaves the dot on the mark, for example a move that did not change the
			// dot on the first step, the mark is removed instead of being kept as an empty
			// selection.
			mark.remove();
		}

		// Update selection.

		CommandUtil.updateSystemSelection(view, mark, dot);

		// End batch marking.

		manager.endBatchMarking();

		// Restore magicX.

		switch (info.code)
		{
		case 16:
		case 17:
			// The column is stored after the batch ends, so the next up or down selection step
			// reads it at the magicX lookup instead of recomputing it from the dot's new x.
			view.setMagicX(magicX);
			break;
		}

		return null;
	}
}
