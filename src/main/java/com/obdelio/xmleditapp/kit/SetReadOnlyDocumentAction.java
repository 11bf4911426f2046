package com.obdelio.xmleditapp.kit;

/**
 * Defines how the "Read-Only" toggle action behaves.
 */

public interface SetReadOnlyDocumentAction
{
    /**
     * The part ID (key) identifying this part
     * ({@value}).
     */
    public static final String PART_ID = "setReadOnlyAction";

    /**
     * Toggles read-only status of openedDocument.
     */
    boolean toggleReadOnly(OpenedDocument openedDocument);

    /**
     * Set whether openedDocument can be edited or not.
     */
    boolean setReadOnly(OpenedDocument openedDocument, boolean readOnly);
}
