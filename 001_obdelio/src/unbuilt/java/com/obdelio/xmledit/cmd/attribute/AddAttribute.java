/*
 * Adds an attribute to the element being edited. prepare asks the element editor whether the
 * attribute may be added, by name alone or by name and value. doExecute gets the value, validates
 * it when asked to, stores it, then sets the undo description and notifies the context listeners.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

public final class AddAttribute extends EditAttribute
{
    @Override
    public boolean prepare(DocumentView view, String cmd, int id, int ui_char)
    {
        ElementEditor elementEditor = doPrepare(view, cmd);
        if (elementEditor == null) return false;

        // With no value set, only the attribute name is checked; otherwise the name and value are
        // checked together.
        if (attributeValue == null) {
            return elementEditor.canAddAttribute(attributeName);
        } else {
            return elementEditor.canAddAttribute(attributeName, attributeValue);
        }
    }

    @Override
    protected Object doExecute(DocumentView view, String cmd, int id, int ui_char)
    {
        // An out-parameter: getAttributeValue sets checked[0], and when it is true the value is
        // validated below before being stored.
        boolean[] checked = new boolean[1];
        attributeValue = getAttributeValue(view, checked);
        if (attributeValue == null) return EXECUTION_FAILED;

        ElementEditor ee = view.getElementEditor();
        Element element = ee.getEditedElement();

        if (checked[0]) {
            if (!ee.canAddAttribute(attributeName, attributeValue)) {
                view.getToolkit().beep();
                Alert.showError(
                    view.getPanel(),
                    Msg.msg("PA.invalidValue", 
                            attributeValue, attributeName.format(true, element)));
                // A rejected value beeps, shows an error and returns null, as the success path
                // does, but no attribute is put.
                return null;
            }
        }

        ee.putAttribute(attributeName, attributeValue);

        view.describeUndo(
            Msg.msg("AA.title", attributeName.format(true, element)));
        view.notifyContextChangeListeners();

        return null;
    }
}
