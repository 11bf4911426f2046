/*
 * Deletes either the mark-to-dot range or one character beside the dot. prepareCommand only
 * requires a dot. executeCommand deletes a non-empty range when the TextEditor allows it.
 * Otherwise it deletes one character before the dot (parameter "backwards") or after it (any other
 * parameter, including null). At the start or end of a text node nothing is deleted, and the dot
 * is moved through the moveDotTo command.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The command DeleteChar.
 */
public class DeleteChar implements Command
{
    public DeleteChar() {
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return false;
        }

        return true;
    }

    public Object executeCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;

        MarkManager mm = view.getMarkManager();

        TextLocation dot = mm.getDot();
        TextLocation mark = mm.getMark();

        // A range exists only when a mark is present and differs from the dot in node or offset.
        if (mark != null && 
            (mark.getTextNode() != dot.getTextNode() ||
             mark.getOffset() != dot.getOffset())) {

            // A character range selected by the user.
            TextEditor te = view.getTextEditor();
            if (te.canEdit(mark, dot)) {
                te.delete(mark, dot);
            }
        } else {
            // Node selection marks are dropped before the single-character edit.
            mm.remove("SELECTED");
            mm.remove("SELECTED2");

            TextNode t = dot.getTextNode();
            int offset = dot.getOffset();

            if ("backwards".equals(param)) {
                // At offset 0 there is no character before the dot in this node, so the caret
                // steps to the previous character instead.
                if (offset == 0) {
                    view.executeCommand("moveDotTo", "previousChar", x, y);
                } else {
                    if (t.isEditable()) {
                        // E.g. text "abc" with the dot at 2 removes the character at offset 1,
                        // "b".
                        t.deleteText(offset - 1, 1);
                    }
                }
            } else {
                // At the end of the text, e.g. offset 3 in "abc", the caret steps to the next
                // character instead of deleting.
                if (offset == t.getTextLength()) {
                    view.executeCommand("moveDotTo", "nextChar", x, y);
                } else {
                    if (t.isEditable()) {
                        // E.g. text "abc" with the dot at 2 removes "c"; the dot keeps its offset.
                        t.deleteText(offset, 1);

                        // Keep marking same position.
                        mark1[0] = dot;
                        view.repaintHighlights(mark1);
                    }
                }
            }
        }

        return null;
    }

    /**
     * One-element array reused by every forward deletion to pass the dot to repaintHighlights.
     */
    public Mark[] mark1 = new Mark[1];
}
