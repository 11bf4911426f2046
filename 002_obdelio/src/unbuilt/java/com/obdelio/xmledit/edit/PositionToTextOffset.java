package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * A handler which finds, for a specific position in a
 * {@link Document}, the corresponding {@link TextOffset}.
 */
public final class PositionToTextOffset extends Traversal.HandlerBase {

    /**
     * Position of char starting at the <em>top</em> of a document.
     * @return an appropriate TextOffset or <code>null</code> when mappedPos is after
     * the end of the document.
     */ 
    public TextOffset getFromBegin(Document document, int mappedPos) {
        return get(document, mappedPos, false);
    }

    /**
     * Position of a char starting at the <em>end</em> of a document.
     * @return an appropriate TextOffset or <code>null</code> when mappedPos is before
     * the beginning of document.
     */
    public TextOffset getFromEnd(Document document, int mappedPos) {
        return get(document, mappedPos, true);
    }

    public TextOffset get(Document document, int mappedPos, boolean fromEnd) {
	if (document == null) {
	    return null;
	}

        // State is kept in fields, so the shared INSTANCE is not reentrant.
        mPosition = mappedPos;
        mFromEnd = fromEnd;
        mCurrentPos = 0;
	if (fromEnd) {
	    return (TextOffset)
		Traversal.traverseBackwards(document.getRootElement(), this);

	} else {
	    return (TextOffset)
		Traversal.traverse(document.getRootElement(), this);
	}
    }

    public Object processText(Text text) {
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi);
    }

    public Object processComment(Comment comment) {
        return processTextNode(comment);
    }

    private Object processTextNode(TextNode textNode) {
        // Each text node counts for its length plus one position.
        int s = textNode.getTextLength() + 1;
        if (mPosition >= mCurrentPos && mPosition < mCurrentPos+s) {
            TextOffset to = new TextOffset();
            to.text = textNode;
            // Counting from the end mirrors the offset. With s=4 and a relative position of 0, the
            // offset is 3, i.e. after the last character.
            to.offset = mFromEnd ? (s -1-(mPosition-mCurrentPos)) : (mPosition - mCurrentPos);
	    return to;

        } else {
            // A non-null return is expected to stop the traversal, and null continues it; reaching
            // the end gives null.
            mCurrentPos += s;
            return null;
        }
    }

    private int mPosition;
    private boolean mFromEnd;
    private int mCurrentPos;
    /**
     * A shared instance with mutable state, meant to be used by one thread at a time.
     */
    public static final PositionToTextOffset INSTANCE = new PositionToTextOffset();
}
