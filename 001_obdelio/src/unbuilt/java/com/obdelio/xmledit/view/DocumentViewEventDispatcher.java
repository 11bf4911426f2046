/*
 * Event dispatcher for a document panel that adds focus handling on mouse press and focus gain. It
 * also sets a mouse cursor over text gadgets that depends on where the pointer falls in the text.
 * Everything else goes to EventDispatcher.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

/// @cond UNDOC
public class DocumentViewEventDispatcher extends EventDispatcher {
    public DocumentViewEventDispatcher(RootGadget root) {
        super(root);

        // Both cursors are static; the first dispatcher constructed creates them, and all later
        // instances share them.
        if (textCursor == null) {
            textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            textEndCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
    }

    public void dispatchEvent(AWTEvent e) {
        switch (e.getID()) {
        // A press first gives focus to the root gadget, then falls through to normal dispatch.
        case MouseEvent.MOUSE_PRESSED:
            setFocusGadget(root);
            // Fall thru

        default:
            super.dispatchEvent(e);
            break;

        case FocusEvent.FOCUS_GAINED:
            // Make the panel the current focus cycle root.
            KeyboardFocusManager kfm = 
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
            // Making the host panel the global focus cycle root matches what
            // DocumentPane.findTraversalRoot does before traversal.
            kfm.setGlobalCurrentFocusCycleRoot(panel);

            super.dispatchEvent(e);
            break;
        }
    }

    protected void movedOverGadget(Gadget gadget, int x, int y) {
        if (gadget instanceof TextNodeViewText) {
            TextNodeViewText viewText = (TextNodeViewText) gadget;
            Cursor cursor;

            int ofs = viewText.gadgetToModel(x, y);

            // An offset at or past the text length, such as 5 in a five-character node, shows the
            // crosshair end cursor; smaller offsets show the text cursor.
            if (ofs >= viewText.getTextNodeView().getTextNode().getTextLength()) {
                cursor = textEndCursor;
            } else {
                cursor = textCursor;
            }

            // setCursor is called only when the cursor actually changes.
            if (currentCursor != cursor) {
                currentCursor = cursor;
                panel.setCursor(currentCursor);
            }
        } else {
            super.movedOverGadget(gadget, x, y);
        }
    }

    private static Cursor textCursor;
    private static Cursor textEndCursor;
}
/// @endcond
