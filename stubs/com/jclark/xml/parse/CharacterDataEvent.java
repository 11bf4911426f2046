/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * A run of character data.
 */
public final class CharacterDataEvent
{
    private final char[] chars;
    private final int start;
    private final int length;

    CharacterDataEvent(char[] chars, int start, int length)
    {
        this.chars = chars;
        this.start = start;
        this.length = length;
    }

    /**
     * Returns the largest number of characters copyChars can copy.
     */
    public int getLengthMax()
    {
        return length;
    }

    /**
     * Copies the characters into cbuf at off and returns how many were copied.
     */
    public int copyChars(char[] cbuf, int off)
    {
        System.arraycopy(chars, start, cbuf, off, length);
        return length;
    }
}
