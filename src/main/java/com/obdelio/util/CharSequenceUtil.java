/*
 * Provides substring, indexOf and lastIndexOf for any CharSequence, such as a StringBuilder,
 * without first converting it to a String. The shorter overloads delegate to the four-argument
 * search methods with case-sensitive matching. With caseInsensitive set, both sides pass through
 * Character.toLowerCase in the private charAt helpers before each compare.
 */
package com.obdelio.util;

/**
    Static methods which are parallel to the following <i>String</i> methods:
    substring (2 variants), indexOf (3 variants), lastIndexOf (3 variants).
    The purpose of these methods is to work on CharSequence's
    (StringBuffer and StringBuilder in particular.)
    **/
public final class CharSequenceUtil
{
	public static String substring(CharSequence chars,
		int beginIndex)
	{
		return substring(chars, beginIndex, chars.length());
	}

	public static String substring(CharSequence chars,
		int beginIndex, int endIndex)
	{
		// A negative range (endIndex below beginIndex) makes this allocation throw
		// NegativeArraySizeException. Characters are copied one by one from beginIndex up to, but
		// not including, endIndex.
		char[] array = new char[endIndex - beginIndex];

		int dest = 0;
		for (int src = beginIndex; src < endIndex; ++src) {
			array[dest++] = chars.charAt(src);
		}

		return new String(array);
	}

	// --------------------------------------------------
	// indexOf
	// --------------------------------------------------

	public static int indexOf(CharSequence chars, String str)
	{
		return indexOf(chars, str , 0, false);
	}

	public static int indexOf(CharSequence chars, String str, int fromIndex)
	{
		return indexOf(chars, str, fromIndex, false);
	}

	public static int indexOf(CharSequence chars, String str, int fromIndex,
		boolean caseInsensitive)
	{
		int sourceCount = chars.length();
		int targetCount = str.length();
		int rightIndex = sourceCount - targetCount;

		// A start at or past the end finds nothing, except that an empty pattern in an empty
		// sequence from index 0 is found at 0.
		if (fromIndex >= sourceCount) {
			return (sourceCount == 0 &&
				fromIndex == 0 && targetCount == 0) ? 0 : -1;
		}

		if (fromIndex < 0) {
			fromIndex = 0;
		}

		if (targetCount == 0) {
			return fromIndex;
		}

		char first = charAt(str, 0, caseInsensitive);
// Plain scan: find the next position matching the first pattern char, then compare the rest, and
// on a mismatch restart one past that position. For "aab" and "ab", position 0 matches 'a' but the
// next 'a' is not 'b', so the search resumes at 1 and returns 1.
loop:	for (int sourceIndex = fromIndex; ; ) {
			// Look for first character.
			while (sourceIndex <= rightIndex &&
				charAt(chars, sourceIndex, caseInsensitive) != first) {
		    	sourceIndex++;
			}
			if (sourceIndex > rightIndex) {
		    	return -1;
			}

			// Found first character, now look at the rest of substring.
			int sourceEnd = sourceIndex + targetCount;
			for (int i = sourceIndex + 1, j = 1; i < sourceEnd; ) {
		    	if (charAt(chars, i++, caseInsensitive) !=
		    		charAt(str, j++, caseInsensitive)) {
			    	sourceIndex++;
			    	continue loop;
		    	}
			}
			return sourceIndex;
		}
	}

	private static final char charAt(String chars, int index,
		boolean caseInsensitive)
	{
		return caseInsensitive ? 
			Character.toLowerCase(chars.charAt(index)) : chars.charAt(index);
	}

	private static final char charAt(CharSequence chars, int index,
		boolean caseInsensitive)
	{
		return caseInsensitive ? 
			Character.toLowerCase(chars.charAt(index)) : chars.charAt(index);
	}

	// --------------------------------------------------
	// lastIndexOf
	// --------------------------------------------------

	public static int lastIndexOf(CharSequence chars, String str)
	{
		return lastIndexOf(chars, str, chars.length(), false);
	}

	public static int lastIndexOf(CharSequence chars, String str, int fromIndex)
	{
		return lastIndexOf(chars, str, fromIndex, false);
	}

	public static int lastIndexOf(CharSequence chars, String str,
		int fromIndex, boolean caseInsensitive)
	{
		if (fromIndex < 0) {
			return -1;
		}

		int sourceCount = chars.length();
		int targetCount = str.length();
		int rightIndex = sourceCount - targetCount;

		// Clamped so the candidate match still fits. When the pattern is longer than the sequence
		// this goes negative, and for a non-empty pattern the scan below then returns -1.
		if (fromIndex > rightIndex) {
			fromIndex = rightIndex;
		}

		if (targetCount == 0) {
			return fromIndex;
		}

		int strLastIndex = targetCount - 1;
		char strLastChar = charAt(str, strLastIndex, caseInsensitive);
		int min = strLastIndex;
		// i marks the position of the pattern's last char for the rightmost candidate start.
		// Tracing "abab" for "ab" from 4: fromIndex clamps to 2, i = 3 holds 'b', then index 2
		// holds 'a' matching str[0], so the result is start + 1 = 2.
		int i = min + fromIndex;

startSearchForLastChar:
		for (;;) {
			while (i >= min && charAt(chars, i, caseInsensitive) != strLastChar) {
				i--;
			}
			if (i < min) {
				return -1;
			}
			int j = i - 1;
			int start = j - strLastIndex;
			int k = strLastIndex - 1;

			do {
				if (j <= start) {
					return start + 1;
				}
				char ch = charAt(chars, j--, caseInsensitive);
				if (ch != charAt(str, k--, caseInsensitive)) {
					i--;
					continue startSearchForLastChar;
				}
			} while (true);
		}
	}
}
