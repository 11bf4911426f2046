package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * A datatype.
 */
public interface DataType
{
    /**
     * Normalize a String representing a datum in a context where
     * white space does not matter.
     *
     * @param s any String representing a datum.
     * @return the normalized String. The returned String may be
     * the same object.
     */
    public String normalizeWhiteSpace(String s);

    /**
     * Parse a String and generate a typed Data object.
     *
     * @param s any String.
     * @param prefixToNamespace namespace prefix to namespace name
     * mapping.
     * @param unparsedEntities unparsed entities.
     * @return the parsed datum.
     * @exception DataFormatException Thrown when the datum does not have
     * the right type.
     */
    public Data parseData(
        String s, PrefixToNamespace prefixToNamespace,
        UnparsedEntities unparsedEntities) throws DataFormatException;

    /**
     * Test if this DataType is context dependent.
     *
     * @return true if this DataType is context dependent; returns false if
     * it is context independent.
     */
    public boolean isContextDependentDataType();

    /**
     * Get enumerated values.
     *
     * @return an array of enumerated values or null.
     */
    public Data[] getEnumeratedValues();

    /**
     * Get the label for this DataType.
     *
     * @param namespaceToPrefixes namespace name to namespace prefixes
     * mapping.
     * @return a label describing this DataType.
     */
    public String getDataTypeLabel(NamespaceToPrefixes namespaceToPrefixes);
}
