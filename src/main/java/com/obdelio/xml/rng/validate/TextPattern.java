/*
 * Singleton for the text pattern, which matches the empty sequence and any amount of text.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.TextItem;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.IdentityHashMap;

final class TextPattern extends Pattern
{
    public static final TextPattern INSTANCE = new TextPattern();

    private TextPattern()
    {
        super(true);
    }

    public void toString(int indent, NamespaceToPrefixes namespaceToPrefixes,
                         StringBuffer buffer)
    {
        buffer.append("text");
    }

    public Pattern textDeriv(Builder builder)
    {
        // Text after text is still text, so the derivative is this same singleton.
        return INSTANCE;
    }

    protected int scan(PatternStack ancestors,
                       IdentityHashMap attributeFieldToRequired, IdentityHashMap childElementFields)
    {
        return 3;
    }

    protected int getComplexity(boolean resolvePattern)
    {
        // Same value as TEXT_COMPLEXITY.
        return 1;
    }

    protected boolean expand(int flags, ItemList items)
    {
        // Consecutive text contributes a single TextItem; expansion of text never fails.
        if (items.size == 0 ||
            items.list[items.size-1] != TextItem.INSTANCE) {
            items.add(TextItem.INSTANCE);
        }

        return true;
    }
}
