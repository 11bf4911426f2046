/*
 * Growable Name list whose array doubles when full, starting at capacity one; clear resets size
 * but keeps the array and its old references.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

final class NameList
{
    public int size;
    public Name[] list;

    public NameList()
    {
        size = 0;
        list = new Name[1];
    }

    public void add(Name name)
    {
        if (size == list.length) {
            Name[] newList = new Name[2 * list.length];
            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }
            list = newList;
        }

        list[size++] = name;
    }

    public void clear()
    {
        size = 0;
    }
}
