/*
 * Checks StringList's static array helpers: case-sensitive and case-insensitive search, and adding
 * or removing elements. Changes return new arrays and leave the given array as it was.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringListTest
{
    @Test
    public void searching()
    {
        String[] list = {"a", "B", "a"};
        // indexOf returns the first occurrence and compares case-sensitively, so "b" is not found
        // next to "B".
        assertEquals(0, StringList.indexOf(list, "a"));
        assertEquals(-1, StringList.indexOf(list, "b"));
        assertTrue(StringList.containsIgnoreCase(list, "b"));
        assertFalse(StringList.contains(list, "b"));
    }

    @Test
    public void modifyingReturnsNewArrays()
    {
        String[] list = {"a", "b", "a"};

        assertArrayEquals(new String[] {"a", "b", "a", "c"}, StringList.append(list, "c"));
        assertArrayEquals(new String[] {"c", "a", "b", "a"}, StringList.prepend(list, "c"));
        // Removes the element at index 1, the "b".
        assertArrayEquals(new String[] {"a", "a"}, StringList.removeAt(list, 1));
        // Every occurrence is removed.
        assertArrayEquals(new String[] {"b"}, StringList.remove(list, "a"));
        // When nothing is removed, the same array instance is returned rather than a copy.
        assertSame(list, StringList.remove(list, "z"));
        // None of the calls above changed the original array.
        assertArrayEquals(new String[] {"a", "b", "a"}, list);
    }
}
