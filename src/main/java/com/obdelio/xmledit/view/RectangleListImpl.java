/*
 * Growable RectangleList that keeps and reuses its Rectangle objects, and readers iterate list
 * directly up to size. After removeAll, each append overwrites a Rectangle that an earlier reader
 * may still hold.
 */
package com.obdelio.xmledit.view;

import java.awt.Rectangle;

public final class RectangleListImpl implements RectangleList
{
    public int size;
    public Rectangle[] list;

    public RectangleListImpl()
    {
        size = 0;
        list = new Rectangle[0];
    }

    public void appendRectangle(int x, int y, int width, int height)
    {
        if (size + 1 > list.length) {
            // Capacity starts at 10 and then doubles. Every new slot gets a Rectangle, so
            // list[size] is never null.
            int newCapacity = Math.max(10, 2 * list.length);
            Rectangle[] newList = new Rectangle[newCapacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            for (int i = size; i < newCapacity; ++i) {
                newList[i] = new Rectangle();
            }

            list = newList;
        }

        Rectangle r = list[size++];
        r.x = x;
        r.y = y;
        r.width = width;
        r.height = height;
    }

    public void removeAll()
    {
        // Storage is trimmed back to 100 slots only when more than 100 were in use. Otherwise the
        // array and its Rectangles are kept.
        if (size > CAPACITY_LIMIT) {
            Rectangle[] newList = new Rectangle[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
            list = newList;
        }

        size = 0;
    }

    private static final int CAPACITY_LIMIT = 100;
}
