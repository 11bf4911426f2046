package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Object which wants to receive notification of changes to a document
 * edited via {@link AttributeEditor AttributeEditor} must extend this
 * interface.
 *
 */
public interface AttributeEditorListener extends EventListener {

    /**
     * Called when a document changed via AttributeEditor.
     */
    public void attributeEdited(AttributeEditorEvent evt);
}
