package com.obdelio.xmleditapp.kit;

/**
 * EditorEvent is generated when an editor is added to, activated,
 * deactivated, removed from or disposed by an XML editing application.
 **/
public class EditorEvent {
    /**
     * Events arrive in pairs around adding and removing: ADDING_EDITOR before EDITOR_ADDED,
     * REMOVING_EDITOR before EDITOR_REMOVED.
     */
    public enum Type
    {
        ADDING_EDITOR, EDITOR_ADDED, 
        EDITOR_ACTIVATED, EDITOR_DEACTIVATED, 
        REMOVING_EDITOR, EDITOR_REMOVED, EDITOR_DISPOSED;
    };

    public EditorEvent(App app, Type type, Editor editor) {
        initialize(app, type, editor);
    }

    // For internal use.
    public void initialize(App app, Type type, Editor editor) {
        this.app = app;
        this.type = type;
        this.editor = editor;
    }

    /** Returns the source application **/
    public App getApp() {
        return app;
    }

    /** Returns the type of this EditorEvent. **/
    public Type getType() {
        return type;
    }

    /** Returns the editor concerned by this event. **/
    public Editor getEditor() {
        return editor;
    }

    // Private.

    private App app;
    private Type type;
    private Editor editor;
}
