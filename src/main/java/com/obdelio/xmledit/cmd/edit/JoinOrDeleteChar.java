/*
 * Joins elements when the caret sits at a text boundary, falling back to the inherited character
 * deletion otherwise. prepareJoin succeeds only with the caret at offset 0 ("backwards") or at the
 * end of a Text node, with no mark or selection, and when the text editor finds an element to
 * join. When it fails, DeleteChar.prepare decides. doExecute chooses between join and delete by
 * whether joinElement is set.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class JoinOrDeleteChar extends DeleteChar
{
    private Element joinElement;
    /**
     * Caret position saved by prepareJoin, or -1 when none; it is measured from the end for
     * backwards joins and from the beginning otherwise.
     */
    private long dotPosition;

    public JoinOrDeleteChar()
    {
        joinElement = null;
        dotPosition = -1;
    }

    public boolean prepare(DocumentView docView, String param, int x, int y)
    {
        if (prepareJoin(docView, "backwards".equals(param))) {
            return true;
        }
        return super.prepare(docView, param, -1, -1);
    }

    private boolean prepareJoin(DocumentView docView, boolean backwards)
    {
        // Cleared first so that any failed check leaves it null, which makes doExecute fall back
        // to deletion.
        joinElement = null;

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }
        
        TextNode textNode = dot.getTextNode();

        // Only Text nodes qualify; other TextNode kinds go to deletion.
        if (!(textNode instanceof Text)) {
            return false;
        }

        int caretOffset = dot.getOffset();
        // In a text of length 5, backwards needs offset 0 and forwards needs offset 5; any other
        // offset leads to an ordinary deletion.
        if (backwards) {
            if (caretOffset != 0) {
                return false;
            }
        } else {
            if (caretOffset != textNode.getTextLength()) {
                return false;
            }
        }

        if (markManager.getMark() != null || 
            markManager.getSelected() != null || 
            markManager.getSelected2() != null) {
            return false;
        }

        TextEditor textEditor = docView.getTextEditor();

        if (backwards) {
            joinElement = 
                textEditor.findJoinBefore((Text) textNode, caretOffset);
        } else {
            joinElement = 
                textEditor.findJoinAfter((Text) textNode, caretOffset);
        }

        if (joinElement != null) {
            if (backwards) {
                // Saved before the join changes the tree, so the caret can be placed again
                // afterwards.
                dotPosition = dot.getPositionFromEnd();
            } else {
                dotPosition = dot.getPositionFromBegin();
            }
            return true;
        } else {
            return false;
        }
    }

    protected Object doExecute(DocumentView docView, String param, int x, int y)
    {
        if (joinElement == null) {
            super.doExecute(docView, param, -1, -1);
            return null;
        }

        MarkManager markManager = docView.getMarkManager();
        markManager.beginMark();

        docView.getTextEditor().join(joinElement);

        docView.describeUndo(joinLabel);
        
        // The dot is set from the saved position instead of through moveDotInto.
        markManager.remove("SELECTED");
        // No need to moveDot.

        TextLocation dot = markManager.getDot();
        if (dot != null) {
            // The parameter must match the one prepare saw, or the saved position is applied from
            // the wrong end.
            if ("backwards".equals(param)) {
                dot.setPositionFromEnd(dotPosition);
            } else {
                dot.setPositionFromBegin(dotPosition);
            }
        }

        markManager.endMark();

        joinElement = null;
        dotPosition = -1;

        return null;
    }

    private static final String joinLabel = Msg.msg("J.join");
}
