package com.obdelio.util;

/**
 * A {@link LinearHashtable} whose keys are compared using <code>==</code>
 * rather than <code>equals</code>. Suits keys which are unique objects, such
 * as names and namespaces.
 */
public class IdentityLinearHashtable<K,V> extends LinearHashtable<K,V>
{
    private static final long serialVersionUID = 1L;

    public IdentityLinearHashtable()
    {
        super();
    }

    public IdentityLinearHashtable(int capacity)
    {
        super(capacity);
    }

    /**
     * Must agree with sameKey: identical objects always share an identity hash, whatever their
     * equals says.
     */
    protected int hashKey(Object key)
    {
        return System.identityHashCode(key);
    }

    protected boolean sameKey(Object key, Object storedKey)
    {
        return key == storedKey;
    }
}
