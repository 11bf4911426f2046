/*
 * Serves as the key in LoadState's tables: a component kind paired with a Name. Two keys are equal
 * only when the kinds match and the Name is the same object, and the hash is built from the kind
 * and the Name's identity hash so it agrees with equals.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.name.Name;

final class NamedComponent
{
    /**
     * Leaves type 0 and name null; LoadState uses such instances as probes and fills in both
     * fields before each lookup.
     */
    public NamedComponent()
    {}

    public NamedComponent(int type, Name name)
    {
        this.type = type;
        this.name = name;
    }

    public int hashCode()
    {
        // XOR with identityHashCode matches the == test in equals, so Name's own equals and
        // hashCode play no part.
        return (type ^ System.identityHashCode(name));
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof NamedComponent)
        {
            NamedComponent other = (NamedComponent)o;

            return (this.type==other.type && this.name==other.name);
        }
        return false;
    }

    // constants

    public static final int TYPE = 0;
    public static final int ELEMENT = 1;
    public static final int ATTRIBUTE = 2;
    public static final int GROUP = 3;
    public static final int ATTRIBUTE_GROUP = 4;
    public static final int NOTATION = 5;

    /**
     * Indexed by the kind constants above, so TYPE_NAMES[ELEMENT] is "element"; the TYPE entry
     * covers both simple and complex types.
     */
    public static final String[] TYPE_NAMES;

    static
    {
        TYPE_NAMES = new String[] {
            "simpleType|complexType", "element", "attribute",
            "group", "attributeGroup", "notation"
        };
    }

    // properties

    public int type;
    public Name name;
}
