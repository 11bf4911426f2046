/*
 * Models the empty pattern as one shared, nullable instance that prints as "empty" and adds
 * nothing when scanned, measured or expanded.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.IdentityHashMap;

final class EmptyPattern extends Pattern
{
    public static final EmptyPattern INSTANCE = new EmptyPattern();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private EmptyPattern()
    {
        super(true); // nullable;
    }

    public void toString(int indent, NamespaceToPrefixes context,
                         StringBuffer buffer)
    {
        buffer.append("empty");
    }

    protected int scan(PatternStack ancestors, IdentityHashMap attributeFieldToRequired,
                       IdentityHashMap childElementFields)
    {
        return 0;
    }

    protected int getComplexity(boolean resolvePattern)
    {
        return 0;
    }

    /**
     * Returns true while leaving items untouched.
     */
    protected boolean expand(int flags, ItemList items)
    {
        return true;
    }
}
