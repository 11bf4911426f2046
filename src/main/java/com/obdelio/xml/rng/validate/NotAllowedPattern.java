package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.IdentityHashMap;

/**
 * Singleton for the notAllowed pattern: it matches nothing, not even the empty sequence, so
 * every derivative of it is itself (the default of Pattern).
 */
final class NotAllowedPattern extends Pattern
{
    public static final NotAllowedPattern INSTANCE = new NotAllowedPattern();

    private NotAllowedPattern()
    {
        // Not nullable, because notAllowed does not match the empty sequence either.
        super(false);
    }

    public void toString(int indent, NamespaceToPrefixes context,
                         StringBuffer buffer)
    {
        buffer.append("notAllowed");
    }

    /**
     * Nothing lies below notAllowed, so scan records nothing and returns 0.
     */
    protected int scan(PatternStack ancestors, IdentityHashMap attributeFieldToRequired,
                       IdentityHashMap childElementFields)
    {
        return 0;
    }

    protected int getComplexity(boolean resolvePattern)
    {
        return NOT_ALLOWED_COMPLEXITY;
    }

    /**
     * Nothing can be generated for a pattern which matches nothing.
     */
    protected boolean expand(int flags, ItemList items)
    {
        return false;
    }
}
