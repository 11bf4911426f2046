/*
 * Name class for a namespace minus an excluded name class: a name matches when its namespace is
 * this one, compared by identity, and the exclusion does not contain it. Labels wrap the namespace
 * wildcard and the exclusion in parentheses, joined by " - ", and the visitor receives both parts
 * so it can walk into the exclusion.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Name class that matches the names of a namespace, except those of another name class.
 */
final class NsNameExceptNameClass extends NameClassBase
{
    public Namespace namespace;
    public NameClassBase nameClass;

    public NsNameExceptNameClass(Namespace namespace, NameClassBase nameClass)
    {
        this.namespace = namespace;
        this.nameClass = nameClass;
    }

    public int hashCode()
    {
        // Mixes the namespace's identity hash with the complement of the exclusion's hash; this
        // agrees with equals, which needs the same namespace instance and an equal exclusion.
        return System.identityHashCode(namespace) ^ ~nameClass.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof NsNameExceptNameClass) {
            NsNameExceptNameClass nc = (NsNameExceptNameClass) obj;
            return (namespace == nc.namespace &&
                    nameClass.equals(nc.nameClass));
        }
        return false;
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        buffer.append('(');
        buffer.append(Name.get(namespace, Name.ANY_LOCAL_PART).format(
                          colon, namespaceToPrefixes));
        buffer.append(" - ");
        nameClass.toLabel(colon, namespaceToPrefixes, buffer);
        buffer.append(')');
    }

    public void accept(NameClassVisitor visitor)
    {
        visitor.visitNsNameExcept(namespace, nameClass);
    }

    /**
     * Returns null when the excluded class also contains the sample name.
     */
    public Name getInstance()
    {
        Name name = Name.get(namespace, Name.NOT_A_LOCAL_PART);
        // For example, if the exclusion is an NsNameClass of the same namespace, it contains this
        // sample, so no instance is returned.
        return nameClass.containsName(name) ? null : name;
    }

    public boolean containsName(Name name)
    {
        // The namespace is tested first, so the exclusion is consulted only for names in this
        // namespace.
        return (name.namespace == namespace && !nameClass.containsName(name));
    }
}
