package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

import java.text.BreakIterator;

/**
 * Live {@link TextNode} character offset. Represents a location
 * (<code>TextNode</code>, character offset) in a {@link Document
 * Document's} content.
 */

public final class TextLocation extends Mark
{
    /**
     * The empty list.
     */
    public static final TextLocation[] EMPTY_LIST = new TextLocation[0];

    TextNode text;
    int offset;
    boolean cursor;

    /**
     * Package-private so that only code in this package creates locations; the offset is stored as
     * given, and only moveTo clamps it.
     */
    TextLocation(Object creator, TextNode text, int offset, boolean cursor) {
        super(creator);
        this.text = text;
        this.offset = offset;
        this.cursor = cursor;
    }

    /**
     * Tests whether this location represents a cursor.
     *
     * @return true if this location represents a cursor
     */
    public boolean isCursor() {
        return cursor;
    }

    /**
     * Returns {@link Mark.Type#TEXT_LOCATION}.
     */
    public Type getType() {
        return Type.TEXT_LOCATION;
    }

    /**
     * Returns the text node belonging to this object.
     *
     * @return See getTextNode
     */
    public Node getNode() {
        return text;
    }

    /**
     * Returns the {@link TextNode text node} where this object outlines the
     * required character offset.
     *
     * @return the text node owning this object
     */
    public TextNode getTextNode() {
        return text;
    }

    /**
     * Returns the character offset (an index in the character array
     * returned by {@link TextNode#getTextChars}) within the {@link TextNode
     * text node} where this object outlines the required character offset.
     *
     * @return the character offset within the text node
     */
    public int getOffset()
    {
        return offset;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getName());
        builder.append('[');
        builder.append(id);
        builder.append(',');
        builder.append(text.toString());
        builder.append('[');
        builder.append(offset);
        builder.append(']');

        if (isRemoved()) {
            builder.append(',');
            builder.append("removed");
        }

