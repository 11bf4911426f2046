/*
 * Implements every EditorListener callback by tracing the callback name and its editor, so a
 * subclass overrides only the events it needs.
 */
package com.obdelio.xmleditapp.kit;

public abstract class EditorAdapter implements EditorListener {
    public void addingEditor(EditorEvent ev) {
        trace("addingEditor " + ev.getEditor());
    }

    public void editorAdded(EditorEvent ev) {
        trace("editorAdded " + ev.getEditor());
    }

    public void editorActivated(EditorEvent ev) {
        trace("editorActivated " + ev.getEditor());
    }

    public void editorDeactivated(EditorEvent ev) {
        trace("editorDeactivated " + ev.getEditor());
    }

    public void removingEditor(EditorEvent ev) {
        trace("removingEditor " + ev.getEditor());
    }

    public void editorRemoved(EditorEvent ev) {
        trace("editorRemoved " + ev.getEditor());
    }

    public void editorDisposed(EditorEvent ev) {
        trace("editorDisposed " + ev.getEditor());
    }

    // Protected.

    protected void trace(String msg) {
        // Writes to standard error; a subclass can override trace to redirect or silence these
        // messages.
        System.err.println(msg);
    }
}
