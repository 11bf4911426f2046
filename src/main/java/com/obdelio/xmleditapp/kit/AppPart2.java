package com.obdelio.xmleditapp.kit;

/**
 * An AppPart whose state change notifications are passed the
 * OpenedDocument concerned by the change.
 */
public interface AppPart2 extends AppPart {
    /**
     * Notifies this App part that pane's namespace prefixes have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void namespacePrefixesChanged(OpenedDocument pane);

    /**
     * Notifies this App part that pane's document's save state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     *
     * @see OpenedDocument#isModified
     */
    void saveStateChanged(OpenedDocument pane);

    /**
     * Notifies this App part that pane's validity state may have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void validityStateChanged(OpenedDocument pane);

    /**
     * Notifies this App part that pane's undo state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void undoStateChanged(OpenedDocument pane);

    /**
     * Notifies this App part that the editing context of pane has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void editingContextChanged(OpenedDocument pane);
}
