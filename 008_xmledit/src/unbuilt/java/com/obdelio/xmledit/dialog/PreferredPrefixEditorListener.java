package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * The interface implemented by the object which need to be notified when a
 * preferred prefix is edited.
 */
public interface PreferredPrefixEditorListener
        extends EventListener {
    /**
     * Invoked when a preferred prefix is edited.
     */
    public void preferredPrefixEdited(PreferredPrefixEditorEvent event);
}
