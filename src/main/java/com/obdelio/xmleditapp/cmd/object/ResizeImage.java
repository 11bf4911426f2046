/*
 * Recordable command that sets or removes attributes of the selected element as a single document
 * edit. prepare parses the arguments into a reusable list of name/value pairs and checks through
 * the ElementEditor that each change is allowed. doExecute then applies the list between beginEdit
 * and endEdit. The two methods share imageElement, attributes and attributeCount, so doExecute
 * depends on a prepare that returned true.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

public final class ResizeImage extends RecordableCommand
{
    public ResizeImage() { }

    public boolean prepare(DocumentView docView, 
                           String arguments, 
                           int x, int y)
    {
        // Reset first, so entries left over from an earlier prepare are never applied.
        attributeCount = 0;

        imageElement = docView.getSelectedElement(false);
        if (imageElement == null) {
            return false;
        }

        if (arguments == null) {
            imageElement = null;
            return false;
        }

        // For pairs such as "width=200" and "height", width is set to 200 and height is removed.
        String[] pairs = StringUtil.splitArguments(arguments);
        allocAttributes(pairs.length);

        boolean hasValue = false;

        for (String pair : pairs) {
            // A <newName>=<newValue> argument, or a <newName> argument
            // which means that the attribute is to be removed.

            int sep = pair.indexOf('=');

            String newName, newValue;
            // With sep > 0, a pair that begins with '=' is taken whole as a name. "width=" yields
            // an empty value, which is put rather than removed.
            if (sep > 0) {
                newName = pair.substring(0, sep);
                newValue = pair.substring(sep + 1);
                hasValue = true;
            } else {
                newName = pair;
                newValue = null;
            }

            Name attributeName = Name.fromString(newName);
            // One invalid name fails the whole command, and imageElement is cleared so nothing
            // stale is left.
            if (attributeName == null) {
                imageElement = null;
                return false;
            }

            Attribute a = attributes[attributeCount++];
            a.name = attributeName;
            a.value = newValue;
        }

        // A list that only removes attributes, such as "height" alone, is rejected.
        if (!hasValue) {
            // At least one attribute must be given a value.
            imageElement = null;
            return false;
        }

        ElementEditor editor = docView.getElementEditor();
        // The editor has to be pointed at the element before the has, can-remove and can-put
        // queries below.
        editor.editElement(imageElement);

        // Check whether resizing is possible.

        for (int i = 0; i < attributeCount; ++i) {
            Attribute a = attributes[i];

            boolean can;
            if (a.value == null) {
                if (editor.hasAttribute(a.name)) {
                    can = editor.canRemoveAttribute(a.name);
                } else {
                    // Removing an attribute that is absent changes nothing, so it is allowed.
                    can = true;
                }
            } else {
                can = editor.canPutAttribute(a.name, a.value);
            }
                
            if (!can) {
                imageElement = null;
                return false;
            }
        }

        return true;
    }
    
    /**
     * Grows the array to at least count, keeping existing Attribute objects and adding new ones;
     * it never shrinks. For example, with 2 slots and a count of 3, both slots are copied and one
     * new Attribute is added.
     */
    private void allocAttributes(int count)
    {
        int oldSize = attributes.length;
        if (count > oldSize) {
            Attribute[] na = new Attribute[count];
            System.arraycopy(attributes, 0, na, 0, oldSize);
            for (int i = oldSize; i < count; ++i) {
                na[i] = new Attribute();
            }
            attributes = na;
        }
    }

    protected Object doExecute(DocumentView docView, 
                               String arguments, 
                               int x, int y)
    {
        Document document = docView.getDocument();

        // All changes are grouped between beginEdit and endEdit.
        document.beginEdit();
        for (int i = 0; i < attributeCount; ++i) {
            Attribute a = attributes[i];

            if (a.value == null) {
                imageElement.removeAttribute(a.name);
            } else {
                imageElement.putAttribute(a.name, a.value);
            } 
        }
        document.endEdit();

        docView.describeUndo(Msg.msg("RI.resizeImage"));
        docView.notifyContextChangeListeners();

        // The state is cleared, so a later doExecute without a new prepare applies no attribute
        // changes.
        attributeCount = 0;
        imageElement = null;
        
        return null;
    }

    // Instance variables
    //-------------------------------------------------------------------------

    private Element imageElement;

    /**
     * Starts empty; allocAttributes grows it, and its entries are reused across prepare calls.
     */
    private Attribute[] attributes = new Attribute[0];

    /**
     * The number of leading entries in attributes that belong to the current command.
     */
    private int attributeCount;
}
//-----------------------------------------------------------------------------
