package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * Converts an encoded character position (a long whose high 32 bits are a
 * character count and whose low 32 bits are a hop count) to a text offset
 * (TextOffset).
 */
public final class PositionToTextOffset extends Traversal.HandlerBase {
    /**
     * Shared instance of PositionToTextOffset.
     */
    public static final PositionToTextOffset INSTANCE =
        new PositionToTextOffset();

    /**
     * Per-search state: a shared INSTANCE is not reentrant and must not be used by two threads at
     * once.
     */
    private int searchedCharCount;
    private int searchedHopCount;
    private boolean fromEnd;
    private int charCount;
    private int hopCount;
    private TextOffset textOffset = new TextOffset();

    /**
     * Search from the begin of document.
     */
    public TextOffset getFromBegin(Document document, long charPos) {
        return get(document, charPos, false);
    }

    /**
     * Search from the end of document.
     */
    public TextOffset getFromEnd(Document document, long charPos) {
        return get(document, charPos, true);
    }

    /**
     * Converts the given character position to a text offset.
     *
     * @param charPos encoded character position.
     * @param fromEnd search from the end of document; search from the begin
     *        otherwise.
     *
     * @return same position as a text offset; Null if document is null,
     *         if charPos is invalid or if it is beyond the end of the
     *         document.
     */
    public TextOffset get(Document document, long charPos,
                          boolean fromEnd) {

        if (document == null) {
            return null;
        }

        searchedCharCount = (int) (charPos >>> 32);
        // The low 32 bits are cast to int, so hop counts at or above 2^31 become negative and are
        // rejected below, as are such character counts.
        searchedHopCount = (int) (charPos & 0xFFFFFFFF);
        if (searchedCharCount < 0 || searchedHopCount < 0) {
            return null;
        }

        this.fromEnd = fromEnd;
        charCount = 0;
        hopCount = 0;
        textOffset.text = null;
        textOffset.offset = -1;

        Element rootElement = document.getRootElement();
        if (fromEnd) {
            Traversal.traverseBackwards(rootElement, this);
        } else {
            Traversal.traverse(rootElement, this);
        }

        TextOffset result = null;
        if (textOffset.text != null) {
            // Copies the result because textOffset is reused by the next search.
            result = textOffset.copy();
            // Just to be safe.
            textOffset.text = null;
            textOffset.offset = -1;
        }

        return result;
    }

    /**
     * Compares two encoded character positions: first by character count,
     * then by hop count.
     *
     * @param charPos1 encoded character position.
     * @param charPos2 encoded character position.
     *
     * @return a negative, zero or positive value if charPos1 is respectively
     *         before, at or after charPos2.
     */
    public static int compare(long charPos1, long charPos2) {
        int n1 = (int) (charPos1 >>> 32);
        int h1 = (int) (charPos1 & 0xFFFFFFFF);

        int n2 = (int) (charPos2 >>> 32);
        int h2 = (int) (charPos2 & 0xFFFFFFFF);

        // Plain int subtraction; both halves are non-negative when valid, so the difference cannot
        // overflow.
        int result = n1 - n2;
        if (result == 0) {
            result = h1 - h2;
        }

        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // Traversal.Handler
    //////////////////////////////////////////////////////////////////////

    @Override
    public Object processText(Text text) {
        return processTextNode(text);
    }

    @Override
    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi);
    }

    @Override
    public Object processComment(Comment comment) {
        return processTextNode(comment);
    }

    private Object processTextNode(TextNode textNode) {
        int textLength = textNode.getTextLength();

        // A position at the exact boundary between two text nodes matches both; the hop count
        // tells which one: 0 for the first match, 1 for the next, and so on.
        if (searchedCharCount >= charCount &&
                searchedCharCount <= charCount + textLength) {

            if (textOffset.text != null) {
                ++hopCount;
            }

            textOffset.text = textNode;
            // Searching from the end counts characters backwards, so the offset is mirrored; e.g.
            // length 10 and 3 characters into this node give offset 7.
            textOffset.offset = fromEnd ?
                textLength - (searchedCharCount - charCount) :
                searchedCharCount - charCount;

            if (searchedHopCount == hopCount) {
                return textOffset;
            }
        }

        charCount += textLength;

        // Stop the traversal once the searched position has been passed.
        return (charCount > searchedCharCount) ? this : null;
    }
}
