package com.obdelio.xmleditext.profiling;

import com.obdelio.xml.name.Name;

import java.net.URL;
import java.util.Arrays;

/**
 * Profile which is part of a [ProfileSet].
 * <p>
 * See [ProfileSet] for details.
 * </p>
 */
public final class Profile
    implements Comparable<Profile>
{
    /** Unique profile ID. */
    public final String id;

    /** Profile user friendly description. Possibly null. */
    public final String description;

    /** Active attributes. Sorted in ascending order by name attribute. */
    public final AttributeUse attributes[];

    /**
     * URL of optional stylesheet or resource bundle whose role is to transform
     * resolved attributes into real output attributes.
     */
    public URL implementationURL;

    /** Immutable "null" object. */
    public final static Profile[] EMPTY_LIST = new Profile[0];

    // ---------------------------------------------------------------------
    // Package private
    // ---------------------------------------------------------------------

    /**
     * Creates a new profile.
     *
     * @param id ID of profile.
     * @param description profile user friendly description.
     * @param attributes active attributes.
     * @param implementationURL URL of optional stylesheet or resource bundle
     * whose role is to transform resolved attributes into real output attributes.
     */
    public Profile(
        String id, String description, AttributeUse attributes[],
        URL implementationURL)
    {
        // Sorts the caller's array in place by attribute name, through AttributeUse.compareTo.
        if(attributes.length > 1) {
            Arrays.sort(attributes);
        }

        this.id = id;
        this.description = description;
        this.attributes = attributes;
        this.implementationURL = implementationURL;
    }

    /**
     * Returns the active attribute whose name matches the specified name.
     *
     * @param attributeName name of attribute.
     * @return an attribute whose name matches the specified name, null
     * otherwise.
     */
    public AttributeUse getAttributeUse(Name attributeName)
    {
        for(AttributeUse attr : attributes) {
            // Names are compared by identity, as in AttributeDefinitions. The lookup is a linear
            // scan.
            if(attr.name == attributeName) {
                return attr;
            }
        }

        return null;
    }

    // ---------------------------------------------------------------------
    // Profiles are identified by their ID.
    // ---------------------------------------------------------------------

    /** See Object. */
    public int hashCode()
    {
        // hashCode, equals and compareTo all depend only on id, so two profiles with the same id
        // are treated as equal whatever their attributes.
        return id.hashCode();
    }

    /** See Object. */
    public boolean equals(Object obj)
    {
        // The null test is redundant, since instanceof is already false for null.
        if(obj != null && obj instanceof Profile) {
            return this.id.equals(((Profile) obj).id);
        } else {
            return false;
        }
    }

    /** See Comparable. */
    public int compareTo(Profile profile)
    {
        return this.id.compareTo(profile.id);
    }
}
