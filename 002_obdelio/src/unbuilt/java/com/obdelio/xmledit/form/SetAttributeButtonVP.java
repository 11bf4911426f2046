/*
 * Pop-down menu button that sets one attribute of the viewed element to a value chosen from a
 * list. getMenuSpec gathers candidate values from a choices factory, then from the attribute
 * datatype's enumeration, then from the document's IDs. The current value is marked with a check
 * mark, and a remove entry may be appended. executeCommand turns the chosen entry into a
 * "putAttribute" or a "removeAttribute" command on the root document view.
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

public class SetAttributeButtonVP extends MenuButtonVP
{
    // Passed in by SetAttributeButton.createButton.
    private Name attributeName; 
    /**
     * When true, the menu may end with an entry that removes the attribute.
     */
    private boolean unsetAttribute;

    public SetAttributeButtonVP(Style style,
                                StyledElementView viewport, 
                                StyledElementViewPart.Role role,
                                Name attributeName,
                                boolean unsetAttribute)
    {
        super(style, viewport, role);

        this.attributeName = attributeName;
        this.unsetAttribute = unsetAttribute;            
    }

    /**
     * Returns null, so no menu, when the element is not editable, the attribute has no declared
     * type, or no candidate values are found.
     */
    public MenuSpec getMenuSpec()
    {
        Element element = view.getElement();
        if (!element.isEditable())
            return null;

        // Get attribute type.
        boolean[] unspecifiedNAD = new boolean[1];
        AttributeType attrType = 
            DocumentTypeUtil.getAttributeType(element, attributeName, unspecifiedNAD);
                                
        if (attrType == null)
            return null;

        DataType attrDataType = attrType.getAttributeDataType();

        String currentValue = element.getAttribute(attributeName);
        // Removal is offered only when it is requested, the attribute is currently present, and
        // getAttributeType did not report it as required with no default.
        boolean prependRemove = unsetAttribute && 
            currentValue != null && !unspecifiedNAD[0];

        // Try ChoicesFactory first.
        String[] items = null;

        SetAttribute.ChoicesFactory choicesFactory = 
            SetAttribute.getChoicesFactory(element, attributeName);

        // A choices factory is used only when it is a SetAttribute.List with at least one item;
        // its values keep the list's order, because only the fallback sources below are sorted.
        if (choicesFactory != null &&
            choicesFactory instanceof SetAttribute.List) {
            SetAttribute.ListItem[] listItems = 
                ((SetAttribute.List)choicesFactory).listItems(element);

            if (listItems != null && listItems.length > 0) {
                items = new String[listItems.length];

                for (int i = 0; i < items.length; ++i)
                    items[i] = listItems[i].value;
            }
        }

        // Enumerated values are formatted against the element; IDs are listed only when the
        // document type property is an actual document type.
        if (items == null) {
            // Try the datatype for an enumeration.
            Data[] enumValues = attrDataType.getEnumeratedValues();

            if (enumValues != null) {
                items = new String[enumValues.length];

                for (int i = 0; i < items.length; ++i)
                    items[i] = enumValues[i].formatData(element);
            } else if ((attrDataType instanceof IDREFType) ||
                       (attrDataType instanceof IDREFSType)) {
                // Try IDs for an IDREF or an IDREFS.
                Document doc = element.getDocument();
                DocumentType docType = (DocumentType) 
                    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

                if (DocumentTypeUtil.isActualDocumentType(docType))
                    items = DocumentTypeUtil.getIds(doc, docType);
            }

            // Sorting applies to enumeration and ID values, giving the menu alphabetical order.
            if (items != null && items.length > 1)
                Arrays.sort(items);
        }

        if (items == null || items.length == 0)
            return null;
                                    
        String[] spec = new String[2*items.length + (prependRemove ? 4 : 0)];
                                    
        int i = 0;
        for ( ; i < items.length; ++i) {
            String item = items[i];

            if (item.length() == 0)
                // Empty values are shown as a single space.
                spec[2*i] = " ";
            else
                spec[2*i] = item;

            // The check mark goes only on the label; the value in spec[2*i + 1] stays the raw
            // item, so choosing it sets exactly that text.
            if (item.equals(currentValue))
                spec[2*i] += " \u2714";

            spec[2*i + 1] = item;
        }

        // Here i equals items.length, so the empty pair and the remove pair fill the last four
        // slots after all items.
        if (prependRemove) {
            spec[2*i] = "";
            spec[2*i + 1] = "";
            ++i;

            spec[2*i] = Msg.msg("remove");
            spec[2*i + 1] = null; // indicates removeAttribute
        }

        return createMenuSpec(spec);                                       
    }

    public Object executeCommand(Gadget button, String param, int x, int y) 
    {
        DocumentView documentView = (DocumentView) getRoot();

        // A null parameter comes from the remove entry; the command parameter becomes the
        // attribute name alone.
        if (param == null) {
            Command command = Commands.getCommand("removeAttribute");
            if (command == null)
                return null;

            param = attributeName.toString();

            if (command.prepareCommand(documentView, param, -1, -1))
                command.executeCommand(documentView, param, -1, -1);
        } else {
            Command command = Commands.getCommand("putAttribute");
            if (command == null)
                return null;

            // Any other parameter is the chosen value, joined with the attribute name into the
            // single argument string that "putAttribute" receives.
            param = StringUtil.joinArguments(attributeName.toString(),
                                             param);

            if (command.prepareCommand(documentView, param, -1, -1))
                command.executeCommand(documentView, param, -1, -1);
        }

        return null;
    }
}
