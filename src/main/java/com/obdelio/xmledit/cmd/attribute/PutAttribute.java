package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Sets the value of an attribute of an element.
 *
 * <p><strong>Prepare</strong>. If a new value is specified, this command is
 * available if this value differs from the currently set value and can be
 * put on the element. If no new value is specified, this command is
 * available on an existing attribute of an editable element.
 *
 * <p><strong>Execute</strong>. Obtains the new value, then puts it as the
 * value of the attribute.</p>
 */
public final class PutAttribute extends EditAttribute {
    /**
     * Without a given value, available only on an existing attribute of an editable element. With
     * a value, only if it changes the attribute and may be put.
     */
    public boolean prepare(DocumentView view, String actionCommand,
                           int x, int y) {

        ElementEditor ee = doPrepare(view, actionCommand);
        if (ee == null) {
            return false;
        }

        if (attributeValue == null) {
            return (ee.isAttribute(attributeName) && ee.canEditElement());
        } else {
            String u = ee.getAttribute(attributeName);
            // u is null when the attribute is absent, so setting a new attribute still passes.
            if (attributeValue.equals(u)) {
                // A modification must really occur.
                return false;
            }

            return ee.canPutAttribute(attributeName, attributeValue);
        }
    }

    protected Object doExecute(DocumentView view, String actionCommand,
                               int x, int y) {

        boolean[] validAttributeValue = new boolean[1];
        // getAttributeValue also fills validAttributeValue[0]; a null value means nothing to put.
        attributeValue = getAttributeValue(view, validAttributeValue);
        if (attributeValue == null) {
            return EXECUTION_FAILED;
        }

        String v;

        ElementEditor ee = view.getElementEditor();
        Element element = ee.getEditedElement();

        // Only a value flagged valid is checked against canPutAttribute; otherwise it is put
        // unchecked.
        if (validAttributeValue[0]) {
            v = attributeValue;

            if (!ee.canPutAttribute(attributeName, v)) {
                view.getToolkit().beep();
                Alert.showError(
                    view.getPanel(),
                    Msg.msg("PA.invalidValue",
                            attributeValue, attributeName.format(true, element)));
                // Returns null rather than EXECUTION_FAILED because the element is left unchanged.
                return null; // Failure but no changes in element.
            }
        } else {
            v = attributeValue;
        }

        ee.putAttribute(attributeName, v);

        view.describeUndo(
            Msg.msg("PA.title", attributeName.format(true, element)));
        view.notifyContextChangeListeners();

        return null; // Success.
    }
}
