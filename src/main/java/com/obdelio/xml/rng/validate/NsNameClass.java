/*
 * Name class matching any name whose namespace is one given Namespace object; equality, hashing
 * and membership all compare that namespace by identity, not by equals.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Name class that matches all the names of a namespace.
 */
final class NsNameClass extends NameClassBase
{
    public Namespace namespace;

    public NsNameClass(Namespace namespace)
    {
        this.namespace = namespace;
    }

    /**
     * Identity hash of the namespace, which agrees with equals because equals also compares the
     * namespace by identity.
     */
    public int hashCode()
    {
        return System.identityHashCode(namespace);
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof NsNameClass &&
                ((NsNameClass) obj).namespace == namespace);
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaceToPrefixes,
                        StringBuffer buffer)
    {
        // Labelled as the namespace paired with the ANY_LOCAL_PART local part, formatted with or
        // without a prefix according to colon.
        buffer.append(Name.get(namespace, Name.ANY_LOCAL_PART).format(
                          colon, namespaceToPrefixes));
    }

    public void accept(NameClassVisitor visitor)
    {
        visitor.visitNsName(namespace);
    }

    public Name getInstance()
    {
        // The sample pairs the namespace with NOT_A_LOCAL_PART; containsName checks only the
        // namespace, so this sample is always contained.
        return Name.get(namespace, Name.NOT_A_LOCAL_PART);
    }

    public boolean containsName(Name name)
    {
        return (name.namespace == namespace);
    }
}
