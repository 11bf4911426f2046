/*
 * A menu button that lists candidate values for one attribute of the element. It puts a tick after
 * the current value and, when allowed, adds an entry that removes the attribute. getMenuSpec
 * rebuilds the items on each call from the first source that yields values: a custom SetAttribute
 * list, then the data type's enumerated values, then the document's IDs for IDREF and IDREFS
 * attributes. executeCommand maps the chosen item to putAttribute, or to removeAttribute for the
 * remove entry, whose command is null.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

import java.util.Arrays;

public class SetAttributeButtonVP extends MenuButtonVP {
    private Name attributeName;
    private boolean unsetAttribute;

    public SetAttributeButtonVP(Style style, StyledElementView elementView, 
                                StyledElementViewPart.Role role,
                                Name attributeName, boolean unsetAttribute) {
        super(style, elementView, role);
        this.attributeName = attributeName;
        this.unsetAttribute = unsetAttribute;
    }

    //-----------------------------------------------------------------------

    public MenuSpec getMenuSpec() {
        Element element = view.getElement();

        if (!element.isEditable()) {
            return null;
        }

        // A one-element array that getAttributeType fills with whether the attribute is required.
        boolean[] required = new boolean[1];

        AttributeType attributeType = 
            DocumentTypeUtil.getAttributeType(element, attributeName, required);
        // No menu for an attribute the document type does not declare.
        if (attributeType == null) {
            return null;
        }

        DataType dataType = attributeType.getAttributeDataType();
        String value = element.getAttribute(attributeName);

        // The remove entry appears only when it was requested, the attribute is present and the
        // attribute is not required.
        boolean removeItem = unsetAttribute && 
            (value != null) &&
            !required[0];

        //-------------------------------------------------------------------
        // Get choices.
        //-------------------------------------------------------------------

        String[] choices = null;

        SetAttribute.ChoicesFactory req = 
            SetAttribute.getChoicesFactory(element, attributeName);
        // A custom list keeps its own order. Only enumerated values and IDs are sorted below.
        if (req != null && req instanceof SetAttribute.List) {
            SetAttribute.ListItem[] theChoices = 
                ((SetAttribute.List) req).listItems(element);

            if (theChoices != null && theChoices.length > 0) {
                choices = new String[theChoices.length];
                
                for (int i = 0; i < theChoices.length; ++i) {
                    choices[i] = theChoices[i].value;
                }
            }
        }

        // Ok, no custom list of choices.

        if (choices == null) {
            Data[] enumeration = dataType.getEnumeratedValues();

            if (enumeration != null) {
                choices = new String[enumeration.length];

                for (int i = 0; i < enumeration.length; ++i) {
                    choices[i] = enumeration[i].formatData(element);
                }
            } else {
                // Special case of IDREF and IDREFS data types.
                if ((dataType instanceof IDREFType) ||
                    (dataType instanceof IDREFSType)) {

                    Document document = element.getDocument();
                    DocumentType documentType = (DocumentType)
                        document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

                    // IDs are collected only when the document has an actual document type.
                    if (DocumentTypeUtil.isActualDocumentType(documentType)) {
                        choices = DocumentTypeUtil.getIds(document, 
                                                          documentType);
                    }
                }
            }

            // Sort the enumerated values or the IDs.

            if (choices != null && choices.length > 1) {
                Arrays.sort(choices);
            }
        }

        // No menu when no source yields a choice.
        if (choices == null || choices.length == 0) {
            return null;
        }

        //-------------------------------------------------------------------
        // Build the menu items.
        //-------------------------------------------------------------------

        // Check mark appended to the current value.
        final String tickMark = " \u2714"; // unicode 02714 = check mark.

        // Items alternate label and command. For example, choices "a" and "b", current value "b"
        // and a remove entry give 2*2 + 4 = 8 items: "a", "a", "b" with the tick, "b", "", "", the
        // remove label, null.
        String[] items = 
            new String[2*choices.length + (removeItem ? 4 : 0)];

        int i = 0;

        for (; i < choices.length; ++i) {
            String choice = choices[i];

            if (choice.length() == 0) {
                // An empty label would be taken as a separator.
                items[2*i] = " ";
            } else {
                items[2*i] = choice;
            }

            if (choice.equals(value)) {
                items[2*i] += tickMark;
            }

            // The command is always the bare choice, without the tick and without the space that
            // replaces an empty label.
            items[2*i + 1] = choice;
        }

        // After the loop, i equals choices.length. The separator pair fills slots 2*i and 2*i + 1,
        // and the remove pair fills the next two.
        if (removeItem) {
            items[2*i]     = "";   // Separator.
            items[2*i + 1] = "";   // Separator.

            ++i;
            items[2*i]     = Msg.msg("remove");
            items[2*i + 1] = null; // Command = null.
        }

        return createMenuSpec(items); 
    }

    public Object executeCommand(Gadget eventSource,
                                 String menuItemCommand,
                                 int xLocation, int yLocation) {
        DocumentView view = (DocumentView) getRoot();

        // A null command comes only from the remove entry, so the attribute is removed.
        if (menuItemCommand == null) {
            Command command = Commands.getCommand("removeAttribute");
            if (command == null) {
                return null;
            }

            menuItemCommand = attributeName.toString();
            if (view != null) {
                if (command.prepareCommand(view, menuItemCommand, -1, -1)) {
                    command.executeCommand(view, menuItemCommand, -1, -1);
                }
            }
        } else {
            Command command = Commands.getCommand("putAttribute");
            if (command == null) {
                return null;
            }

            // The attribute name and the chosen value are combined into one argument string for
            // putAttribute.
            String commandParameter = StringUtil.
                joinArguments(attributeName.toString(), menuItemCommand);
            if (view != null) {
                if (command.prepareCommand(view, commandParameter, -1, -1)) {
                    command.executeCommand(view, commandParameter, -1, -1);
                }
            }
        }

        // Nothing happens if the command is not registered, the view is null or prepareCommand
        // refuses. Null is returned in every case.
        return null;
    }
}
