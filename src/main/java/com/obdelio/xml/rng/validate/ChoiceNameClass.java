/*
 * Represents a choice between two name classes. A name belongs to the choice when either branch
 * contains it. The label, the visitor call and the sample name are all built from the two
 * branches, first branch then second.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

final class ChoiceNameClass extends NameClassBase
{
    public NameClassBase nameClass1;
    public NameClassBase nameClass2;

    public ChoiceNameClass(NameClassBase nameClass1, 
			   NameClassBase nameClass2)
    {
        this.nameClass1 = nameClass1;
        this.nameClass2 = nameClass2;
    }

    public int hashCode()
    {
        // The XOR is symmetric, so (a | b) and (b | a) hash alike even though equals compares the
        // branches in order; equal choices still get equal hashes.
        return nameClass1.hashCode() ^ nameClass2.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ChoiceNameClass) {
            ChoiceNameClass nc = (ChoiceNameClass)obj;
            return
                this.nameClass1.equals(nc.nameClass1) &&
                this.nameClass2.equals(nc.nameClass2);
        }
        return false;
    }

    public void toLabel(boolean colon, NamespaceToPrefixes namespaces,
			StringBuffer buf)
    {
        // Produces "(" + first label + " | " + second label + ")", e.g. "(a | b)"; nested choices
        // nest their parentheses.
        buf.append('(');
        nameClass1.toLabel(colon, namespaces, buf);
        buf.append(" | ");
        nameClass2.toLabel(colon, namespaces, buf);
        buf.append(')');
    }

    public void accept(NameClassVisitor visitor)
    {
	visitor.visitChoice(nameClass1, nameClass2);
    }

    public Name getInstance()
    {
	// Uses the first branch's sample name and falls back to the second's; the result is null only
	// when neither branch yields one.
	Name name = nameClass1.getInstance();
	if (name == null)
	    name = nameClass2.getInstance();
	return name;
    }

    public boolean containsName(Name name)
    {
        return
	    nameClass1.containsName(name) ||
            nameClass2.containsName(name);
    }
}
