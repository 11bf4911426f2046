/*
 * Abstract base for data-like patterns. Any text derivative of one of these patterns is the empty
 * pattern, so a single text match satisfies it, while simplify turns it into notAllowed. expand
 * adds a text item to an item list only when the list does not already end in one, so runs of data
 * patterns yield a single text item.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.TextItem;

import java.util.IdentityHashMap;

/**
 * This class captures the semantics of the data pattern.
 */
abstract class AnyDataPattern extends Pattern
{
    protected AnyDataPattern()
    {
        super(false);
    }

    public Pattern textDeriv(boolean whitespacePreserve, Builder builder)
    {
        return EmptyPattern.INSTANCE;
    }

    public Pattern textDeriv(Builder builder)
    {
        return EmptyPattern.INSTANCE;
    }

    // Pattern."private" hereafter.

    protected int scan(PatternStack path, IdentityHashMap attributeFieldToRequired,
		       IdentityHashMap childElementFields)
    {
        return 1;
    }

    protected Pattern simplify(Builder builder)
    {
        return NotAllowedPattern.INSTANCE;
    }

    protected Pattern findDataPattern()
    {
        return this;
    }

    protected int getComplexity(final boolean resolvePattern)
    {
        // Fixed score of 2, far below the minimum of 100 that an attribute field reports.
        return 2;
    }

    protected boolean expand(int flags, ItemList list)
    {
        // Avoid two consecutive text items.
        if (list.size == 0 || 
            list.list[list.size - 1] != TextItem.INSTANCE) {
            list.add(TextItem.INSTANCE);
        }
        return true;
    }
}
