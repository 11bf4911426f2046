/*
 * Presents a range of a char array as a CharSequence by holding the array reference, offset and
 * length. initialize rebinds the same instance to another array or range, which lets
 * SpellCheckHelper reuse one object for every text node. charAt and subSequence count from the
 * offset.
 */
package com.obdelio.xmledit.cmd.spell;

/**
 * A reusable CharSequence view of a range of a char array.
 */
public final class SimpleCharSequence implements CharSequence
{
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

    @Override
    public int length()
    {
        return length;
    }

    @Override
    public char charAt(int index)
    {
        return chars[offset+index];
    }

    @Override
    public CharSequence subSequence(int start, int end)
    {
        // Bounds are checked against the view's length, not the array's. Example: offset 4,
        // subSequence(1, 3) gives a view at offset 5 with length 2 on the same array.
        if (start < 0 || end < start || end > length) {
            throw new IndexOutOfBoundsException();
        }
        
        return new SimpleCharSequence(chars, offset+start, end-start);
    }

    @Override
    public String toString()
    {
        // Builds a new String from only the viewed range.
        return new String(chars, offset, length);
    }
}
