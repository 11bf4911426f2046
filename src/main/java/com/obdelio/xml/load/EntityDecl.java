package com.obdelio.xml.load;

/**
 * The declaration of a general entity, as found in the DTD of a loaded
 * document.
 */
public final class EntityDecl
{
    /**
     * Name of the entity.
     */
    public final String name;

    /**
     * What the entity stands for: the absolute URL of an external entity,
     * the replacement text of an internal entity. Two declarations of
     * an entity having the same origin are equivalent.
     */
    public final String origin;

    public EntityDecl(String name, String origin)
    {
        this.name = name;
        this.origin = origin;
    }

    public String toString()
    {
        // For display only. The origin, URL or replacement text, is put in single quotes without
        // escaping.
        return "<!ENTITY " + name + " '" + origin + "'>";
    }
}
