package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;

/**
 * The Inclusion of the nodes which are the replacement of a reference to a
 * parsed general entity (<tt>&amp;name;</tt>).
 */
public final class EntityRef
    implements Inclusion
{
    /**
     * Name of the referenced entity.
     */
    public final String name;

    /**
     * Origin of the referenced entity (see {@link EntityDecl#origin}).
     */
    public final String origin;

    public EntityRef(String name, String origin)
    {
        // The origin tells apart references to entities that share a name but were declared
        // differently.
        this.name = name;
        this.origin = origin;
    }

    public String toString()
    {
        // Shows only the name, so references to different origins print the same.
        return "&" + name + ";";
    }
}
