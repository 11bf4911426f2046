/*
 * Adds an attribute to the element being edited, with a value passed in the arguments, an
 * automatic value, or one asked from the user. prepare lets doPrepare parse the arguments and then
 * asks the element editor whether the addition is allowed. doExecute settles the value, checks it
 * when needed, stores it, and records undo text and a command history entry.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

public class AddAttribute extends EditAttribute {
    public boolean prepare(DocumentView dv, String args, 
                           int x, int y) {
        ElementEditor ee = doPrepare(dv, args);
        if (ee == null) {
            return false;
        } else {
            // Without a value only the attribute name can be checked; with one, name and value are
            // checked together.
            return (this.attributeValue == null) ?
                   ee.canAddAttribute(this.attributeName) :
                   ee.canAddAttribute(this.attributeName, 
                                      this.attributeValue);
        }
    }
    
    protected Object doExecute(DocumentView dv, String args, 
                               int x, int y) {
        ElementEditor ee = dv.getElementEditor();
        Element element = ee.getEditedElement();

        String attributeLabel = this.attributeName.format(true, element);
        String message = Msg.msg("AA.title", attributeLabel);

        String value;

        boolean explicitValue = false;
        boolean mustCheck = true;

        if (this.attributeValue == null) {
            // Empty, placeholder and generated ID values skip the later canAddAttribute check, and
            // only a value asked from the user is checked.
            switch (this.autoValue) {
            case EMPTY:
                value = "";
                mustCheck = false;
                break;
            case DUMMY:
                value = "???";
                mustCheck = false;
                break;
            case ID:
                value = DocumentTypeUtil.generateUniqueId();
                mustCheck = false;
                break;
            default:
                explicitValue = true; 
                // A null result means the user gave no value, and the command ends without
                // changes.
                value = getAttributeValue(dv, new boolean[1]);
                if (value == null) {
                    return null;
                }
            }
            // The settled value is kept in the command, so a later doExecute on this object finds
            // it set and does not ask again.
            this.attributeValue = value;
        } else {
            value = this.attributeValue;
        }

        if (mustCheck &&
            !ee.canAddAttribute(this.attributeName, value)) { 
            dv.getToolkit().beep();
            Alert.showError(dv.getPanel(), 
                            Msg.msg("PA.invalidValue", value, attributeLabel));
            return null;
        }

        ee.putAttribute(this.attributeName, value);

        dv.describeUndo(message);

        // A value chosen by the user is recorded in the command history.
        StringBuilder buffer = new StringBuilder(args);
        // Automatic values are left out of the recorded arguments, while an asked value is
        // appended quoted as an extra argument.
        if (explicitValue) {
            buffer.append(' ');
            buffer.append(StringUtil.quoteArgument(value));
        }
        dv.addToCommandHistory(this, buffer.toString(), message);
        dv.notifyContextChangeListeners();
        return null;
    }
}
