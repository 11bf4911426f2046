package com.obdelio.util;

/**
 * Static helpers working on arrays of strings used as small immutable lists. The methods which
 * "modify" a list never change it: they return a new array.
 */
public final class StringList
{
    /**
     * A shared empty list.
     */
    public static final String[] EMPTY_LIST = new String[0];

    private StringList() {}

    /**
     * Returns the index of the first item of list equal to s (both may be <code>null</code>),
     * or -1 if there is none.
     */
    public static int indexOf(String[] list, String s)
    {
        for (int i = 0; i < list.length; ++i) {
            String item = list[i];
            if (item == null ? s == null : item.equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tests whether list contains an item equal to s.
     */
    public static boolean contains(String[] list, String s)
    {
        return indexOf(list, s) >= 0;
    }

    /**
     * Tests whether list contains an item equal to s, ignoring case.
     */
    public static boolean containsIgnoreCase(String[] list, String s)
    {
        for (String item : list) {
            // A null s matches nothing, since equalsIgnoreCase(null) is false.
            if (item != null && item.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list made of the items of list followed by s.
     */
    public static String[] append(String[] list, String s)
    {
        int n = list.length;
        String[] result = new String[n + 1];
        // list must not be null; a null s is added as an item.
        System.arraycopy(list, 0, result, 0, n);
        result[n] = s;
        return result;
    }

    /**
     * Returns a new list made of s followed by the items of list.
     */
    public static String[] prepend(String[] list, String s)
    {
        int n = list.length;
        String[] result = new String[n + 1];
        result[0] = s;
        System.arraycopy(list, 0, result, 1, n);
        return result;
    }

    /**
     * Returns a new list made of the items of list without the one at index.
     */
    public static String[] removeAt(String[] list, int index)
    {
        int n = list.length;
        // index must be within 0 and length - 1; an empty list or an index out of range throws.
        String[] result = new String[n - 1];
        System.arraycopy(list, 0, result, 0, index);
        System.arraycopy(list, index + 1, result, index, n - 1 - index);
        return result;
    }

    /**
     * Returns list without its items equal to s. When list contains no such item, list itself
     * is returned.
     */
    public static String[] remove(String[] list, String s)
    {
        int index;
        // Each removal copies the array and scans again from the start. When nothing matches, no
        // array is allocated.
        while ((index = indexOf(list, s)) >= 0) {
            list = removeAt(list, index);
        }
        return list;
    }
}
