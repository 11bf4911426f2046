/*
 * Inclusive range of UTF-16 char values, parsed from text and searched as a sorted array.
 * parseRanges splits a string on whitespace into tokens, and fromString reads each token as one
 * character or as first:last. parseChar reads each side as a decimal number, a 0x hexadecimal
 * number, a leading-zero octal number or a DocBook entity name. contains then runs a binary search
 * over the result, which must be ordered by first and non-overlapping, for example after sorting
 * with compareTo.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.load.CharEntities;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final 
class CharRange implements Comparable<CharRange>
{
    public final char first;
    public final char last;

    public
    CharRange(char c)
    {
	this(c, c);
    }

    public
    CharRange(char first, char last)
    {
	// Reversed bounds throw here, while fromString returns null for them instead.
	if (last < first)
	{
	    throw new IllegalArgumentException(
		"invalid range 0x" + 
		Integer.toHexString(first) +
		":0x" + 
		Integer.toHexString(last));
	}

	this.first = first;
	this.last = last;
    }

    public char
    getFirst()
    {
	return first;
    }

    public char
    getLast()
    {
	return last;
    }

    // Comparable ---------------------------------------------------

    public int
    compareTo(CharRange r)
    {
	// Both chars widen to int, so the difference cannot overflow; ranges are ordered by first
	// only.
	return first - r.first;
    }

    // Parsing ------------------------------------------------------

    public static CharRange[]
    parseRanges(String s)
    {
	ArrayList<CharRange> l = new ArrayList<CharRange>();

	StringTokenizer st = new StringTokenizer(s);
	while (st.hasMoreTokens())
	{
	    CharRange r = fromString(st.nextToken());
	    // Any bad token makes the whole result null. For example, "0x41:0x5A 0x" gives null
	    // because "0x" falls to the octal branch and fails.
	    if (r == null)
		return null;

	    l.add(r);
	}

	CharRange[] ranges = new CharRange[l.size()];
	l.toArray(ranges);

	return ranges;
    }

    public static CharRange
    fromString(String s)
    {
	int first, last;
	int i = s.indexOf(':');

	if (i < 0)
	{
	    first = last = parseChar(s);
	}
	else
	{
	    first = parseChar(s.substring(0, i));
	    last = parseChar(s.substring(i + 1));
	}

	if (first < 0 || last < 0)
	    return null;

	if (first > last)
	    return null;

	return new CharRange((char) first, (char) last);
    }

    public static int
    parseChar(String s)
    {
	int len = s.length();
	if (len == 0)
	    return -1;

	int c = -1;
	char firstc = s.charAt(0);

	// For example, "0x20" and "040" both give 32, "0" gives 0, and "32" is read as decimal 32.
	if (firstc == '0')
	{
	    if (len > 1)
	    {
		if (len > 2 && 
		    (s.charAt(1) == 'x' || s.charAt(1) == 'X'))
		{
		    // hexadecimal.

		    try
		    {		
			c = Integer.parseInt(s.substring(2), 16);
		    }
		    catch (NumberFormatException e)
		    {}
		}
		else
		{
		    // octal.

		    try
		    {
			c = Integer.parseInt(s.substring(1), 8);
		    }
		    catch (NumberFormatException e)
		    {}
		}
	    }
	    else
	    {
		// zero.

		c = 0;
	    }
	}
	else if (Character.isDigit(firstc))
	{
	    // decimal.

	    try
	    {		
		c = Integer.parseInt(s);
	    }
	    catch (NumberFormatException e)
	    {}
	}
	else
	{
	    // entity name i.e. amp, nbsp, etc.
	    c = CharEntities.getDocBookInstance().getChar(s);
	}

	// Results outside 0 to 0xFFFF, including -1 from a failed parse, become -1 because they do not
	// fit in a char.
	if (c < 0 || c > 0xFFFF)
	    return -1;
	else
	    return c;
    }

    public static boolean
    contains(CharRange[] ranges, char c)
    {
	// Dichotomic search.

	int first = 0;
	int last = ranges.length - 1;

	// Each step halves the window. A char above the centre range's last goes right, a char below
	// its first goes left, and otherwise it is inside. An empty array returns false at once.
	while (first <= last)
	{
	    int center = (first + last) / 2;

	    CharRange r = ranges[center];
	    if (c > r.last)
		first = center + 1;
	    else if (c < r.first)
		last = center - 1;
	    else
		return true;
	}

	return false;
    }
}
