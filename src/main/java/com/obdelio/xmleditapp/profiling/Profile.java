/*
 * Describes a profile: an id, a description, attribute uses sorted by name in the caller's array,
 * and an optional implementation URL. Equality, hashing and ordering all use the id alone, so two
 * profiles with the same id are interchangeable in sets, maps and sorts.
 */
package com.obdelio.xmleditapp.profiling;

import com.obdelio.xml.name.Name;

import java.net.URL;
import java.util.Arrays;

public final class Profile
	implements Comparable<Profile>
{
    public Profile(String id, String description, AttributeUse[] attributes,
			URL implementationURL)
    {
	if (attributes.length > 1) {
	    Arrays.sort(attributes);
	}

	this.id = id;
	this.description = description;
	this.attributes = attributes;
	this.implementationURL = implementationURL;
    }

    public AttributeUse getAttributeUse(Name name)
    {
	for (AttributeUse au : attributes) {
	    // Matches on Name identity (==) and returns null when no attribute use has that exact
	    // instance.
	    if (au.name == name) {
		return au;
	    }
	}

	return null;
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * Ignores description, attributes and URL, which keeps equals consistent with hashCode.
     */
    public boolean equals(Object object)
    {
	if (object != null && object instanceof Profile) {
	    return id.equals(((Profile) object).id);
	}

	return false;
    }

    public int compareTo(Profile profile)
    {
        return id.compareTo(profile.id);
    }

    // Fields...

    public final String id;

    public final String description;

    public final AttributeUse[] attributes;

    /**
     * URL of the implementation of this profile. May be null.
     */
    public URL implementationURL;

    // Static...

    public final static Profile[] EMPTY_LIST = {};
}
