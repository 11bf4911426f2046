package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

import java.text.BreakIterator;

/**
 * Class TextLocation is used for indicating a location inside a text.
 */
public final class TextLocation extends Mark {
    /**
     * These fields are package-private so that code in the same package can read them directly,
     * for example isAfter and swapWith on another instance.
     */
    TextNode text;
    int offset;
    boolean cursor;

    // Word break iterator shared by all instances, cached for the last
    // character array it was given.
    private static BreakIterator breakIterator = null;
    /**
     * The cached iterator is reused only while the same array instance is passed. It is compared
     * by reference, not by content.
     */
    private static char[] textNodeChars = null;

    TextLocation(Object manager, TextNode text, int offset, boolean cursor) {
        super(manager);
        this.text = text;
        this.offset = offset;
        this.cursor = cursor;
    }

    /**
     * Is this TextLocation a cursor.
     * <p/>
     *
     * @return true if this TextLocation is a cursor.
     */
    public boolean isCursor() {
        return cursor;
    }

    /**
     * Returns the type of this mark.
     * <p/>
     *
     * @return 1.
     */
    public int getType() {
        return 1;
    }

    /**
     * Returns the TextNode associated with this TextLocation.
     * <p/>
     *
     * @return the TextNode associated with this TextLocation.
     */
    public Node getNode() {
        return text;
    }

    /**
     * Returns the TextNode associated with this TextLocation.
     * <p/>
     *
     * @return the TextNode associated with this TextLocation.
     */
    public TextNode getTextNode() {
        return text;
    }

    /**
     * Returns the character offset in the text held by this TextLocation.
     * <p/>
     *
     * @return the character offset in the text held by this TextLocation.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Returns string representation of this TextLocation object.
     * <p/>
     *
     * @return a string representation of this TextLocation object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(getClass().getName());
        buffer.append('[');
        buffer.append(id);
        buffer.append(',');
        buffer.append(text.toString());
        buffer.append('[');
        buffer.append(offset);
        buffer.append(']');

        if (isRemoved()) {
            buffer.append(",removed");
        }

        buffer.append(']');

        return buffer.toString();
    }

    // -----------------------------------------------------------------

    // If moved, return true.
    public boolean moveTo(TextNode text, int offset) {
        // A null node behaves as if it were empty, so any offset is clamped to 0.
        int textLength = (text == null) ? 0 : text.getTextLength();

        if (offset < 0) {
            offset = 0;
        } else if (offset > textLength) {
            offset = textLength;
        }

        // When nothing changes the manager is not notified, and false is returned.
        if (text == this.text && offset == this.offset) {
            // no change
            return false;
        }

        TextNode oldText = this.text;
        int oldOffset = this.offset;

        this.text = text;
        this.offset = offset;

        // Notify the manager that this mark has moved.

        if (manager != null) {
            // The old position is passed so that the manager can compare it with the new one.
            manager.markMoved(this, oldText, oldOffset);
        }

        return true;
    }

    // -----------------------------------------------------------------

    /**
     * Moves this TextLocation to the beginning of the first TextNode
     * of the document.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToDocumentBegin() {
        Document document = getDocument();
        if (document == null) {
            return false;
        }

        TextNode text = (TextNode) Traversal.traverse(
                document.getRootElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    private Document getDocument() {
        return (manager == null)? 
                null : manager.getDocument();
    }
    
    /**
     * Moves this TextLocation to the end of the last TextNode
     * of the document.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToDocumentEnd() {
        Document document = getDocument();
        if (document == null) {
            return false;
        }

        TextNode text = (TextNode) Traversal.traverseBackwards(
                document.getRootElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, text.getTextLength());
    }

    /**
     * Moves this TextLocation to the beginning of the element preceding
     * its containing element.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToPreviousElement() {
        // First this finds a text node that lies before the containing element. Then it goes to
        // the first text node of that node's parent.
        TextNode text = (TextNode) Traversal.traverseBefore(
                this.text.getParentElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        text = (TextNode) Traversal.traverse(
                text.getParentElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this TextLocation to the beginning of the element following
     * its containing element.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToNextElement() {
        TextNode text = (TextNode) Traversal.traverseAfter(
                this.text.getParentElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this TextLocation to the beginning of its containing element.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToElementBegin() {
        TextNode text = (TextNode) Traversal.traverse(
                this.text.getParentElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this TextLocation to the end of its containing element.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToElementEnd() {
        TextNode text = (TextNode) Traversal.traverseBackwards(
                this.text.getParentElement(), Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, text.getTextLength());
    }

    /**
     * Moves this TextLocation to the beginning of its previous TextNode.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToPreviousTextNode() {
        return moveToPreviousTextNode(false);
    }

    /**
     * Moves this TextLocation to the beginning (or end) of its previous TextNode.
     * <p/>
     *
     * @param atEnd If true, this method positions the TextLocation object
     *              at the end of the previous TextNode. Otherwise at the
     *              beginning.
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToPreviousTextNode(boolean atEnd) {
        TextNode text = (TextNode) Traversal.traverseBefore(
                this.text, Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, (atEnd ? text.getTextLength() : 0));
    }

    /**
     * Moves this TextLocation to the beginning of its next TextNode.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToNextTextNode() {
        TextNode text = (TextNode) Traversal.traverseAfter(
                this.text, Traversal.textNodeFinder);
        if (text == null) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this TextLocation to the beginning of its TextNode.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToTextNodeBegin() {
        if (offset == 0) {
            return false;
        }

        return moveTo(text, 0);
    }

    /**
     * Moves this TextLocation to the end of its TextNode.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToTextNodeEnd() {
        int textLength = text.getTextLength();

        if (offset == textLength) {
            return false;
        }

        return moveTo(text, textLength);
    }

    /**
     * Moves this TextLocation to the previous character position.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToPreviousChar() {
        if (offset == 0) {
            // At offset 0 the location moves to the end of the previous text node rather than
            // staying in place.
            return moveToPreviousTextNode(true);
        }

        return moveTo(text, offset - 1);
    }

    /**
     * Moves this TextLocation to the next character position.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToNextChar() {
        if (offset == text.getTextLength()) {
            return moveToNextTextNode();
        }

        return moveTo(text, offset + 1);
    }

    /**
     * Moves this TextLocation to the previous word boundary.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToWordBegin() {
        // This assumes getTextChars returns the same array each time, so that the cached iterator
        // can be reused.
        char[] textChars = text.getTextChars();
        if (textChars.length == 0) {
            return false;
        }

        // Standard trick which seems to work... Hope it works for
        // all locales:

        BreakIterator iterator = getBreakIterator(textChars);

        int offset = this.offset;

        int last = iterator.last();
        // When the offset is at or past the end, it is pulled back by one character. This ensures
        // following() has a boundary to return.
        if (offset >= last) {
            // End of text. Move to 1 character before.
            offset = last - 1;
        }

        iterator.following(offset);
        // Taking the boundary after the offset and stepping back one gives the start of the word
        // that contains the offset.
        int previous = iterator.previous();

        return moveTo(text, previous);
    }

    /**
     * This method is not thread-safe. The iterator is rebuilt whenever a different array is passed
     * in.
     */
    private final static BreakIterator getBreakIterator(char[] textNodeChars) {
        /*
         * FIXME access to breakIterator should be synchronized
         */
        if (TextLocation.textNodeChars != textNodeChars) { // physical identity
            TextLocation.textNodeChars = textNodeChars;

            breakIterator = BreakIterator.getWordInstance();

            breakIterator.setText(new String(textNodeChars));
        }
        return breakIterator;
    }

