package com.obdelio.util;

/**
 * A key and its value, as returned by the iterators over tables of
 * properties.
 */
public final class KeyValuePair<K,V>
{
    /** The key. */
    public final K key;

    /** The value associated to {@link #key}. */
    public final V value;

    /**
     * Neither argument is checked, so a null key or value is kept as is.
     */
    public KeyValuePair(K key, V value)
    {
        this.key = key;
        this.value = value;
    }

    public String toString()
    {
        return key + "=" + value;
    }
}
