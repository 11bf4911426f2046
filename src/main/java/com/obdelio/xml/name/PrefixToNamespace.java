/*
 * Looks up the namespace bound to a given prefix string.
 */
package com.obdelio.xml.name;

public interface PrefixToNamespace {
    public Namespace prefixToNamespace(String prefix);
}