    /**
     * Moves this TextLocation to the next word boundary.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToWordEnd() {
        char[] textChars = text.getTextChars();
        if (textChars.length == 0) {
            return false;
        }

        // Standard trick which seems to work... Hope it works for
        // all locales:

        BreakIterator iterator = getBreakIterator(textChars);

        int offset = this.offset;

        int last = iterator.last();
        if (offset >= last) {
            // End of text. Move to 1 character before.
            offset = last - 1;
        }

        // This is the first boundary strictly after the adjusted offset, which can be the end of
        // the text.
        int following = iterator.following(offset);

        return moveTo(text, following);
    }

    /**
     * Moves this TextLocation to the next word.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToNextWord() {
        TextNode text = this.text;
        int nextWord = nextWord(text.getTextChars(), offset, false);

        // The search continues into the following text nodes, and in each of them it starts at
        // offset 0.
        while (nextWord < 0) {
            text = (TextNode) Traversal.traverseAfter(text, Traversal.textNodeFinder);
            if (text == null) {
                return false;
            }

            nextWord = nextWord(text.getTextChars(), 0, true);
        }

        if (nextWord < 0) {
            return false;
        }

        return moveTo(text, nextWord);
    }

    private final static int nextWord(char[] chars, int offset, boolean atTextStart) {
        int length = chars.length;

        if (offset >= length) {
            return -1;
        }

        // Standard trick which seems to work... Hope it works for
        // all locales:

        BreakIterator iterator = getBreakIterator(chars);

        // At the start of a new node, a non-blank first character already counts as the beginning
        // of a word.
        if (atTextStart && iterator.first() == offset && !Character.isWhitespace(chars[offset])) {
            return offset;
        }

        int nextWord = iterator.following(offset);
        if (nextWord == BreakIterator.DONE || nextWord >= length) {
            return -1;
        }

        // Boundaries that fall on whitespace are skipped. Reaching the end of the text returns -1,
        // so the caller moves on to the next node.
        while (Character.isWhitespace(chars[nextWord])) {
            nextWord = iterator.next();
            if (nextWord == BreakIterator.DONE || nextWord >= length) {
                return -1;
            }
        }

        return nextWord;
    }

    /**
     * Moves this TextLocation to the previous word.
     * <p/>
     *
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean moveToPreviousWord() {
        TextNode text = this.text;
        int previousWord = previousWord(text.getTextChars(), offset);

        while (previousWord < 0) {
            text = (TextNode) Traversal.traverseBefore(text, Traversal.textNodeFinder);
            if (text == null) {
                return false;
            }

            previousWord = previousWord(text.getTextChars(), text.getTextLength());
        }

        if (previousWord < 0) {
            return false;
        }

        return moveTo(text, previousWord);
    }

    private final static int previousWord(char[] chars, int offset) {
        if (chars.length == 0) {
            return -1;
        }

        // Standard trick which seems to work... Hope it works for
        // all locales:

        BreakIterator iterator = getBreakIterator(chars);

        int originalOffset = offset;

        int last = iterator.last();
        if (offset >= last) {
            // End of text. Move to 1 character before.
            offset = last - 1;
        }

        // Go to current word.
        iterator.following(offset);

        // Go to previous boundary.
        int previous = iterator.previous();

        // When the location is already on a word start, the step back must go one boundary
        // further.
        if (previous == originalOffset) {
            previous = iterator.previous();
        }

        if (previous == BreakIterator.DONE) {
            return -1;
        }

        // This skips backward over boundaries that start with whitespace.
        while (Character.isWhitespace(chars[previous])) {
            previous = iterator.previous();
            if (previous == BreakIterator.DONE) {
                return -1;
            }
        }

        return previous;
    }

    /**
     * Returns true if this TextLocation is located after the TextLocation 
     * specified in arguments.
     * <p/>
     *
     * @param textLocation the TextLocation to compare with.
     * @return true if this TextLocation is located after the TextLocation 
     *         specified in arguments.
     */
    public boolean isAfter(TextLocation textLocation) {
        TextNode text = textLocation.text;
        int offset = textLocation.offset;

        if (this.text == text) {
            return (this.offset > offset);
        } else {
            // When the nodes differ, this searches backward from this node for the other one. If
            // it is found, this location is after it.
            Traversal.TextNodeMatcher matcher = new Traversal.TextNodeMatcher();
            matcher.searchedNode = text;

            // Look for the other text node before this one.
            return (Traversal.traverseBefore(this.text, matcher) != null);
        }
    }

