/*
 * Presents a range of a char array as a CharSequence. It keeps a reference to the array, so later
 * changes to the array show through, and subSequence shares the same array. toString copies only
 * the range, and set re-points an existing instance at a new range.
 */
package com.obdelio.xmleditapp.xkit.part;

/*package*/ class CharArray implements CharSequence {
    private char[] chars;
    private int offset;
    private int count;

    public CharArray(char[] chars, int offset, int count) {
        set(chars, offset, count);
    }

    public void set(char[] chars, int offset, int count) {
        if (chars == null || offset < 0 || count < 0 || offset + count > chars.length) {
            throw new IllegalArgumentException();
        }

        this.chars = chars;
        this.offset = offset;
        this.count = count;
    }

    public int length() {
        return count;
    }

    public char charAt(int index) {
        return chars[offset + index];
    }

    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end < 0 || start > end || end > count) {
            throw new IndexOutOfBoundsException();
        }

        // Offsets are relative to this view: with offset 4, subSequence(1, 3) gives offset 5 and
        // count 2.
        return new CharArray(chars, offset + start, end - start);
    }

    public String toString() {
        return new String(chars, offset, count);
    }
}
