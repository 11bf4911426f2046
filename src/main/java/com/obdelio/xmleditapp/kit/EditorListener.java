package com.obdelio.xmleditapp.kit;

/**
 * Listeners get each editor lifecycle step; EditorAdapter provides tracing defaults for all of
 * them.
 */
public interface EditorListener {
    /** Called just before an editor is added. **/ 
    void addingEditor(EditorEvent ev);

    /** Called just after an editor has been added. **/
    void editorAdded(EditorEvent ev);

    /** Called when an editor has been activated. **/
    void editorActivated(EditorEvent ev);

    /** Called when an editor has been deactivated. **/
    void editorDeactivated(EditorEvent ev);

    /** Called just before an editor is removed. **/ 
    void removingEditor(EditorEvent ev);

    /** Called when an editor has just been removed. **/ 
    void editorRemoved(EditorEvent ev);

    /** Called when an editor is disposed. **/
    void editorDisposed(EditorEvent ev);
}
