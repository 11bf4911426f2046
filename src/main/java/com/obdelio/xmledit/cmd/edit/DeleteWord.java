/*
 * Deletes a non-empty mark–dot range, or otherwise the word next to the dot together with the
 * neighbouring spaces. prepare stores in deleteSelection whether a range exists, and doExecute
 * reads that stored value. For a word, a temporary MARK is placed at the old dot, the dot is moved
 * over spaces and a word, and the text between them is deleted. isAtSpace treats the end of a text
 * node as a space, and isAfterSpace moves the location back temporarily and then restores it.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Deletes the text range between the mark and the dot, if any; otherwise
 * deletes the word after the dot, or the word before the dot when the
 * parameter is <code>backwards</code>.
 */

public class DeleteWord extends RecordableCommand
{
    /**
     * Set by prepare and read by doExecute, so each execute must follow its own prepare.
     */
    private boolean deleteSelection;

    public DeleteWord()
    {
    }

    public boolean prepare(final DocumentView view,
			   final String param, int x, int y)
    {
        this.deleteSelection = false;

        final MarkManager marks = view.getMarkManager();
        if (marks == null) {
            return false;
        }

	final TextLocation dot = marks.getDot();
        if (dot == null) {
            return false;
        }

        final TextLocation mark = marks.getMark();
        this.deleteSelection = (mark != null && 
	    (mark.getTextNode() != dot.getTextNode() ||
	     mark.getOffset() != dot.getOffset()));

        if (this.deleteSelection) {
            return view.getTextEditor().canDelete(mark, dot);
        } else {
            // Word deletion needs only an editable text node here; the final span is checked with
            // canDelete in doExecute.
            return dot.getTextNode().isEditable();
        }
    }

    protected Object doExecute(final DocumentView view,
			       final String param, int x, int y)
    {
        final MarkManager marks = view.getMarkManager();
        final TextLocation dot = marks.getDot();
        final TextLocation mark = marks.getMark();

        final TextEditor edit = view.getTextEditor();
        if (this.deleteSelection) {
            // Range deletion leaves MARK and the selection marks in place, unlike the word path
            // below.
            edit.delete(mark, dot);
            return null;
        }

        marks.beginMark();
	marks.remove("SELECTED");
	marks.remove("SELECTED2");
        // MARK fixes the start at the original dot; only the dot moves, so the deleted span runs
        // from here to the dot's new position.
        final TextLocation mark2 = marks.set("MARK", 
					     dot.getTextNode(), dot.getOffset());

        final boolean backwards = "backwards".equals(param);

        if (backwards) {
            // Example in "foo  bar" with the dot at offset 5: the character at 4 is a space, so
            // the loop steps back to offset 3, stops because offset 2 is 'o', and then seeks the
            // word's begin.
            if (isAfterSpace(dot)) {
                // Skip the spaces, then the word.
                while (dot.moveToPreviousChar() && isAfterSpace(dot)) {
                }
                moveToWordBegin(dot);

            } else if (!isAtSpace(dot)) {
                // Dot inside or just after a word: only the part of the word before the dot is
                // taken.
                moveToWordBegin(dot);

            } else {
                // Delete the word and the spaces preceding it.
                if (moveToWordBegin(dot)) {
                    // Preceding spaces are taken only if a word begin was reached.
                    while (isAfterSpace(dot) && dot.moveToPreviousChar()) {
                    }
                }
            }

        } else {
            // At a node end isAtSpace is true, so the loop first tries to step into the next
            // character.
            if (isAtSpace(dot)) {
                // Skip the spaces, then the word.
                while (dot.moveToNextChar() && isAtSpace(dot)) {
                }
                dot.moveToWordEnd();

            } else if (isAfterSpace(dot)) {
                // Delete the word and the spaces following it.
                if (dot.moveToWordEnd()) {
                    while (isAtSpace(dot) && dot.moveToNextChar()) {
                    }
                }

            } else {
                dot.moveToWordEnd();
            }
        }

        // Nothing is deleted if the dot did not move or canDelete refuses; MARK is removed in both
        // cases.
        if ((mark2.getTextNode() != dot.getTextNode() ||
             mark2.getOffset() != dot.getOffset()) &&
	    edit.canDelete(mark2, dot)) {

            edit.delete(mark2, dot);
        }

        marks.remove("MARK");
        marks.endMark();

	return null;
    }

    /**
     * Returns false at a start where there is no previous character; otherwise the location is put
     * back, so the caller's dot is not moved.
     */
    private static final boolean isAfterSpace(TextLocation location)
    {
        boolean afterSpace = false;

        TextNode node = location.getTextNode();
        int offset = location.getOffset();
        if (location.moveToPreviousChar()) {
            afterSpace = isAtSpace(location);
            // Restore the original location.
            location.moveTo(node, offset);
        }

        return afterSpace;
    }

    private static final boolean isAtSpace(TextLocation location)
    {
        TextNode node = location.getTextNode();
        int offset = location.getOffset();
        // The end of a text node counts as a space.
        if (offset == node.getTextLength()) {
            return true;
        }
        // Only the plain space character counts; tabs and newlines do not.
        return (node.getTextChar(offset) == ' ');
    }

    /**
     * Returns true when the location moved to some word begin.
     */
    private static final boolean moveToWordBegin(TextLocation location)
    {
        if (location.moveToWordBegin()) {
            return true;
        }

        // Already at a word begin: retry from the previous character.
        int offset = location.getOffset();
        // At offset 0 nothing earlier in this text node is tried, so false is returned.
        if (offset != 0 &&
            location.moveTo(location.getTextNode(), offset - 1)) {
            location.moveToWordBegin();
            return true;
        }

        return false;
    }
}
