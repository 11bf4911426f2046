/*
 * A CharSequence over a slice of a char array: it keeps a reference to the array and does not copy
 * the characters. set can point the object at a new slice, and subSequence returns another view on
 * the same array.
 */
package com.obdelio.xmleditapp.app.part;

class CharArray implements CharSequence
{
    public CharArray(char[] a, int offset, int count)
    {
        set(a, offset, count);
    }

    public void set(char[] a, int offset, int count)
    {
        // Rejects slices that run past the array; for example, offset 3 and count 5 on an array of
        // length 7 throw.
        if (a == null || offset < 0 || count < 0 || 
            offset + count > a.length) {
            throw new IllegalArgumentException();
        }

        this.chars = a;
        this.offset = offset;
        this.count = count;
    }

    // From CharSequence.

    public int length()
    {
        return count;
    }

    public char charAt(int index)
    {
        return chars[offset + index];
    }

    public CharSequence subSequence(int start, int end)
    {
        if (start < 0 || end < 0 || start > end || end > count) {
            throw new IndexOutOfBoundsException();
        }

        return new CharArray(chars, offset + start, end - start);
    }

    public String toString()
    {
        return new String(chars, offset, count);
    }

    //-----------------------------------------------------------------

    private char[] chars;
    private int offset;
    private int count;
}
