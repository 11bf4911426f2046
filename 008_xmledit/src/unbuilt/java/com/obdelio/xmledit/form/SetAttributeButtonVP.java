/*
 * Menu button that lists the allowed values of one attribute and applies the value chosen.
 * getMenuSpec takes the values from the attribute's enumerated data type or, for IDREF and IDREFS
 * types in a constrained document type, from the document's IDs. It builds label/value pairs from
 * them. executeCommand runs putAttribute with the chosen value, or runs removeAttribute when it
 * receives the null value of the optional remove entry.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;

import java.util.Arrays;

public class SetAttributeButtonVP extends MenuButtonVP {
    private Name attributeName;
    private boolean unsetAttribute;

    public SetAttributeButtonVP(
    Style style, StyledElementView view, int flags,
    Name attributeName, boolean unsetAttribute) {
	super(style, view, flags);

	this.attributeName = attributeName;
	this.unsetAttribute = unsetAttribute;
    }

    public MenuSpec getMenuSpec() {
	Element element = view.getElement();

	// *element* could be 'locked'.
	if (!element.isEditable()) {
	    return null;
	}
	
	// No menu if the attribute has no type for this element.

	boolean[] required = new boolean[1];
	
	AttributeType attribute = DocumentTypeUtil.getAttributeType(
	    element, attributeName, required);
	
	// There is no menu when the document type gives no type for this attribute on this element.
	if (attribute == null) {
	    return null;
	}

	// Menu items come from an enumeration or from the document's IDs.

	DataType dataType = attribute.getAttributeDataType();
	String value = element.getAttribute(attributeName);

	// Display "remove" if *attributeName* is set, not required and
	// unset-attribute was specified.

	boolean hasRemove = unsetAttribute && value != null && !required[0];
	String[] ids = null;

	// Each enumerated value is formatted in the element's context to give the string stored in the
	// attribute.
	Data[] enumeratedValues = dataType.getEnumeratedValues();
	if (enumeratedValues != null) {
	    // Enumerated values.

	    ids = new String[enumeratedValues.length];

	    for (int i = 0; i < enumeratedValues.length; ++i) {
		Data data = enumeratedValues[i];
		ids[i] = data.formatData(element);
	    }
	} else if (dataType instanceof IDREFType ||
		   dataType instanceof IDREFSType) {
	    // IDs, only if the document type is constrained.

	    Document document = element.getDocument();

	    DocumentType documentType =
		(DocumentType)document.getProperty("DOCUMENT_TYPE");

	    if (DocumentTypeUtil.isConstrainedDocumentType(documentType)) {
		ids = DocumentTypeUtil.getIds(document, documentType);
	    }
	}

	// An empty list also means no menu, even when the remove entry would apply.
	if (ids == null || ids.length == 0) {
	    return null;
	}

	// Sorted so that the entries appear in string order.
	if (ids.length > 1) {
	    Arrays.sort(ids);
	}

	// Entries alternate between label and value. Example: IDs b and a, current value a, with
	// remove enabled, sort to a and b, giving 8 entries: "a ✔", "a", "b", "b", "", "", the remove
	// label, and null.
	String[] menuItems = new String[2*ids.length + (hasRemove ? 4 : 0)];

	int i;
	for (i = 0; i < ids.length; ++i) {
	    String id = ids[i];

	    // An empty value gets a single-space label.
	    if (id.length() == 0) {
		menuItems[2*i] = " ";
	    } else {
		menuItems[2*i] = id;
	    }

	    if (id.equals(value)) {
		menuItems[2*i] = 
		    new StringBuffer().
		    append(menuItems[2*i]).
		    append(" ").
		    append('\u2714'). // HEAVY CHECK MARK
		    toString();
	    }
	    
	    menuItems[2*i + 1] = id;
	}

	// i equals ids.length here, so these entries fill the last four slots.
	if (hasRemove) {
	    menuItems[2*i] = "";
	    menuItems[2*i + 1] = "";
	    ++i;
	    menuItems[2*i] = Msg.msg("remove");
	    menuItems[2*i + 1] = null;
	}

	return createMenuSpec(menuItems);
    }

    public Object executeCommand(
    Gadget gadget, String item, int flags, int count) {
	DocumentView docView = (DocumentView)getRoot();

	// The remove entry's null value arrives here.
	if (item == null) {
	    // <attribute-name>
	    
	    Command command = Commands.getCommand("removeAttribute");

	    if (command == null) {
		return null;
	    }

	    String arguments = attributeName.toString();
	    
	    if (command.prepareCommand(docView, arguments, -1, -1)) {
		command.executeCommand(docView, arguments, -1, -1);
	    }
	} else {
	    // <attribute-name> <value>
	    
	    Command command = Commands.getCommand("putAttribute");

	    if (command == null) {
		return null;
	    }

	    // The attribute name and the value are packed into one argument string for putAttribute.
	    String arguments = StringUtil.joinArguments(
		new String[] {attributeName.toString(), item});

	    if (command.prepareCommand(docView, arguments, -1, -1)) {
		command.executeCommand(docView, arguments, -1, -1);
	    }
	}

	return null;
    }
}
