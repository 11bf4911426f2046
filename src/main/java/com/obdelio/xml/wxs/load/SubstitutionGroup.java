/*
 * Groups a head ElementInfo with the ElementInfos that may substitute for it, and turns the group
 * into a ChoiceParticle over the head and members that are not abstract. Equality and hashing use
 * only the identity of the head's name, so two groups with the same head match whatever their
 * members are.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.Particle;

final class SubstitutionGroup
{
    /**
     * Shared by every new group; addMember never writes into it and instead replaces members with
     * a new array.
     */
    public static final ElementInfo[] NO_MEMBERS = { };

    public ElementInfo head;
    public ElementInfo[] members = NO_MEMBERS;

    public SubstitutionGroup()
    {
    }

    public SubstitutionGroup(ElementInfo head)
    {
        this.head = head;
    }

    /**
     * The members array is cloned so that adding to the copy leaves the original unchanged; the
     * ElementInfo objects themselves are shared.
     */
    public SubstitutionGroup(SubstitutionGroup other)
    {
        head = other.head; // no need to clone ElementInfo's.
        members = other.members.clone();
    }

    public void addMember(ElementInfo member)
    {
        ElementInfo[] tmp = new ElementInfo[members.length+1];
        System.arraycopy(members, 0, tmp, 0, members.length);
        tmp[members.length] = member;
        members = tmp;
    }

    /**
     * Identity hash of the head name, consistent with equals comparing names with ==; head must be
     * set first, because the no-argument constructor leaves it null.
     */
    public int hashCode()
    {
        return System.identityHashCode(head.name);
    }

    public boolean equals(Object obj)
    {
        if ((obj == null) || !(obj instanceof SubstitutionGroup)) {
            return false;
        }

        return head.name == ((SubstitutionGroup)obj).head.name;
    }

    // Returns a choice of the non-abstract head and members, or null if
    // all of them are abstract.
    public Particle toParticle(int minOccurs, int maxOccurs)
    {
        Particle[] choices = new Particle[1+members.length];
        int n = 0;

        if (!head.abstract_) {
            choices[n++] = new ElementParticle(head.name, 1, 1);
        }

        for (int i=0; i < members.length; ++i) {
            if (!members[i].abstract_) {
                choices[n++] = new ElementParticle(members[i].name, 1, 1);
            }
        }

        if (n == 0) {
            return null;
        }

        // Trims unused slots: an abstract head with two concrete members gives n 2 in an array of
        // length 3.
        if (n != choices.length) {
            Particle[] tmp = new Particle[n];
            System.arraycopy(choices, 0, tmp, 0, n);
            choices = tmp;
        }

        return new ChoiceParticle(choices, minOccurs, maxOccurs);
    }
}
