package com.obdelio.xmleditapp.kit;

/**
 * A part of a running instance of the application.
 *
 * @see App
 */

public interface AppPart {
    /**
     * Initialize this part.
     *
     * @param app the application associated with this part.
     * @param id this part ID.
     * @see #getApp
     */
    void initApp(App app, String id);

    /**
     * Get the associated App (set by initApp()).
     *
     * @return the App associated with this part.
     */
    App getApp();

    /**
     * Get the ID of this App part.
     *
     * @return the ID initially passed to initApp().
     */
    String getId();

    //////////////////////////////////////////////////////////////////////////
    // Preferences
    //////////////////////////////////////////////////////////////////////////

    /**
     * Apply preferences.
     */
    void applyPreferences();

    /**
     * Flush (make persistent) preferences.  Optional: the implementation may do
     * nothing.
     */
    void flushPreferences();

    //////////////////////////////////////////////////////////////////////////
    // State change
    //////////////////////////////////////////////////////////////////////////

    /**
     * Notify this App part that namespace prefixes have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void namespacePrefixesChanged();

    /**
     * Notifies this App part that the save state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void saveStateChanged();

    /**
     * Notifies this App part that the validity state may have changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void validityStateChanged();

    /**
     * Notifies this App part that the undo state has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void undoStateChanged();

    /**
     * Notifies this App part that the editing context has changed.
     * <p>
     * Optional: the implementation may do nothing.
     *
     * @see #isEditingContextSensitive
     */
    void editingContextChanged();

    /**
     * Notifies this App part that the active editor has changed.
     * <p>
     * Optional: the implementation may do nothing.
     */
    void activeEditorChanged();

    /**
     * Tells whether this App part depends on the editing context.
     *
     * @return true if this App part is editing context sensitive.
     * @see #editingContextChanged
     */
    boolean isEditingContextSensitive();

    //////////////////////////////////////////////////////////////////////////
    // Destruction
    //////////////////////////////////////////////////////////////////////////

    /**
     * Destroy this App part.  The implementation of this method should release
     * any resources acquired by this App part during the course of its lifetime.
     */
    void destroyApp();

}
