/*
 * Growable String array that callers read directly through list and size.
 */
package com.obdelio.xmleditapp.linktype;

public final class StringList
{
    public String[] list = new String[1];
    public int      size;

    public StringList()
    {}

    public void add(String s)
    {
        int n = list.length;
        // Doubles when an add would reach the end, so the first add grows the array from 1 to 2.
        if ((size + 1) >= n) {
            String[] temp = new String[2 * n];
            System.arraycopy(list, 0, temp, 0, size);
            list = temp;
        }
        
        list[size++] = s;
    }

    public void clear()
    {
        size = 0;
    }
}
