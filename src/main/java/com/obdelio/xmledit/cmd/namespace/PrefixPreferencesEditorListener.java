package com.obdelio.xmledit.cmd.namespace;

import java.util.EventListener;

/**
 * Notified of each edit, or cancellation, made in a PrefixPreferencesEditor.
 */
public interface PrefixPreferencesEditorListener extends EventListener {
    /**
     * Called once for each apply, remove or cancel that produces an event.
     */
    public void prefixPreferencesEdited(PrefixPreferencesEditorEvent event);
}
