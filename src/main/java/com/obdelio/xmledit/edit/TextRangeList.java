/*
 * Keeps a growable list of TextRange slots that are filled in place, so the objects are reused
 * between removeAll calls.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.TextNode;

/**
 * A list of {@link TextRange TextRange's}.
 */
public final class TextRangeList
{
    /**
     * The number of valid {@link #list} elements.
     */
    public int size;

    /**
     * Current capacity is {@code list.length}.
     */
    public TextRange[] list;

    public TextRangeList() {
        size = 0;
        list = new TextRange[0];  // CAUTION. any non-null array will do.
    }

    public void append(TextNode text, int offset, int count) {
        if (size + 1 > list.length) {
            // Capacity grows 0, 10, 20, 40 and so on.
            int newCapacity = Math.max(10, 2 * list.length);
            TextRange[] newList = new TextRange[newCapacity];
            
            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            // Every new slot is filled ahead of time, so append only overwrites fields and never
            // allocates a range itself.
            for (int i = size; i < newCapacity; ++i) {
                newList[i] = new TextRange();
            }

            list = newList;
        }

        TextRange tr = list[size++];
        tr.text = text;
        tr.offset = offset;
        tr.count = count;
    }

    final static private int CAPACITY_LIMIT = 100;

    public void removeAll() {
        // A list that held more than 100 ranges is cut back to its first 100 slot objects, and the
        // rest are released.
        if (size > CAPACITY_LIMIT) {
            TextRange[] newList = new TextRange[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
            list = newList;
        }

        size = 0;
    }
}
