/*
 * Growable object list whose size and backing array are public, so callers read list[0..size)
 * directly; capacity doubles whenever it is full.
 */
package com.obdelio.xml.wxs.validate;

final class SimpleList
{
    public int size;
    public Object[] list;

    public SimpleList()
    {
	size = 0;
	list = new Object[1];
    }

    public void add(Object value)
    {
	if (size == list.length) {
	    Object[] list2 = new Object[2 * list.length];

	    if (size > 0) {
		System.arraycopy(list, 0, list2, 0, size);
	    }

	    list = list2;
	}

	list[size++] = value;
    }

    public void clear()
    {
	size = 0;
    }
}
