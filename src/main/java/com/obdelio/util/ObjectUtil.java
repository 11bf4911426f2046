package com.obdelio.util;

/**
 * Static methods working on any object.
 */
public final class ObjectUtil
{
    private ObjectUtil() {}

    /**
     * Returns true if both objects are null or if <code>a.equals(b)</code>.
     */
    public static boolean equals(Object a, Object b)
    {
        // When a is not null, a's own equals decides, including for a null b.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
