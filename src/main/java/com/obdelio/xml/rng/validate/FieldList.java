/*
 * A growable array of fields, in which size counts the used slots and list may hold more slots
 * than that.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Field;

final class FieldList
{
    public int size;
    public Field[] list;

    public FieldList()
    {
        size = 0;
        list = new Field[1];
    }

    public void add(Field field)
    {
        // Capacity starts at 1 and doubles whenever the array is full: 1, 2, 4, and so on.
        if (size == list.length) {
            Field[] tmp = new Field[2 * list.length];
            if (size > 0) {
                System.arraycopy(list, 0, tmp, 0, size);
            }
            list = tmp;
        }

        list[size++] = field;
    }
}
