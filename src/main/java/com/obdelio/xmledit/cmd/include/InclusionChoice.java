/*
 * Immutable value pairing an includable with the scheme used to reference it and the
 * absolute-reference options; Include builds these and formats them into reference text. Equality,
 * hash code, ordering and string form all use only includable.id, so choices with the same id from
 * different schemes or documents are equal.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;

public final class InclusionChoice implements Comparable<InclusionChoice>
{
    public final Includable includable;
    public final SimpleInclusionScheme inclusionScheme;
    public final boolean createAbsoluteReference;
    /**
     * Null unless set through the four-argument constructor; Include supplies it only for sources
     * resolved through catalogs.
     */
    public final String absoluteReference;

    public InclusionChoice(Includable includable,
                           SimpleInclusionScheme inclusionScheme,
                           boolean createAbsoluteReference)
    {
        // Leaves absoluteReference null.
        this(includable, inclusionScheme, createAbsoluteReference, null);
    }

    public InclusionChoice(Includable includable,
                           SimpleInclusionScheme inclusionScheme,
                           boolean createAbsoluteReference,
                           String absoluteReference)
    {
        this.includable = includable;
        this.inclusionScheme = inclusionScheme;
        this.createAbsoluteReference = createAbsoluteReference;
        this.absoluteReference = absoluteReference;
    }

    // ------------------------------------------------------------------------
    // Object and Comparable interface
    // ------------------------------------------------------------------------

    public String toString()
    {
        return includable.id;
    }

    public int hashCode()
    {
        return includable.id.hashCode();
    }

    public boolean equals(Object object)
    {
        return (object != null && (object instanceof InclusionChoice) &&
                includable.id.equals(((InclusionChoice) object).includable.id));
    }

    public int compareTo(InclusionChoice other)
    {
        return includable.id.compareTo(other.includable.id);
    }
}
