package com.obdelio.xml.validate;

/**
 * Specify that a text is a valid <code>Item</code> of a
 * <code>Structure</code>.
 */

public final class TextItem
    implements Item
{
    /**
     * The class has no state, so this one shared instance stands for every text item.
     */
    public static final TextItem INSTANCE = new TextItem();
}