    /**
     * Swaps the position of this TextLocation with the position of the 
     * TextLocation specified in arguments.
     * <p/>
     *
     * @param textLocation a TextLocation.
     */
    public void swapWith(TextLocation textLocation) {
        TextNode text = textLocation.text;
        int offset = textLocation.offset;

        if (this.text != text || this.offset != offset) {
            // The other location is moved first, and the original values of its fields were saved
            // in locals before that.
            textLocation.moveTo(this.text, this.offset);
            moveTo(text, offset);
        }
    }

    // -----------------------------------------------------------------

    /**
     * Returns this TextLocation in the form of a position counted
     * from the beginning of the root element.
     * <p/>
     *
     * @return the position, or -1 if it could not be computed.
     */
    public int getPositionFromBegin() {
        return TextOffsetToPosition.INSTANCE.get(this.text, this.offset, false);
    }

    /**
     * Returns this TextLocation in the form of a position counted
     * from the end of the root element.
     * <p/>
     *
     * @return the position, or -1 if it could not be computed.
     */
    public int getPositionFromEnd() {
        return TextOffsetToPosition.INSTANCE.get(this.text, this.offset, true);
    }

    /**
     * Moves this TextLocation to a position counted from the beginning
     * of the root element.
     * <p/>
     *
     * @param position the position.
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean setPositionFromBegin(int position) {
        TextOffset offset = PositionToTextOffset.INSTANCE.get(getDocument(),
                position, false);

        if (offset == null) {
            return false;
        }

        return moveTo(offset.text, offset.offset);
    }

    /**
     * Moves this TextLocation to a position counted from the end
     * of the root element.
     * <p/>
     *
     * @param position the position.
     * @return true if this TextLocation could be moved, false otherwise.
     */
    public boolean setPositionFromEnd(int position) {
        TextOffset offset = PositionToTextOffset.INSTANCE.get(getDocument(),
                position, true);
        if (offset == null) {
            return false;
        }

        return moveTo(offset.text, offset.offset);
    }
}
