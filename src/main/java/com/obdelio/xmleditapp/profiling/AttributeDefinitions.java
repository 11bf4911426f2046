/*
 * Holds a set of attribute definitions, sorted by name in the caller's array, together with an
 * optional implementation URL. It looks a definition up by its name.
 */
package com.obdelio.xmleditapp.profiling;

import com.obdelio.xml.name.Name;

import java.net.URL;

public final class AttributeDefinitions
{
    public AttributeDefinitions(AttributeDefinition[] attributes,
                                URL implementationURL)
    {
        final int len = attributes.length;
        if (len > 1) {
            java.util.Arrays.sort(attributes);
        }

        this.attributes = attributes;
        this.implementationURL = implementationURL;
    }

    public AttributeDefinition getAttributeDefinition(Name name)
    {
        for (AttributeDefinition ad : attributes) {
            // Matches on Name identity (==), not equals, with a linear scan. It returns null when
            // no definition has that exact instance.
            if (ad.name == name) {
                return ad;
            }
        }

        return null;
    }

    // Fields...

    public final AttributeDefinition[] attributes;

    public URL implementationURL;
}
