package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Parsed and typed datum.
 */
public interface Data
{
    /**
     * Get the String representation of this Data.
     * Actual form of the String representation is DataType dependent.
     *
     * @param namespaceToPrefixes namespace name to namespace prefixes
     * mapping.
     */
    public String formatData(NamespaceToPrefixes namespaceToPrefixes);
}
