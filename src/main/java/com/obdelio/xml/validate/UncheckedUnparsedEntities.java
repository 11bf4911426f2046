package com.obdelio.xml.validate;

/**
 * Accepts any name as an unparsed entity.
 * 
 * @see UnparsedEntities#isUnparsedEntity(String)
 */
public final class UncheckedUnparsedEntities implements UnparsedEntities {

    /**
     * Stateless, so one shared instance serves all callers.
     */
    public static final UncheckedUnparsedEntities INSTANCE =
        new UncheckedUnparsedEntities();

    /**
     * Always returns true.
     */
    public boolean isUnparsedEntity(String name) {
        // Accepts every name, including null and empty, without looking at any declaration.
        return true;
    }

}
