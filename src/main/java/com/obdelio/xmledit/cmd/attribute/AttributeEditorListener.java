/*
 * Callback that receives each AttributeEditorEvent an attribute editor publishes.
 */
package com.obdelio.xmledit.cmd.attribute;

import java.util.EventListener;

public interface AttributeEditorListener extends EventListener {
    public void attributeEdited(AttributeEditorEvent evt);
}
