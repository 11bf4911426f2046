package com.obdelio.xml.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;

/**
 * Data which simply holds a String.
 */
public final class AnyData implements Data {
    /**
     * Held unchanged; no parsing or whitespace normalization has been applied.
     */
    private String string;

    /**
     * Instantiates an AnyData object for the specified
     * String.
     */
    public AnyData(String string) {
        // Stores the string as given, null or empty included; nothing is checked here.
        this.string = string;
    }

    /**
     * Returns the String passed to the AnyData(String) 
     * constructor.
     * <p>
     * If this AnyData was instantiated by 
     * AnyDataType.parseData(String, PrefixToNamespace,
     * UnparsedEntities), then this method returns the String passed
     * to that method.
     */
    public String getString() {
        // Hands back the exact string held, so a value parsed by AnyDataType comes back unchanged.
        return string;
    }

    /**
     * Returns the String passed to the AnyData(String) 
     * constructor.
     * <p>
     * If this AnyData was instantiated by 
     * AnyDataType.parseData(String, PrefixToNamespace,
     * UnparsedEntities), then this method returns the String passed
     * to that method.
     */
    public String formatData(NamespaceToPrefixes prefixes) {
        // Namespace prefixes are ignored because the string never held resolved qualified names.
        return string;
    }
}
