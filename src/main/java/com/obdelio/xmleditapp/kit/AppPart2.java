package com.obdelio.xmleditapp.kit;

/**
 * An AppPart whose state change notifications are passed the
 * OpenedDocument concerned by the change.
 */
public interface AppPart2 extends AppPart {
    /**
     * Notifies this App part that doc's namespace prefixes have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void namespacePrefixesChanged(OpenedDocument doc);

    /**
     * Notifies this App part that doc's save state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     *
     * @see OpenedDocument#isModified
     */
    void saveStateChanged(OpenedDocument doc);

    /**
     * Notifies this App part that doc's validity state may have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void validityStateChanged(OpenedDocument doc);

    /**
     * Notifies this App part that doc's undo state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void undoStateChanged(OpenedDocument doc);

    /**
     * Notifies this App part that the editing context of doc has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void editingContextChanged(OpenedDocument doc);
}
