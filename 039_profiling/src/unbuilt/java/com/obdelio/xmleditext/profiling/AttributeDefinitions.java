package com.obdelio.xmleditext.profiling;

import com.obdelio.xml.name.Name;

import java.net.URL;
import java.util.Arrays;

/**
 * Definitions of ALL attributes exhibited by some [ProfileSet].
 * <p>
 * An object of this class constitutes the <em>profiling attribute
 * schema</em> for a document.
 * </p>
 */
public final class AttributeDefinitions
{
    /**
     * Attribute definitions. Sorted in ascending order by attribute name.
     */
    public final AttributeDefinition attributes[];

    /** URL of optional stylesheet or resource bundle used for profiling. */
    public URL implementationURL;

    // ---------------------------------------------------------------------
    // Package private
    // ---------------------------------------------------------------------

    /**
     * Creates a new compound attribute definitions.
     *
     * @param attributes attribute definitions.
     * @param implementationURL URL of optional stylesheet or resource bundle
     * used for profiling.
     */
    public AttributeDefinitions(
        AttributeDefinition attributes[], URL implementationURL)
    {
        // Sorts the caller's array in place by attribute name. Arrays of length 0 or 1 are left
        // untouched.
        if(attributes.length > 1) {
            Arrays.sort(attributes);
        }

        this.attributes = attributes;
        this.implementationURL = implementationURL;
    }

    /**
     * Returns the definition of the attribute having the specified name or
     * null if there is no such definition.
     */
    public AttributeDefinition getAttributeDefinition(Name attributeName)
    {
        for(AttributeDefinition attr : attributes) {
            // Names are compared by identity, which assumes Name instances are shared per
            // qualified name. The scan is linear and does not use the sorted order.
            if(attr.name == attributeName) {
                return attr;
            }
        }

        return null;
    }
}
