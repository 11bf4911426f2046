/*
 * Describes an editorListener hook whose specs live in the application's editorListenerSet.
 * createEditorListener instantiates the named class reflectively and registers the listener with
 * the application only if that succeeds.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.EditorListener;

import java.util.Map;

final class EditorListenerSpec extends OpenedDocumentHookSpec {
    public EditorListenerSpec() {
        super("editorListener");
    }

    protected Map<String, GUIItemSpec> getHookSet(GUISpec app) {
        return app.editorListenerSet;
    }

    public EditorListener createEditorListener(GUISpec app) {
        EditorListener listener = null;

        try {
            // Any failure is reported and yields null, which callers must handle.
            listener = (EditorListener) Class.forName(className).newInstance();

        } catch (Throwable e) {
            cannotInstantiate(className, e, app);
        }

        if (listener != null) {
            app.app.addEditorListener(listener);
        }

        return listener;
    }
}
