/*
 * Combines prefix-to-namespace and namespace-to-prefixes lookups into one type, adding nothing.
 */
package com.obdelio.xml.name;

public interface NamespacePrefixMap extends PrefixToNamespace, NamespaceToPrefixes {
}
