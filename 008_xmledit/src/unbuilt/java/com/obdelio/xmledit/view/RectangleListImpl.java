/*
 * A growable rectangle list that overwrites its Rectangle objects in place instead of allocating
 * new ones. Readers use list[0] to list[size - 1] directly.
 */
package com.obdelio.xmledit.view;

import java.awt.Rectangle;

/**
 * A RectangleList implementation which re-uses instances of Rectangle.
 * To be used with DocumentView.modelToView(Node,int,Node,int,
 * RectangleList).
 */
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
        // Capacity grows 0, 10, 20, 40 and so on. New slots are filled with fresh Rectangles, so
        // every slot beyond size already holds one ready to reuse.
        if (size + 1 > list.length) {
            int newCapacity = Math.max(10, 2*list.length);
            Rectangle[] newList = new Rectangle[newCapacity];

            if (size > 0) {
                System.arraycopy(list, 0, newList, 0, size);
            }

            for (int i = size; i < newCapacity; ++i) {
                newList[i] = new Rectangle();
            }

            list = newList;
        }

        Rectangle rect = list[size++];
        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;
    }

    public void removeAll()
    {
        // After a batch of more than 100 rectangles, the array is cut back to its first 100
        // entries.
        if (size > CAPACITY_LIMIT) {
            Rectangle[] newList = new Rectangle[CAPACITY_LIMIT];
            System.arraycopy(list, 0, newList, 0, CAPACITY_LIMIT);
            list = newList;
        }

        size = 0;
    }

    // Privates.

    private static final int CAPACITY_LIMIT = 100;
}
