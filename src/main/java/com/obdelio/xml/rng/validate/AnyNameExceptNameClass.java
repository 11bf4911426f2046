/*
 * Name class that matches every name except those of the wrapped name class: containsName returns
 * the opposite of the wrapped answer. Two instances are equal when their wrapped classes are
 * equal. The hash is the bitwise complement of the wrapped hash, so it differs from the wrapped
 * class's own hash.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class AnyNameExceptNameClass extends NameClassBase
{
    public NameClassBase nameClass;

    public AnyNameExceptNameClass(NameClassBase nameClass)
    {
        this.nameClass = nameClass;
    }

    public int hashCode()
    {
        // For example, a wrapped hash of 5 gives ~5 = -6.
        return ~nameClass.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof AnyNameExceptNameClass) {
            AnyNameExceptNameClass nc = (AnyNameExceptNameClass)obj;
            return nameClass.equals(nc.nameClass);
        }
        return false;
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaces,
                        StringBuffer buf)
    {
        // For example, a wrapped label "a:b" gives the label "(* - a:b)".
        buf.append("(* - ");
        nameClass.toLabel(colon, namespaces, buf);
        buf.append(')');
    } 

    public void accept(NameClassVisitor visitor)
    {
	visitor.visitAnyNameExcept(nameClass);
    }

    public Name getInstance()
    {
        // PRIVATE_NAME is a sample name only when the wrapped class does not contain it; otherwise
        // no instance is given and the result is null.
        return 
            nameClass.containsName(PRIVATE_NAME) ?
            null : PRIVATE_NAME;
    }

    public boolean containsName(Name name)
    {
        return !nameClass.containsName(name);
    }
}
