/*
 * Checks ArrayUtil's array operations, which return arrays of the input's runtime component type,
 * copying except where nothing changes, and leave the input untouched. The two search methods
 * differ in how they compare.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import java.net.URL;
import org.junit.Test;

public class ArrayUtilTest
{
    @Test
    public void resultsKeepTheComponentType()
    {
        String[] a = { "a", "b", "c", "d" };

        String[] trimmed = ArrayUtil.trimToSize(a, 2);
        assertArrayEquals(new String[] { "a", "b" }, trimmed);
        // Trimming to the current length returns the array itself rather than a copy.
        assertSame(a, ArrayUtil.trimToSize(a, 4));

        // Callers cast the result back from Object[].
        Object[] asObjects = a;
        // Passed as Object[], the result is still a String[], so a caller's cast back to String[]
        // works.
        assertEquals(String[].class,
                     ArrayUtil.trimToSize(asObjects, 3).getClass());
        assertEquals(String[].class,
                     ArrayUtil.append(asObjects, "e").getClass());
        assertEquals(String[].class,
                     ArrayUtil.removeAt(asObjects, 0).getClass());
        assertEquals(String[].class,
                     ArrayUtil.subArray(asObjects, 1).getClass());
    }

    @Test
    public void insertionAndRemoval()
    {
        String[] a = { "b", "c" };

        assertArrayEquals(new String[] { "b", "c", "d" },
                          ArrayUtil.append(a, "d"));
        assertArrayEquals(new String[] { "a", "b", "c" },
                          ArrayUtil.prepend(a, "a"));
        assertArrayEquals(new String[] { "b", "x", "c" },
                          ArrayUtil.insert(a, 1, "x"));
        assertArrayEquals(new String[] { "b", "x", "y", "c" },
                          ArrayUtil.insert(a, 1, new String[] { "x", "y" }));
        // None of the calls above changed a.
        assertArrayEquals(new String[] { "b", "c" }, a);

        String[] b = { "0", "1", "2", "3", "4" };
        assertArrayEquals(new String[] { "0", "2", "3", "4" },
                          ArrayUtil.removeAt(b, 1));
        // Removes three elements starting at index 1: "1", "2" and "3".
        assertArrayEquals(new String[] { "0", "4" },
                          ArrayUtil.removeAt(b, 1, 3));
        assertArrayEquals(new String[] { "2", "3", "4" },
                          ArrayUtil.subArray(b, 2));
        // The end index is exclusive, so the result holds indexes 1 and 2.
        assertArrayEquals(new String[] { "1", "2" },
                          ArrayUtil.subArray(b, 1, 3));

        ArrayUtil.reverse(b);
        assertArrayEquals(new String[] { "4", "3", "2", "1", "0" }, b);
        // Odd and even lengths are both checked; with an odd length the middle element stays where
        // it is.
        String[] even = { "a", "b" };
        ArrayUtil.reverse(even);
        assertArrayEquals(new String[] { "b", "a" }, even);
    }

    @Test
    public void findIsByIdentityIndexOfByEquality() throws Exception
    {
        String x = new String("x");
        String otherX = new String("x");
        String[] a = { "a", x, null };

        assertEquals(1, ArrayUtil.find(a, x));
        // find compares by identity, so an equal but distinct string is not found; indexOf uses
        // equality and also finds null.
        assertEquals(-1, ArrayUtil.find(a, otherX));
        assertEquals(1, ArrayUtil.indexOf(a, otherX));
        assertEquals(2, ArrayUtil.indexOf(a, null));
        assertEquals(-1, ArrayUtil.indexOf(a, "z"));

        URL[] urls = { new URL("http://h/a"), new URL("http://h/b") };
        URL[] removed = ArrayUtil.remove(urls, new URL("http://h/a"));
        assertEquals(1, removed.length);
        assertEquals(new URL("http://h/b"), removed[0]);
        // Removing a value that is not present returns the same array.
        assertSame(urls, ArrayUtil.remove(urls, new URL("http://h/c")));
    }
}
