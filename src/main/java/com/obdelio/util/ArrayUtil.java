package com.obdelio.util;

import java.lang.reflect.Array;

/**
 * Static methods working on arrays. Every method that returns a new array
 * gives it the component type of the array passed in, so that the result
 * may be cast back to the original array type.
 */
public final class ArrayUtil
{
    private ArrayUtil() {}

    /**
     * Returns an array of the same component type as <code>array</code>
     * containing its first <code>size</code> items. Returns
     * <code>array</code> itself when its length already is <code>size</code>.
     */
    public static <T> T[] trimToSize(T[] array, int size)
    {
        // The same instance comes back, not a copy, so later writes to the result also change the
        // argument.
        if (array.length == size) {
            return array;
        }

        T[] newArray = newArray(array, size);
        // A size larger than array.length gives a longer array whose extra slots stay null.
        System.arraycopy(array, 0, newArray, 0, Math.min(size, array.length));
        return newArray;
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> added at
     * its end.
     */
    public static <T> T[] append(T[] array, T item)
    {
        return insert(array, array.length, item);
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> added at
     * its beginning.
     */
    public static <T> T[] prepend(T[] array, T item)
    {
        return insert(array, 0, item);
    }

    /**
     * Returns a copy of <code>array</code> with <code>item</code> inserted
     * at position <code>index</code> (0 to <code>array.length</code>).
     */
    public static <T> T[] insert(T[] array, int index, T item)
    {
        // index must be 0 to array.length, or arraycopy throws IndexOutOfBoundsException.
        T[] newArray = newArray(array, array.length + 1);
        System.arraycopy(array, 0, newArray, 0, index);
        newArray[index] = item;
        System.arraycopy(array, index, newArray, index + 1,
                         array.length - index);
        return newArray;
    }

    /**
     * Returns a copy of <code>array</code> with all the <code>items</code>
     * inserted at position <code>index</code> (0 to
     * <code>array.length</code>), in their order.
     */
    public static <T> T[] insert(T[] array, int index, T[] items)
    {
        T[] newArray = newArray(array, array.length + items.length);
        // items is copied as a block, so its order is kept: inserting {x, y} at 1 into {a, b}
        // gives {a, x, y, b}.
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(items, 0, newArray, index, items.length);
        System.arraycopy(array, index, newArray, index + items.length,
                         array.length - index);
        return newArray;
    }

    /**
     * Returns a copy of <code>array</code> without the item at position
     * <code>index</code>.
     */
    public static <T> T[] removeAt(T[] array, int index)
    {
        return removeAt(array, index, 1);
    }

    /**
     * Returns a copy of <code>array</code> without the <code>count</code>
     * items starting at position <code>index</code>.
     */
    public static <T> T[] removeAt(T[] array, int index, int count)
    {
        // index + count must not exceed array.length. For example, removing 2 at 1 from {a, b, c,
        // d} gives {a, d}.
        T[] newArray = newArray(array, array.length - count);
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + count, newArray, index,
                         array.length - index - count);
        return newArray;
    }

    /**
     * Returns a copy of <code>array</code> without the first item equal to
     * <code>item</code>, or <code>array</code> itself when no item is equal
     * to it.
     *
     * @see #indexOf
     */
    public static <T> T[] remove(T[] array, Object item)
    {
        int index = indexOf(array, item);
        // Only the first equal item is removed, and duplicates after it stay.
        return (index < 0) ? array : removeAt(array, index);
    }

    /**
     * Returns the index of the first item of <code>array</code> which is
     * <code>item</code> itself (compared using <code>==</code>), or -1 if
     * there is none.
     *
     * @see #indexOf
     */
    public static int find(Object[] array, Object item)
    {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first item of <code>array</code> which is
     * equal to <code>item</code> (see {@link ObjectUtil#equals}), or -1 if
     * there is none.
     *
     * @see #find
     */
    public static int indexOf(Object[] array, Object item)
    {
        for (int i = 0; i < array.length; ++i) {
            if (ObjectUtil.equals(array[i], item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the items of <code>array</code> from position
     * <code>start</code> to its end.
     */
    public static <T> T[] subArray(T[] array, int start)
    {
        return subArray(array, start, array.length);
    }

    /**
     * Returns a copy of the items of <code>array</code> from position
     * <code>start</code> (inclusive) to position <code>end</code>
     * (exclusive).
     */
    public static <T> T[] subArray(T[] array, int start, int end)
    {
        T[] newArray = newArray(array, end - start);
        // start must be at most end. An equal pair gives an empty array.
        System.arraycopy(array, start, newArray, 0, end - start);
        return newArray;
    }

    /**
     * Reverses the order of the items of <code>array</code> in place.
     */
    public static void reverse(Object[] array)
    {
        // The walk stops at the middle, so in an odd-length array the middle item stays in place.
        for (int i = 0, j = array.length - 1; i < j; ++i, --j) {
            Object swap = array[i];
            array[i] = array[j];
            array[j] = swap;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(T[] array, int length)
    {
        // The runtime component type is used, not T's erasure, so a String[] argument yields a
        // real String[].
        return (T[]) Array.newInstance(array.getClass().getComponentType(),
                                       length);
    }
}
