/*
 * Converts a (text node, offset) pair into a character position that counts across the whole
 * document, measured from its beginning or from its end. The shared INSTANCE is the traversal
 * handler, and each get call overwrites its search fields and running total, so two calls must not
 * overlap. Text, processing-instruction and comment nodes are all counted. Each one adds its
 * length plus one end-marker slot.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

public final class TextOffsetToPosition extends Traversal.HandlerBase
{
    public final static TextOffsetToPosition 
        INSTANCE = new TextOffsetToPosition();

    private TextNode searchedText;
    private int searchedOffset;
    private boolean fromEnd;

    private int position;

    public int getFromBegin(TextOffset to) {
        return get(to.text, to.offset, false);
    }

    public int getFromEnd(TextOffset to) {
        return get(to.text, to.offset, true);
    }

    /**
     * Returns -1 when the node is not in a document, or when the walk does not end on the target
     * node. For example, with nodes of lengths 3 and 5 and a target of offset 2 in the second
     * node, the result is 4+2=6 from the beginning and 6-1-2=3 from the end.
     */
    public int get(TextNode text, int offset, boolean fromEnd) {
        Document document = text.getDocument();
        if (document == null) {
            return -1;
        }

        searchedText = text;
        searchedOffset = offset;
        this.fromEnd = fromEnd;
        position = 0;

        Object r;

        if (fromEnd) {
            r = Traversal.traverseBackwards(document.getRootElement(), this);
        } else {
            r = Traversal.traverse(document.getRootElement(), this);
        }

        if (r == searchedText) {
            return position;
        } else {
            return -1;
        }
    }

    public Object processText(Text td) {
        return processTextNode(td);
    }

    public Object processPI(ProcessingInstruction pi) {
        return processTextNode(pi);
    }

    public Object processComment(Comment c) {
        return processTextNode(c);
    }

    private Object processTextNode(TextNode tn) {
        int textLength = tn.getTextLength();

        // Account for additional end-marker.
        ++textLength;

        // Because of the end-marker, valid offsets run from 0 up to and including the node's own
        // length.
        if (tn == searchedText) {
            if (searchedOffset >= 0 && searchedOffset < textLength) {
                if (fromEnd) {
                    position += textLength - 1 - searchedOffset;
                } else {
                    position += searchedOffset;
                }

                return tn;
            } else {
                // An out-of-range offset still stops at the target, but returning this makes get
                // report -1.
                return this;
            }
        } else {
            position += textLength;
            return null;
        }
    }
}
