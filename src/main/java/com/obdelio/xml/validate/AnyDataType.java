package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Acts as an unconstrained data type.
 * <p>
 * Never throws DataFormatException.
 * <p>
 * normalizeWhiteSpace() simply returns its argument.
 * parseData() returns an AnyData which simply encapsulates
 * its String argument.
 */
public class AnyDataType implements DataType {

    /**
     * Stateless shared instance; callers may also subclass since this class is not final.
     */
    public static final AnyDataType INSTANCE = 
        new AnyDataType();

    public String normalizeWhiteSpace(String string) {
        // No whitespace normalization, so values keep the exact spacing they were entered with.
        return string;
    }

    public Data parseData(
        String string, PrefixToNamespace nsBindings, UnparsedEntities ues
    ) throws DataFormatException {
        // Never throws despite the declared exception; any string, even empty, is accepted.
        return new AnyData(string);
    }

    /**
     * The result never depends on namespace bindings or unparsed entities, which parseData
     * ignores.
     */
    public boolean isContextDependentDataType() {
        return false;
    }

    public Data[] getEnumeratedValues() {
        // Null, not an empty array: there is no list of allowed values.
        return null;
    }

    public String getDataTypeLabel(NamespaceToPrefixes nsBindings) {
        // No label, so callers must handle null when showing the type.
        return null;
    }

}
