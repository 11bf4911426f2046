/*
 * Pairs an attribute Entry with the AttributeSet it belongs to, ordered by set name and then
 * attribute name.
 */
package com.obdelio.xslcustom;

final class AttributeEntry implements Comparable<AttributeEntry>
{
    public final AttributeSet set;
    public final Entry attribute;
    public final static AttributeEntry[] EMPTY_LIST = new AttributeEntry[0];

    public AttributeEntry(AttributeSet set, Entry attribute)
    {
        this.set = set;
        this.attribute = attribute;
    }

    /**
     * Delegates to Name.compareTo, so entries of one set stay grouped together.
     */
    public int compareTo(AttributeEntry other)
    {
        int c = set.name.compareTo(other.set.name);
        if (c == 0)
            c = attribute.name.compareTo(other.attribute.name);
        return c;
    }
}
