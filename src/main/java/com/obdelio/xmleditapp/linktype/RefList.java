/*
 * Growable flat array of URL/String pairs, stored at even and odd indexes and read directly
 * through list and size.
 */
package com.obdelio.xmleditapp.linktype;

import java.net.URL;

public final class RefList
{
    public Object[] list = new Object[2];
    public int      size;

    // Note: keys are java.net.URL objects, values are java.lang.String
    // objects.
    public void add(URL key, String value)
    {
        int n = list.length;
        // Doubles when a pair would reach the end: the first add grows the array from 2 to 4 and
        // the second from 4 to 8.
        if ((size + 2) >= n) {
            Object[] temp = new Object[2 * n];
            System.arraycopy(list, 0, temp, 0, size);
            list = temp;
        }
        
        list[size++] = key;
        list[size++] = value;
    }

    public void clear()
    {
        // Only size is reset; the array and its old references remain.
        size = 0;
    }
}
