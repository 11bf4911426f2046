package com.obdelio.xml.validate;

/**
 * Tells which unparsed entities are defined by a document.
 */
public interface UnparsedEntities {

    /**
     * Returns true if name is a declared name for an unparsed entity.
     * 
     * @param name an entity name
     */
    public boolean isUnparsedEntity(String name);
}
