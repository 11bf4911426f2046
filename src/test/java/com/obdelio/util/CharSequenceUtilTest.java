/*
 * Checks substring search on any CharSequence, forwards and backwards from a given index; a last
 * argument of true makes the comparison ignore case.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharSequenceUtilTest
{
    @Test
    public void indexOf()
    {
        StringBuilder chars = new StringBuilder("FooBar foobar");
        // Ignoring case, "Bar" at 3 matches; matching case, only "bar" at 10 does.
        assertEquals(3, CharSequenceUtil.indexOf(chars, "bar", 0, true));
        assertEquals(10, CharSequenceUtil.indexOf(chars, "bar", 0, false));
        assertEquals(10, CharSequenceUtil.indexOf(chars, "BAR", 4, true));
        assertEquals(-1, CharSequenceUtil.indexOf(chars, "baz", 0, true));
    }

    @Test
    public void lastIndexOf()
    {
        StringBuilder chars = new StringBuilder("abcABC");
        assertEquals(4, CharSequenceUtil.lastIndexOf(chars, "bc", 6, true));
        assertEquals(1, CharSequenceUtil.lastIndexOf(chars, "bc", 6, false));
        // Starting from 3, the "BC" at 4 is out of reach, leaving "bc" at 1.
        assertEquals(1, CharSequenceUtil.lastIndexOf(chars, "BC", 3, true));
        assertEquals(-1, CharSequenceUtil.lastIndexOf(chars, "bcd", 6, true));
    }
}
