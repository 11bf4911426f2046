package com.obdelio.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash table using open addressing with linear probing, compact and fast
 * for small tables. Keys are compared using <code>equals</code>.
 * <p>
 * Keys and values are stored side by side in {@link #table}: the key of a
 * slot at an even index, its value at the following odd index. An empty
 * slot has a <code>null</code> key, so <code>null</code> keys are not
 * allowed. The iterators return the entries in slot order.
 */
public class LinearHashtable<K,V> implements Cloneable, Serializable
{
    /**
     * Keys at even indices, each followed by its value. A <code>null</code>
     * key marks an empty slot. The number of slots is a power of 2.
     */
    protected Object[] table;

    /** Number of entries. */
    protected int count;

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a table able to hold a few entries before it needs to
     * grow.
     */
    public LinearHashtable()
    {
        this(3);
    }

    /**
     * Constructs a table able to hold <code>capacity</code> entries before
     * it needs to grow.
     */
    public LinearHashtable(int capacity)
    {
        // Two array cells per slot: capacity 3 gives 4 slots, an 8-long array.
        table = new Object[2 * slotCountFor(capacity)];
    }

    // Smallest power of 2 keeping the table at most 3/4 full.
    private static int slotCountFor(int capacity)
    {
        int slots = 4;
        // E.g. capacity 6: 24 > 12 doubles to 8 slots, then 24 > 24 fails, so 8 slots.
        while (4 * capacity > 3 * slots) {
            slots *= 2;
        }
        return slots;
    }

    /**
     * Returns the hash code of <code>key</code>. The identity hash table
     * redefines this, together with {@link #sameKey}.
     */
    protected int hashKey(Object key)
    {
        return key.hashCode();
    }

    /**
     * Returns true if <code>key</code> designates the same entry as
     * <code>storedKey</code>.
     */
    protected boolean sameKey(Object key, Object storedKey)
    {
        return key.equals(storedKey);
    }

    // Index (even) of the slot where the search for key starts.
    private int startIndex(Object key, int tableLength)
    {
        int h = hashKey(key);
        // Folds the high bits into the low ones, which alone choose the slot.
        h ^= (h >>> 16);
        // The slot count is a power of 2, so the mask keeps even a negative h in range; e.g. 8
        // slots and h 13 give slot 5, index 10.
        return 2 * (h & ((tableLength >> 1) - 1));
    }

    // Index (even) of the slot holding key, or -1.
    private int find(Object key)
    {
        Object[] t = table;
        int len = t.length;
        int i = startIndex(key, len);

        Object k;
        // Ends because put keeps at least one slot empty.
        while ((k = t[i]) != null) {
            // The == test spares an equals call when the very same key object is passed.
            if (k == key || sameKey(key, k)) {
                return i;
            }
            // Steps to the next slot, wrapping from the last one to index 0.
            i = (i + 2) & (len - 1);
        }
        return -1;
    }

    /**
     * Returns the number of entries.
     */
    public int size()
    {
        return count;
    }

    /**
     * Returns true if this table contains an entry for <code>key</code>.
     */
    public boolean containsKey(Object key)
    {
        return find(key) >= 0;
    }

    /**
     * Returns the value associated to <code>key</code>, or
     * <code>null</code> if there is none.
     */
    @SuppressWarnings("unchecked")
    public V get(Object key)
    {
        int i = find(key);
        // A null result also comes from a key mapped to null.
        return (i < 0) ? null : (V) table[i + 1];
    }

    /**
     * Associates <code>value</code> to <code>key</code> (which must not be
     * <code>null</code>).
     *
     * @return the value previously associated to <code>key</code>, or
     * <code>null</code> if there was none
     */
    @SuppressWarnings("unchecked")
    public V put(K key, V value)
    {
        int i = find(key);
        if (i >= 0) {
            V old = (V) table[i + 1];
            table[i + 1] = value;
            return old;
        }

        // Grows before inserting so the table stays at most 3/4 full; e.g. with 4 slots, adding a
        // fourth entry doubles to 8 slots.
        if (4 * (count + 1) > 3 * (table.length >> 1)) {
            rehash(2 * table.length);
        }

        Object[] t = table;
        int len = t.length;
        // Recomputed because the table may have just grown.
        i = startIndex(key, len);
        while (t[i] != null) {
            i = (i + 2) & (len - 1);
        }
        t[i] = key;
        t[i + 1] = value;
        ++count;
        return null;
    }

    // A key's hash code may change from one run to the next (a Name hashes its namespace by
    // identity): a table read back places its entries anew.
    private void readObject(java.io.ObjectInputStream in)
        throws java.io.IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Same length; only positions change, and count is kept.
        rehash(table.length);
    }

    private void rehash(int newLength)
    {
        Object[] old = table;
        Object[] t = new Object[newLength];

        for (int j = 0; j < old.length; j += 2) {
            Object key = old[j];
            if (key != null) {
                int i = startIndex(key, newLength);
                while (t[i] != null) {
                    i = (i + 2) & (newLength - 1);
                }
                t[i] = key;
                t[i + 1] = old[j + 1];
            }
        }

        table = t;
    }

    /**
     * Removes the entry for <code>key</code>.
     *
     * @return the value which was associated to <code>key</code>, or
     * <code>null</code> if there was none
     */
    @SuppressWarnings("unchecked")
    public V remove(Object key)
    {
        int i = find(key);
        if (i < 0) {
            return null;
        }

        Object[] t = table;
        int len = t.length;
        V old = (V) t[i + 1];

        // Entries following the emptied slot in the same probe run are
        // moved back into it when their start slot does not lie after the
        // hole (cyclically), so that every entry stays reachable from its
        // start slot.
        int hole = i;
        int j = i;
        for (;;) {
            j = (j + 2) & (len - 1);
            Object k = t[j];
            if (k == null) {
                break;
            }

            int start = startIndex(k, len);
            // The entry at j may fill the hole only if its start slot is not cyclically within
            // (hole, j]; e.g. hole 2 and j 6: start 4 stays, start 0 or 2 moves.
            boolean movable = (hole <= j)
                ? (start <= hole || start > j)
                : (start <= hole && start > j);
            if (movable) {
                t[hole] = k;
                t[hole + 1] = t[j + 1];
                hole = j;
            }
        }
        // The last hole left by the moves becomes the empty slot.
        t[hole] = null;
        t[hole + 1] = null;
        --count;

        return old;
    }

    /**
     * Removes all the entries.
     */
    public void clear()
    {
        Object[] t = table;
        // Keeps the array length, so a cleared table stays as large as it grew.
        for (int i = 0; i < t.length; ++i) {
            t[i] = null;
        }
        count = 0;
    }

    /**
     * Returns an iterator over the keys.
     */
    public Iterator<K> keys()
    {
        return new SlotIterator<K>(0);
    }

    /**
     * Returns an iterator over the values.
     */
    public Iterator<V> elements()
    {
        return new SlotIterator<V>(1);
    }

    /**
     * Returns an iterator over the entries.
     */
    public Iterator<KeyValuePair<K,V>> entries()
    {
        return new SlotIterator<KeyValuePair<K,V>>(-1);
    }

    /**
     * Copies the keys into <code>array</code>, which must be at least
     * {@link #size} long.
     */
    public void copyKeysInto(Object[] array)
    {
        copyInto(array, 0);
    }

    /**
     * Copies the values into <code>array</code>, which must be at least
     * {@link #size} long.
     */
    public void copyElementsInto(Object[] array)
    {
        copyInto(array, 1);
    }

    private void copyInto(Object[] array, int offset)
    {
        Object[] t = table;
        int j = 0;
        for (int i = 0; i < t.length; i += 2) {
            if (t[i] != null) {
                // Keys and values come out in the same slot order, so the two copies line up index
                // by index.
                array[j++] = t[i + offset];
            }
        }
    }

    /**
     * Returns the internal table: keys at even indices, each followed by
     * its value; a <code>null</code> key marks an empty slot. Not a copy.
     */
    public Object[] getKeyValueTable()
    {
        return table;
    }

    /**
     * Returns a copy of this table. Keys and values themselves are not
     * copied.
     */
    public Object clone()
    {
        try {
            @SuppressWarnings("unchecked")
            LinearHashtable<K,V> copy = (LinearHashtable<K,V>) super.clone();
            // The array is copied so the two tables change independently; count comes from
            // super.clone.
            copy.table = table.clone();
            return copy;
        } catch (CloneNotSupportedException cannotHappen) {
            throw new InternalError(cannotHappen);
        }
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder("{");
        Object[] t = table;
        for (int i = 0; i < t.length; i += 2) {
            if (t[i] != null) {
                if (buffer.length() > 1) {
                    buffer.append(", ");
                }
                buffer.append(t[i]).append('=').append(t[i + 1]);
            }
        }
        return buffer.append('}').toString();
    }

    // -----------------------------------------------------------------------

    // Iterates over the occupied slots: what = 0 returns the keys, 1 the
    // values, -1 a KeyValuePair.
    private final class SlotIterator<T> implements Iterator<T>
    {
        /**
         * Bound to the array at creation: a later rehash leaves the iterator on the old array,
         * while writes that do not grow the table show through.
         */
        private final Object[] slots = table;
        private final int what;
        private int next;

        SlotIterator(int what)
        {
            this.what = what;
            next = skip(0);
        }

        private int skip(int i)
        {
            while (i < slots.length && slots[i] == null) {
                i += 2;
            }
            return i;
        }

        public boolean hasNext()
        {
            return next < slots.length;
        }

        @SuppressWarnings("unchecked")
        public T next()
        {
            if (next >= slots.length) {
                throw new NoSuchElementException();
            }

            int i = next;
            // Moves to the next occupied slot before returning, so hasNext is already up to date.
            next = skip(i + 2);

            if (what < 0) {
                return (T) new KeyValuePair<Object,Object>(slots[i],
                                                           slots[i + 1]);
            }
            // what is 0 or 1 here, selecting the key or its value.
            return (T) slots[i + what];
        }
    }
}
