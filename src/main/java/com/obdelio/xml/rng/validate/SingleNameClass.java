/*
 * Name class that matches exactly one Name, compared by reference identity rather than by equals.
 * hashCode and equals follow the same identity rule, so two instances wrapping the same Name
 * object are equal. It formats as that name's label and reports that single name to visitors.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class SingleNameClass extends NameClassBase
{
    public Name name;

    public SingleNameClass(Name name)
    {
        this.name = name;
    }

    public int hashCode()
    {
        // The identity hash agrees with the == tests in equals and containsName; two distinct Name
        // objects never match, whatever their content.
        return System.identityHashCode(name);
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof SingleNameClass) {
            return this.name == ((SingleNameClass) o).name;
        } else {
            return false;
        }
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        buffer.append(name.format(colon, namespaceToPrefixes));
    }

    public void accept(NameClassVisitor visitor)
    {
        visitor.visitName(name);
    }

    // ---------------------------------------------------------------
    // <name>
    // ---------------------------------------------------------------

    public Name getInstance()
    {
        return name;
    }

    public boolean containsName(Name other)
    {
        return (this.name == other);
    }
}
