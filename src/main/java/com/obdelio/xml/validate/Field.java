package com.obdelio.xml.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * An element field or an attribute field.
 */

public interface Field extends Item
{
    /**
     * Return the {@link Name} of this <code>Field</code>.
     */
    Name getFieldName();

    /**
     * Return the set of {@link Name}s matching this <code>Field</code>.
     */
    NameClass getFieldNameClass();

    /**
     * Return a display label for this field.
     *
     * @param namespaceToPrefixes used to map Namespace to namespace prefixes.
     */
    String getFieldLabel(boolean noDefaultNamespace,
	NamespaceToPrefixes namespaceToPrefixes);
}
