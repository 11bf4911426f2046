package com.obdelio.xmleditapp.linktype;

/**
 * Represents an {@link Anchor anchor}.
 */
public final class Anchor
{
    public final LinkType type;

    public final String name;

    /**
     * Creates an anchor.
     *
     * @param type link type to which the anchor belongs
     *
     * @param name name of the anchor
     */
    public Anchor(LinkType type, String name)
    {
        assert type != null && name != null;

        this.type = type;
        this.name = name;
    }

    public int hashCode()
    {
        // Hashes the identity of type to match the == test in equals, so two distinct LinkType
        // objects with equal names still give different anchors.
        return System.identityHashCode(type) ^ name.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof Anchor))
            return false;

        Anchor other = (Anchor) obj;

        return this.type == other.type &&
               this.name.equals(other.name);
    }
}
