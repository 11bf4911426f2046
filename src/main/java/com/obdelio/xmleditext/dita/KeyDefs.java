package com.obdelio.xmleditext.dita;

/**
 * The key definitions of a DITA map, as found by compiling it. A document set over a map
 * implements this, so that the documents of the set can resolve their key references.
 */
public interface KeyDefs
{
    /**
     * Returns the definition of <code>keyName</code>, or null when the map does not define it.
     */
    KeyDef getKeyDef(String keyName);

    /**
     * Returns all the key definitions, sorted by key. Never null.
     */
    KeyDef[] getKeyDefs();
}
