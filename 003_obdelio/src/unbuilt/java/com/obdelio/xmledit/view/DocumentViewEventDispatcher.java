/*
 * Routes AWT events for a document view through the inherited EventDispatcher and adds two steps.
 * A mouse press makes the root gadget the focus gadget before normal dispatch, and gaining focus
 * makes the panel the global focus cycle root. While the mouse moves over text, the cursor shape
 * depends on where the pointer falls in the text node.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.CursorResource;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

public class DocumentViewEventDispatcher extends EventDispatcher
{
    private static final Cursor textCursor =
	Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    private static final Cursor textEndCursor =
	CursorResource.create(DocumentViewEventDispatcher.class,
			      "textEndCursor.png", 8, 7, 1);

    public DocumentViewEventDispatcher(RootGadget root)
    {
	super(root);
    }

    public void dispatchEvent(AWTEvent event)
    {
	switch (event.getID()) {
	case MouseEvent.MOUSE_PRESSED:
	    // Falls through on purpose, so the press is still dispatched after focus moves to root.
	    setFocusGadget(root);
	    // Fall through
	default:
	    super.dispatchEvent(event);
	    break;
	case FocusEvent.FOCUS_GAINED:
	    KeyboardFocusManager focusManager =
		KeyboardFocusManager.getCurrentKeyboardFocusManager();
	    focusManager.setGlobalCurrentFocusCycleRoot(panel);

	    super.dispatchEvent(event);
	    break;
	}
    }

    protected void movedOverGadget(Gadget gadget, int x, int y)
    {
	if (gadget instanceof TextNodeViewText) {
	    Cursor cursor = null;

	    TextNodeViewText textGadget = (TextNodeViewText) gadget;
	    // An offset equal to the text length, such as 5 for five characters, counts as past the
	    // end.
	    int offset = textGadget.gadgetToModel(x, y);

	    // Past the end of the text node: show the text end cursor.
	    if (offset >= textGadget.getTextNodeView().getTextNode().getTextLength())
		cursor = textEndCursor;
	    else
		cursor = textCursor;

	    // Comparing with the cached currentCursor skips setCursor on moves that keep the same
	    // cursor.
	    if (currentCursor != cursor) {
		currentCursor = cursor;
		panel.setCursor(cursor);
	    }
	}
	else
	    super.movedOverGadget(gadget, x, y);
    }
}
