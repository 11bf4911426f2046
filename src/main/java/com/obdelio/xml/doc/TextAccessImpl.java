/*
 * Gives TextAccess over a char array held by reference: the char[] constructor keeps the caller's
 * array, getTextChars returns it, and getText builds a new String on each call.
 */
package com.obdelio.xml.doc;

public final class TextAccessImpl implements TextAccess {

    private char[] chars;

    public TextAccessImpl(String s) {
	this(s.toCharArray());
    }

    public TextAccessImpl(char[] chars) {
	this.chars = chars;
    }

    public String getText() {
	return new String(chars);
    }

    public int getTextLength() {
	return chars.length;
    }

    public char[] getTextChars() {
	return chars;
    }

    public char getTextChar(int i) {
	return chars[i];
    }
}