        builder.append(']');
        return builder.toString();
    }

    /**
     * Moves this object to the specified location.
     *
     * @param text a text node
     * @param offset an offset within {@code text}
     * @return true if the move actually occurred
     * @see #getTextNode
     * @see #getOffset
     */
    public boolean moveTo(TextNode text, int offset)
    {
        // A null text node counts as length 0, so any offset is clamped to 0 and the location is
        // detached.
        int textLength = (text == null) ? 0 : text.getTextLength();

        // Out-of-range offsets are clamped rather than rejected, e.g. offset 12 on a 5-character
        // node becomes 5.
        if (offset < 0) {
            offset = 0;
        } else if (offset > textLength) {
            offset = textLength;
        }

        // Nothing is reported when the clamped target equals the current one, so listeners only
        // see real moves.
        if (text != this.text || offset != this.offset) {
            TextNode otext = this.text;
            int ooffset = this.offset;

            // The new fields are assigned before markMoved is called, so the manager reads the new
            // location and gets the old one as arguments.
            this.text = text;
            this.offset = offset;

            if (manager != null) {
                manager.markMoved(this, otext, ooffset);
            }

            return true;
        }

        return false;
    }

    /**
     * Moves this object to the begining of the document.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToDocumentBegin() {
        Document document = getDocument();
        if (document == null) {
            return false;
        }

        // Locates the first text node of the document in document order; it returns false when the
        // document has no text node at all.
        TextNode text = (TextNode)
            Traversal.traverse(document.getRootElement(), 
                               Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    private Document getDocument() {
        return (manager == null) ? null : manager.getDocument();
    }

    /**
     * Moves this object to the end of the document.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToDocumentEnd() {
        Document document = getDocument();
        if (document == null) {
            return false;
        }

        // The backward traversal from the root returns the last text node, so the move goes past
        // its final character.
        TextNode text = (TextNode)
            Traversal.traverseBackwards(document.getRootElement(), 
                                        Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, text.getTextLength());
    }

    /**
     * Moves this object to the beginning of the element containing the
     * text node which precedes the current element.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToPreviousElement() {
        // Finds the nearest text node before the current parent element, then rewinds to the first
        // text node of that node's own parent element.
        TextNode next = (TextNode)
            Traversal.traverseBefore(text.getParentElement(), 
                                     Traversal.textNodeFinder);
        if (next == null) {
            return false;
        }

        TextNode text = (TextNode)
            Traversal.traverse(next.getParentElement(), 
                               Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this object to the first text node following the current
     * element. Text remaining in the current element is skipped.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToNextElement() {
        // The traversal starts after the parent element, so remaining text of the current element
        // is skipped.
        TextNode text = (TextNode)
            Traversal.traverseAfter(this.text.getParentElement(), 
                                    Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this object to the begining of the current element of the
     * document.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToElementBegin() {
        TextNode text = (TextNode)
            Traversal.traverse(this.text.getParentElement(), 
                               Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }
    
    /**
     * Moves this object to the end of the current element of the
     * document.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToElementEnd() {
        TextNode text = (TextNode)
            Traversal.traverseBackwards(this.text.getParentElement(), 
                                        Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, text.getTextLength());
    }

    /**
     * Moves this object to the preceding text node.
     *
     * @return true if the move actually occurred
     * @see #moveToPreviousTextNode(boolean)
     */
    public boolean moveToPreviousTextNode() {
        return moveToPreviousTextNode(false);
    }

    /**
     * Moves this object to the preceding text node.
     *
     * @param eol true to move after the last character of the previous text
     * node
     * @return true if the move actually occurred
     * @see #moveToPreviousTextNode()
     */
    public boolean moveToPreviousTextNode(boolean eol) {
        TextNode text = (TextNode)
            Traversal.traverseBefore(this.text, Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, (eol ? text.getTextLength() : 0));
    }

    /**
     * Moves this object to the following text node.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToNextTextNode() {
        TextNode text = (TextNode)
            Traversal.traverseAfter(this.text, Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this object to the begining of the current text node.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToTextNodeBegin() {
        // Returns false without calling moveTo when already at offset 0.
        if (offset == 0) {
            return false;
        }

        return moveTo(this.text, 0);
    }

    /**
     * Moves this object to the end of the current text node.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToTextNodeEnd() {
        int textLength = this.text.getTextLength();
        if (offset == textLength) {
            return false;
        }

        return moveTo(this.text, textLength);
    }

    /**
     * Moves this object to the preceding character.
     *
     * <p>
     *
     * If this object is located at the beginning of a text node and
     * there is no available character before, returns false.
     *
     * @return false if this object could not be moved
     */
    public boolean moveToPreviousChar() {
        // At offset 0 the location jumps to the end of the previous text node rather than
        // stopping, so crossing a node boundary counts as one step.
        if (offset == 0) {
            return moveToPreviousTextNode(true);
        }
        return moveTo(text, offset - 1);
    }

    /**
     * Moves this object to the following character.
     *
     * @return false if this object could not be moved
     */
    public boolean moveToNextChar() {
        // At the end of the node the location jumps to offset 0 of the next text node.
        if (offset == text.getTextLength()) {
            return moveToNextTextNode();
        }
        return moveTo(text, offset + 1);
    }

    /**
     * Moves this object to the beginning of the current word in the
     * current text node.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToWordBegin() {
        char[] chars = text.getTextChars();
        if (chars.length == 0) {
            return false;
        }

        BreakIterator iter = getBreakIterator(chars);

        int offset = this.offset;
        // iter.last() equals the text length, and following() needs an index inside the text, so
        // an offset at the end is pulled back to the last character.
        int end = iter.last();

        if (offset >= end) {
            offset = end - 1;
        }

        // following() then previous() yields the boundary at or before the offset, which is the
        // start of the word containing it.
        iter.following(offset); // positions the iterator after offset
        offset = iter.previous();
        return moveTo(text, offset);
    }

    private final static BreakIterator getBreakIterator(char[] chars) {
        BreakIterator iter = BreakIterator.getWordInstance();
        iter.setText(new String(chars));
        return iter;
    }

    /**
     * Moves this object to the end of the current word in the
     * current text node.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToWordEnd() {
        char[] chars = text.getTextChars();
        if (chars.length == 0) {
            return false;
        }

        BreakIterator iter = getBreakIterator(chars);

        int offset = this.offset;
        int end = iter.last();

        if (offset >= end) {
            offset = end - 1;
        }

        // following() returns the first boundary after the offset; for "ab cd" at offset 0 that is
        // 2.
        offset = iter.following(offset);
        return moveTo(text, offset);
    }

    /**
     * Moves this object to the following word.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToNextWord() {
        TextNode text = this.text;

        // A negative position means no word start exists after the offset in this node, and the
        // search continues in the following text nodes.
        int pos = nextWord(text.getTextChars(), offset, false);
        while (pos < 0) {
            text = (TextNode)
                Traversal.traverseAfter(text, Traversal.textNodeFinder);
            if (text == null) {
                pos = -1;
                break;
            }
            // In a later node a word may start right at offset 0, so fromTextStart lets position 0
            // qualify.
            pos = nextWord(text.getTextChars(), 0, true);
        }

        // When no later word exists, the location moves to the end of its own node if it is not
        // already there.
        if (pos < 0) {
            int length = this.text.getTextLength();
            if (offset < length) {
                return moveTo(this.text, length);
            } else {
                return false;
            }
        }
        return moveTo(text, pos);
    }

    /**
     * Returns the start of the next non-whitespace segment after offset, or -1 when none remains
     * in chars.
     */
    private final static int nextWord(char[] chars, int offset, 
                                      boolean fromTextStart) {
        int length = chars.length;
        if (offset >= length) {
            return -1;
        }

        BreakIterator iter = getBreakIterator(chars);

        // A boundary at the exact start offset only counts when scanning a fresh node and the
        // character there is not whitespace.
        if (fromTextStart && iter.first() == offset) {
            if (!Character.isWhitespace(chars[offset])) {
                return offset;
            }
        }

        offset = iter.following(offset);
        if (offset == -1 || offset >= length) {
            return -1;
        }
        // Word-break segments made of whitespace are skipped, so a position is only returned on a
        // word or punctuation.
        while (Character.isWhitespace(chars[offset])) {
            offset = iter.next();
            if (offset == -1 || offset >= length) {
                return -1;
            }
        }
        return offset;
    }

    /**
     * Moves this object to the preceding word.
     *
     * @return true if the move actually occurred
     */
    public boolean moveToPreviousWord() {
        TextNode text = this.text;

        int pos = previousWord(text.getTextChars(), offset);
        // Walks back through earlier text nodes, searching each from its end, until a word start
        // is found; returns false at the document start.
        while (pos < 0) {
            text = (TextNode)
                Traversal.traverseBefore(text, Traversal.textNodeFinder);
            if (text == null) {
                return false;
            }
            pos = previousWord(text.getTextChars(), text.getTextLength());
        }

        if (pos < 0) {
            return false;
        }
        return moveTo(text, pos);
    }

    /**
     * Returns the start of the segment before offset, skipping whitespace segments, or -1 when
     * there is none.
     */
    private final static int previousWord(char[] chars, int offset)
    {
        if (chars.length == 0) {
            return -1;
        }

        BreakIterator iter = getBreakIterator(chars);

        int pos = offset;
        int end = iter.last();

        if (offset >= end) {
            offset = end - 1;
        }

        iter.following(offset); // positions the iterator after offset

        offset = iter.previous();
        // When offset is already on a boundary, previous() gives that same boundary, so one more
        // step back is needed to reach the previous word.
        if (offset == pos) {
            offset = iter.previous();
        }

        if (offset == -1) {
            return -1;
        }
        while (Character.isWhitespace(chars[offset])) {
            offset = iter.previous();
            if (offset == -1) {
                return -1;
            }
        }
        return offset;
    }

    /**
     * Checks whether this location is after the givent location in document
     * order.
     *
     * @param tl a TextLocation.
     * @return true if this location is after {@code tl} in document order
     */
    public boolean isAfter(TextLocation tl)
    {
        return isAfter(tl.text, tl.offset);
    }

    /**
     * Checks whether this location is after the givent location in document
     * order.
     *
     * @param to a TextOffset.
     * @return true if this location is after {@code to} in document order
     */
    public boolean isAfter(TextOffset to)
    {
        return isAfter(to.text, to.offset);
    }

    /**
     * Checks whether this location is after the given point in document
     * order.
     *
     * @param text a text node.
     * @param offset an offset in {@code text}.
     * @return true if this location is after {@code offset} in {@code text}
     */
    public boolean isAfter(TextNode text, int offset)
    {
        boolean after = false;

        // Within one node only the offset is compared, so equal offsets mean "not after".
        if (this.text == text) {
            if (this.offset > offset) {
                // same text node, with a greater offset
                after = true;
            }
        } else {
            // search text, starting from this.text and moving backwards.
            Traversal.TextNodeMatcher matcher = 
                new Traversal.TextNodeMatcher();
            matcher.searchedNode = text;

            // Across nodes, this location is after the other one exactly when that node is found
            // searching backwards from this.text.
            if (Traversal.traverseBefore(this.text, matcher) != null) {
                after = true;
            }
        }

        return after;
    }

    /**
     * Swaps the content of this object with that of the given
     * TextLocation.
     *
     * @param tl a TextLocation
     */
    public void swapWith(TextLocation tl) {
        TextNode text = tl.text;        
        int offset = tl.offset;

        // Both locations are moved through moveTo so that each move is reported to its manager;
        // the values are saved first because tl.moveTo overwrites them.
        if (this.text != text || this.offset != offset) {
            tl.moveTo(this.text, this.offset);
            moveTo(text, offset);
        }
    }

    /**
     * Gets the character position of this location.
     * The position is 0 at the begining of the document.
     * The position differs from the character {@link #getOffset offset}.
     * The {@link #getOffset character offset} is only used for one
     * {@link TextNode}, whereas the position is used for the whole document.
     *
     * @return the position of this location in the document.
     * @see #setPositionFromBegin
     */
    public int getPositionFromBegin() {
        // Each text node also counts one extra end-marker position; -1 comes back when the node
        // has no document.
        return TextOffsetToPosition.INSTANCE.get(getTextNode(), getOffset(),
                                                 false);
    }

    /**
     * Gets the character position of this location.
     * The position is 0 at the end of the document.
     * The position differs from the character {@link #getOffset offset}.
     * The {@link #getOffset character offset} is only used for one
     * {@link TextNode}, whereas the position is used for the whole document.
     *
     * @return the position of this location in the document.
     * @see #setPositionFromEnd
     */
    public int getPositionFromEnd() {
        return TextOffsetToPosition.INSTANCE.get(getTextNode(), getOffset(), 
                                                 true);
    }

    /**
     * Gets the character position of this location.
     * The position is 0 at the begining of the document.
     * The position differs from the character {@link #getOffset offset}.
     * The {@link #getOffset character offset} is only used for one
     * {@link TextNode}, whereas the position is used for the whole document.
     *
     * @param position the position.
     * @return true if this object is at a valid position.
     * @see #getPositionFromBegin
     */
    public boolean setPositionFromBegin(int position) {
        // Returns false when no text node matches the position; a detached location passes a null
        // document.
        TextOffset to = PositionToTextOffset.INSTANCE.get(getDocument(), 
                                                          position, false); 
        if (to == null) {
            return false;
        }
        return moveTo(to.text, to.offset);
    }

    /**
     * Gets the character position of this location.
     * The position is 0 at the end of the document.
     * The position differs from the character {@link #getOffset offset}.
     * The {@link #getOffset character offset} is only used for one
     * {@link TextNode}, whereas the position is used for the whole document.
     *
     * @param position the position.
     * @return true if this object is positioned at a valid position.
     * @see #getPositionFromEnd
     */
    public boolean setPositionFromEnd(int position) {
        TextOffset to = PositionToTextOffset.INSTANCE.get(getDocument(), 
                                                          position, true); 
        if (to == null) {
            return false;
        }
        return moveTo(to.text, to.offset);
    }
}
