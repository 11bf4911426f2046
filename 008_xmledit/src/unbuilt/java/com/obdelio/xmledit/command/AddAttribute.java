/*
 * Adds an attribute to the edited element, relying on EditAttribute's doPrepareCommand to set
 * attributeName, attributeValue and otherValue. prepareCommand asks the editor whether the
 * attribute may be added, with its value when one was given. executeCommand supplies a missing
 * value, checks it and writes it with an undo description.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/** Add an attribute to the edited element.
  *
  * @see EditAttribute
  */
public class AddAttribute extends EditAttribute
{
    public AddAttribute()
    {
    }

    public boolean prepareCommand(Gadget c, String param, int x, int y)
    {
        ElementEditor edit = doPrepareCommand((DocumentView) c, param);
        if( edit == null )
            return false;

        if( attributeValue == null )
            return edit.canAddAttribute(attributeName);
        else
            return edit.canAddAttribute(attributeName, attributeValue);
    }

    public Object executeCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        ElementEditor edit = view.getElementEditor();
        Element parent = edit.getEditedElement();

        // The description is built before any value is chosen, from the attribute name formatted
        // for the parent element.
        String description = Msg.msg(
                "AA.title", attributeName.format(true, parent));

        boolean doValidate = true;

        if( attributeValue == null )
        {
            // Any otherValue besides 1, 2 and 3 asks the user for a value; a null answer ends the
            // command with no change.
            switch( otherValue )
            {
            default:
                {
                    attributeValue = selectAttributeValue(view, true);
                    if( attributeValue == null )
                        return null;
                }
                break;
            case 1: // empty value
                attributeValue = "";
                doValidate = false;
                break;
            case 2: // placeholder value
                attributeValue = "???";
                doValidate = false;
                break;
            case 3: // unique ID
                attributeValue = XMLUtil.getUniqueId();
                doValidate = false;
                break;
            }
        }

        // Only values from the parameter or from the user are checked, since the generated ones
        // skip the check; a refused value beeps, shows an error and changes nothing.
        if( doValidate &&
            !edit.canAddAttribute(attributeName, attributeValue) )
        {
            view.getToolkit().beep();

            String msg = Msg.msg(
                "PA.invalidValue",
                attributeValue, attributeName.format(true, parent));
            CommonDialog.showError(
                                AWTUtil.getFrame(view.getPanel()), msg);
            return null;
        }

        edit.putAttribute(attributeName, attributeValue);
        view.describeUndo(description);

        return null;
    }
}
