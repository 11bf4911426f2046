/*
 * Converts a text node and an offset into one character position by walking the text,
 * processing-instruction and comment nodes under the document's root element, forward or backward,
 * and summing lengths until the searched node is reached. The shared INSTANCE keeps the search
 * target, direction and running total in fields, which get resets on each call before the handler
 * callbacks read and update them.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

/**
 * TextOffsetToPosition converts a text offset/location into a position
 * counted in characters from the beginning (or the end) of the root
 * element, where every TextNode also counts for one extra position.
 */
public final class TextOffsetToPosition extends Traversal.HandlerBase {
    private TextNode searchedText;
    private int searchedOffset;
    private boolean fromEnd;
    private int position;

    public final static TextOffsetToPosition INSTANCE =
            new TextOffsetToPosition();

    public int getFromBegin(TextOffset offset) {
        return get(offset.text, offset.offset, false);
    }

    public int getFromEnd(TextOffset offset) {
        return get(offset.text, offset.offset, true);
    }

    public int get(TextNode text, int offset, boolean fromEnd) {
        Document document = text.getDocument();
        if (document == null) {
            return -1;
        }

        this.searchedText = text;
        this.searchedOffset = offset;
        this.fromEnd = fromEnd;

        this.position = 0;

        Object result;
        if (fromEnd) {
            result = Traversal.traverseBackwards(document.getRootElement(), this);
        } else {
            result = Traversal.traverse(document.getRootElement(), this);
        }

        // An offset outside 0..length makes the handler return this instead of the node, so that
        // case fails this identity check and yields -1, just like a node never reached.
        if (result == this.searchedText) {
            return this.position;
        } else {
            return -1;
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

    private Object processTextNode(TextNode text) {
        int textLength = text.getTextLength();

        // Offsets 0 to textLength inclusive are valid positions.
        textLength++;

        if (text == searchedText) {
            if (searchedOffset < 0 || searchedOffset >= textLength) {
                return this;
            }

            if (fromEnd) {
                // Example: a node of length 5 has 6 valid offsets; counting from the end, offset 2
                // adds 6-1-2 = 3, and offset 5 adds 0.
                position += (textLength - 1 - searchedOffset);
            } else {
                position += searchedOffset;
            }

            return text;
        }

        // Each node passed over counts its characters plus one, so a 4-character node adds 5.
        position += textLength;
        return null;
    }
}
