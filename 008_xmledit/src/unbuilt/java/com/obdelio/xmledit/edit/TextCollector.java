package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

/**
 * TextCollector is used for collecting in a TextRangeList the text
 * ranges which occur between two TextNode objects inside a Document.
 */
public final class TextCollector extends Traversal.HandlerBase {

    /**
     * This constant is returned by collect() to indicate that no text
     * range could be found between the specified pair of text nodes,
     * in either order.
     */
    public static final int INVALID_RANGE = 0;

    /**
     * This constant is returned by the collect() to indicate that the 
     * specified pair of text nodes were found in order and a collection 
     * of range lists could be exported.
     */
    public static final int COLLECTED = 1;
    
    /**
     * This constant is returned by the collect() to indicate that the 
     * specified pair of text nodes were found in the reverse order and
     * a collection of range lists could nevertheless be exported.
     */
    public static final int COLLECTED_AFTER_SWAP = 2;

    private TextNode beginText;
    private int beginOffset;

    private TextNode endText;
    private int endOffset;

    private TextRangeList rangeList;

    // -----------------------------------------------------------------

    /**
     * Collects in a TextRangeList text ranges located between a pair
     * of TextNode objects inside the document.
     * <p/>
     * Note: the specified pair of text nodes may be specified in reverse 
     * order in which case they are automatically swapped internally; in
     * this case the return value is COLLECTED_AFTER_SWAP.
     * 
     * @param beginText the first TextNode object to use.
     * @param beginOffset the offset specifying the starting position
     *                    inside beginText.
     * @param endText the last TextNode object to use.
     * @param endOffset the offset specifying the ending position 
     *                  inside endText.
     * @param rangeList the TextRangeList object to use.
     * @return one of INVALID_RANGE, COLLECTED or COLLECTED_AFTER_SWAP.
     */
    public int collect(TextNode beginText, int beginOffset,
                       TextNode endText, int endOffset,
                       TextRangeList rangeList) {
        // Starts as COLLECTED; it only becomes COLLECTED_AFTER_SWAP when the offsets or the nodes
        // have to be exchanged.
        int result = COLLECTED;
        rangeList.removeAll();

        // With a single node no traversal is needed. The offsets here are not clamped, unlike the
        // offsets handled in processTextNode.
        if (beginText == endText) {
            // Both on the same node.

            if (beginOffset > endOffset) {
                int temp = beginOffset;
                beginOffset = endOffset;
                endOffset = temp;
                result = COLLECTED_AFTER_SWAP;
            }

            // After the swap the count is never negative. For example, offsets 7 and 3 give the
            // range offset 3 with count 4.
            rangeList.append(beginText, beginOffset, endOffset - beginOffset);
            return result;
        }

        // These fields hold the state read by processTextNode during the traversal, so they must
        // be set before traverseFrom is called.
        this.beginText = beginText;
        this.beginOffset = beginOffset;
        this.endText = endText;
        this.endOffset = endOffset;
        this.rangeList = rangeList;

        // A non-null result means the handler reached endText after it started at beginText, so
        // the ranges in the list are complete.
        if (Traversal.traverseFrom(beginText, this) != null) {
            return result;
        }

        // If not found in order, then try the reverse order.
        // If not found, just give up.

        rangeList.removeAll();

        // The roles are exchanged so that the traversal from endText looks for the original
        // beginText.
        this.beginText = endText;
        this.beginOffset = endOffset;
        this.endText = beginText;
        this.endOffset = beginOffset;

        result = COLLECTED_AFTER_SWAP;
        if (Traversal.traverseFrom(endText, this) != null) {
            return result;
        }

        // Neither node was reached from the other, so any partial ranges appended during the
        // failed traversals are discarded.
        rangeList.removeAll();
        return INVALID_RANGE;
    }

    // -----------------------------------------------------------------
    // Traversal.Handler implementation.
    // -----------------------------------------------------------------

    public Object processText(Text text) {
        return processTextNode(text);
    }

    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi);
    }

    public Object processComment(Comment comment) {
        return processTextNode(comment);
    }

    /**
     * The first node gets its tail from beginOffset, the nodes in between are taken whole, and the
     * last node gets 0 to endOffset. Returning the node stops the traversal.
     */
    private Object processTextNode(TextNode text) {
        int textLength = text.getTextLength();

        if (text == endText) {
            // Handle the case where endOffset is < 0 or > textLength.

            if (endOffset < 0) {
                endOffset = 0;
            } else if (endOffset > textLength) {
                endOffset = textLength;
            }

            // This case is reached when the traversal starts at a node that is both the begin and
            // the end. Swapping the offsets keeps the count non-negative.
            if (text == beginText) {
                // Handle the case where beginOffset is < 0 or > textLength.

                if (beginOffset < 0) {
                    beginOffset = 0;
                } else if (beginOffset > textLength) {
                    beginOffset = textLength;
                }

                if (beginOffset > endOffset) {
                    int temp = beginOffset;
                    beginOffset = endOffset;
                    endOffset = temp;
                }

                rangeList.append(text, beginOffset, endOffset-beginOffset);
            } else {
                rangeList.append(text, 0, endOffset);
            }

            return text;
        } else if (text == beginText) {
            // Handle the case where beginOffset is < 0 or > textLength.

            if (beginOffset < 0) {
                beginOffset = 0;
            } else if (beginOffset > textLength) {
                beginOffset = textLength;
            }

            rangeList.append(text, beginOffset, textLength-beginOffset);
        } else {
            rangeList.append(text, 0, textLength);
        }

        return null;
    }
}
