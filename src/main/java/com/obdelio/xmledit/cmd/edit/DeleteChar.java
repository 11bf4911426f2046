package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Deletes the text range between the mark and the dot, if any.
 *
 * <p>Otherwise deletes the character after the dot, or the character
 * before the dot when the parameter is <code>backwards</code>. When the
 * dot is located at the end (begin for backwards) of a TextNode, the dot
 * is moved to the next (previous) character instead.</p>
 *
 * @see DeleteWord
 */

public class DeleteChar extends RecordableCommand
{
    /**
     * One-element array reused to repaint the highlight at the dot after a forward deletion;
     * prepare clears it.
     */
    public Mark[] mark1 = new Mark[1];

    public DeleteChar()
    {
    }

    public boolean prepare(DocumentView view, String param, int x, int y)
    {
        this.mark1[0] = null;

        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

        final TextLocation dot = marks.getDot();
        return (dot != null);
    }

    protected Object doExecute(DocumentView view, 
			       String param, int x, int y)
    {
        final MarkManager marks = view.getMarkManager();
        final TextLocation dot = marks.getDot();

	// Text range deletion?

        final TextLocation mark = marks.getMark();
        // A mark equal to the dot is an empty range and falls through to single-character
        // deletion.
        boolean deleteTextRange = 
	    (mark != null && 
	     (mark.getTextNode() != dot.getTextNode() ||
	      mark.getOffset() != dot.getOffset()));

        if (deleteTextRange) {
	    // Yes, do it.
            final TextEditor edit = view.getTextEditor();
            // A range that cannot be deleted is left as is, and the command still returns
            // normally.
            if (edit.canDelete(mark, dot)) {
                edit.delete(mark, dot);
            }

	    return null;
        }

	// No, delete one character only.

	marks.remove("SELECTED");
	marks.remove("SELECTED2");

        final TextNode node = dot.getTextNode();
        final int offset = dot.getOffset();

        final boolean backwards = "backwards".equals(param);

        if (backwards) {
            // At a node boundary the dot is moved instead of deleting; x and y are passed
            // on to moveDotTo.
            if (offset == 0) {
                // At the begin of a TextNode.
                view.executeCommand("moveDotTo", "previousChar", x, y);

            } else {
                // Non-editable text is left unchanged without failing.
                if (node.isEditable()) {
                    // With the dot at offset 3, this removes the character at index 2, just before
                    // the dot.
                    node.deleteText(offset - 1, 1);
                }
            }

        } else {
            if (offset == node.getTextLength()) {
                // At the end of a TextNode.
                view.executeCommand("moveDotTo", "nextChar", x, y);

            } else {
                if (node.isEditable()) {
                    node.deleteText(offset, 1);

                    this.mark1[0] = dot;
                    view.repaintHighlights(this.mark1);
                }
            }
        }

	return null;
    }
}
