package com.obdelio.xmledit.cmd.spell;

/**
 * Simple implementation of CharSequence.
 */
public final class SimpleCharSequence
    implements CharSequence
{
    /**
     * The array is shared, not copied, so later edits to it show through. initialize() lets one
     * instance be reused.
     */
    private char[] chars;
    private int offset;
    private int length;

    public SimpleCharSequence()
    {
    }

    public SimpleCharSequence(char[] chars)
    {
        initialize(chars, 0, chars.length);
    }

    public SimpleCharSequence(char[] chars, int offset, int length)
    {
        initialize(chars, offset, length);
    }

    public void initialize(char[] chars)
    {
        initialize(chars, 0, chars.length);
    }

    public void initialize(char[] chars, int offset, int length)
    {
        this.chars = chars;
        this.offset = offset;
        this.length = length;
    }

    public char[] getChars()
    {
        return chars;
    }

    public int length()
    {
        return length;
    }

    public char charAt(int index)
    {
        return chars[offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        if (start < 0 || end < start || end > length) {
            throw new IndexOutOfBoundsException(
                "[" + start + ',' + end + "] not inside [0," + length + "]");
        }
        
        // The result shares the same array, with offsets relative to this window. With offset 4,
        // subSequence(1,3) covers chars[5] and chars[6].
        return new SimpleCharSequence(chars, offset + start, end-start);
    }

    /**
     * Returns a String containing the characters in this sequence in the 
     * same order as this sequence. The length of the string will be the 
     * length of this sequence.
     */
    public String toString()
    {
        return new String(chars, offset, length);
    }
}
