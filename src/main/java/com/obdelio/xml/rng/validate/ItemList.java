/*
 * A growable array of items that works like FieldList and can also be truncated.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Item;

final class ItemList
{
    public int size;
    public Item[] list;

    public ItemList()
    {
        size = 0;
        list = new Item[1];
    }

    public void add(Item item)
    {
        if (size == list.length) {
            Item[] tmp = new Item[2 * list.length];
            if (size > 0) {
                System.arraycopy(list, 0, tmp, 0, size);
            }
            list = tmp;
        }

        list[size++] = item;
    }

    public void setSize(int newSize)
    {
        // Only shrinks: a negative value or one above size is ignored, and the entries past the
        // new size stay in the array.
        if (newSize >= 0 && newSize <= size) {
            size = newSize;
        }
    }
}
