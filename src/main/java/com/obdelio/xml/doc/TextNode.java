package com.obdelio.xml.doc;

/**
 * Abstract class which represents a sequence of chars.
 */
public abstract class TextNode extends Node implements TextAccess {

    /**
     * Char array which instances of this class represent.
     * Note: All classes in this package can access chars directly 
     * (without making copies).
     */
    protected char[] chars;

    protected TextNode(String s) {
        chars = s.toCharArray();
    }

    /**
     * @param chars char array.
     * @param offset starting index in <i>chars</i>.
     * @param count number of chars.
     */
    protected TextNode(char[] chars, int offset, int count) {
        // Copies the range so this node never aliases the caller's array. Every edit below also
        // builds a new array, so a char[] handed out earlier is never changed afterwards.
        this.chars = new char[count];
        System.arraycopy(chars, offset, this.chars, 0, count);
    }

    /**
     * Replaces the whole text of this node by <i>s</i>.
     */
    public final void setText(String s) {
        // The old text is captured before the replacement so the event can report it.
        String oldData = new String(chars);
        chars = s.toCharArray();

        Document document = getDocument();
        if (document != null) {
            document.fireTextChanged
                (this, DocumentEvent.Type.TEXT_REPLACED, 0, oldData, s);
        }
    }

    /**
     * @param offset index where <i>addedData</i> must be inserted.
     * Must be comprised between 0 inclusive and <i>getTextLength()</i>inclusive.
     */
    public final void insertText(int offset, String addedData) {
        int length = chars.length;
        // Offset equal to the length is allowed and means append.
        if (offset < 0 || offset > length) {
            throw new IllegalArgumentException("invalid offset");
        }

        int addedLength = addedData.length();
        // Empty insertions change nothing and fire no event.
        if (addedLength == 0) {
            return; // ---- done
        }

        // For example, length 5, offset 2, inserting "xy" gives 7 chars: [0,2) from the old text,
        // "xy" at 2, then old [2,5) at 4.
        char[] newChars = new char[length + addedLength];

        if (offset > 0) {
            System.arraycopy(chars, 0, newChars, 0, offset);
        }
        addedData.getChars(0, addedLength, newChars, offset);
        if (offset < length) {
            System.arraycopy(chars, offset,
                             newChars, 
                             offset + addedLength, length - offset);
        }

        chars = newChars;
        
        Document document = getDocument();
        if (document != null) {
            document.fireTextChanged
                (this, DocumentEvent.Type.TEXT_INSERTED, offset,
                 null, addedData);
        }
    }

    /**
     * Equivalent to <i>insertText(getTextLength(), appendedData)</i>.
     */
    public final void appendText(String appendedData) {
        insertText(chars.length, appendedData);
    }

    /**
     * @param offset starting index of the replaced substring.
     * @param count length of the replaced substring.
     * @param replacingData the substring data is replaced by this String.
     */
    public final void replaceText(int offset, int count,
                                  String replacingData) {
        if (offset < 0) {
            throw new IllegalArgumentException("negative offset");
        }
        int length = chars.length;
        // The range [offset, offset+count) must lie inside the text. For a very large offset+count
        // the int addition overflows and this check can pass.
        if (count < 0 || offset+count > length) {
        	throw new IllegalArgumentException("invalid count");
        }

        // A zero count with empty replacing data changes nothing and fires no event.
        if (count == 0 && replacingData.length() == 0) {
            return; //--- done
        }

        String removedData = new String(chars, offset, count);

        int replacingLength = replacingData.length();
        char[] newChars = new char[length - count + replacingLength];

        if (offset > 0) {
            System.arraycopy(chars, 0, newChars, 0, offset);
        }
        if (replacingLength > 0) {
            replacingData.getChars(0, replacingLength, newChars, offset);
        }
        if (offset+count < length) {
            System.arraycopy(chars, offset+count,
                             newChars,
                             offset+replacingLength,
                             length-(offset+count));
        }
        
        chars = newChars;
        
        Document document = getDocument();
        if (document != null) {
            // Replacing with an empty string is reported as a deletion carrying null added data.
            if (replacingLength > 0) {
                document.fireTextChanged
                    (this, DocumentEvent.Type.TEXT_REPLACED, offset,
                     removedData, replacingData);
            } else {
                document.fireTextChanged
                    (this, DocumentEvent.Type.TEXT_DELETED, offset,
                     removedData, null);
            }
        }
    }

    /**
     * Equivalent to <i>replaceText(offset, count, "")</i>.
     */
    public final void deleteText(int offset, int count) {
        replaceText(offset, count, "");
    }

    public final String getText() {
        return new String(chars);
    }

    public final int getTextLength() {
        return chars.length;
    }
    
    public final char[] getTextChars() {
        // Returns the internal array, not a copy, and it must not be modified. Edits replace the
        // array, so a returned array may become stale.
        return chars;
    }
    
    public final char getTextChar(int i) {
        return chars[i];
    }

    /**
     * Returns true if this text node contains only XML spaces
     * (as defined by XML 1.0).
     */
    public final boolean isXMLSpace() {
        // An empty node counts as XML space.
        for (int i = 0; i < chars.length; ++i) {
            switch (chars[i]) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                // ok then
                break;
            default:
                return false;
            }
        }

        return true;
    }

    /**
     * Equivalent to <i>getText()</i>.
     */
    public String data() {
        return getText();
    }
}
