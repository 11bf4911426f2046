/*
 * Opens the editor's shared remove menu under the remove button on a popup-trigger press or
 * release. The attribute is rebuilt from the form without validating its value, and its value is
 * replaced with the element's current one, so the items enable only when the attribute is actually
 * set. When the form names no valid attribute, null is passed and every item is disabled.
 */
package com.obdelio.xmledit.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RemoveButtonMouseListener extends MouseAdapter {
    private final AttributeEditor attributeEditor;

    RemoveButtonMouseListener(AttributeEditor attributeEditor) {
        this.attributeEditor = attributeEditor;
    }

    public void mousePressed(MouseEvent e) {
        showMenu(e);
    }

    public void mouseReleased(MouseEvent e) {
        showMenu(e);
    }

    public void showMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            AttributeInfo attribute = 
                attributeEditor.getAttributeInfo(false);
            if (attribute != null) {
                String value = attributeEditor.attributeTableModel.
                    getElementEditor().getAttribute(attribute.name);
                attribute.value = value;
            }
            DialogUtil.showMenu(
                attributeEditor.getRemoveMenu(attribute),
                attributeEditor.removeButton);
        }
    }
}
