package com.obdelio.xmledit.xmlutil;

/**
 * Combines both lookup directions, as PreferredPrefix implements them.
 */
public interface NamespacePrefixMap extends PrefixToNamespace, NamespaceToPrefixes {
}
