package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.Item;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.TextItem;
import com.obdelio.xmledit.doctype.UncheckedElementType;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.util.ArrayList;
import java.util.Enumeration;

public final class ElementEditor extends Editor {
    // The edited element...
    private Element editedElement;

    // Is the edited element editable?
    private boolean canEditElement;

    // StructureInfo of the edited element...
    private StructureInfo editedElementStructureInfo;

    // Attributes of the edited element.
    private Attribute[] editedElementAttributes;
    private int editedElementAttributeCount;

    // Nodes of the edited element.
    private Node[] editedElementNodes;
    private int editedElementNodeCount;

    // Reusable objects and variables...

    private Structure structure;

    private Attribute[] editedElementAttributeList; // nullified
    private Node[] editedElementNodeList; // nullified
    private Field[] fieldList; // nullified
    private Node[] singleNodes;
    private Node[] nodeList; // nullified
    private Item[] itemList; // nullified
    private Attribute[] attributeList;
    private TextTransferEvent textTransferEvent;

    /**
     * Creates an ElementEditor with no document type and no edited
     * element. setEditedElement will have to be called later.
     */
    public ElementEditor() {
        this(null, null);
    }

    /**
     * Creates an ElementEditor that uses documentType for editing
     * elements. setEditedElement will have to be called later.
     *
     * @param documentType the document type.
     */
    public ElementEditor(DocumentType documentType) {
        this(documentType, null);
    }

    /**
     * Creates an ElementEditor that uses documentType for editing
     * editedElement.
     *
     * @param documentType  the document type.
     * @param editedElement the element to edit.
     */
    public ElementEditor(DocumentType documentType, Element editedElement) {
        super(documentType);

        structure = new Structure();

        editedElementAttributeList = new Attribute[0];
        editedElementNodeList = new Node[0];
        fieldList = new Field[0];
        singleNodes = new Node[1];
        nodeList = new Node[0];
        itemList = new Item[0];
        attributeList = new Attribute[0];

        textTransferEvent = new TextTransferEvent();

        setEditedElement(editedElement);
    }

    /**
     * The cached structure depends on the document type, so it is recomputed when the type
     * changes.
     */
    public void setDocumentType(DocumentType documentType) {
        super.setDocumentType(documentType);
        resetEditedElement();
    }

    /**
     * Sets the currently edited element to editedElement unless it is
     * already editedElement.
     */
    public void editElement(Element editedElement) {
        // The comparison is by identity. Passing the same element keeps the caches, while
        // setEditedElement() always discards them.
        if (editedElement != this.editedElement) {
            setEditedElement(editedElement);
        }
    }

    /**
     * Sets the currently edited element to editedElement.
     */
    public void setEditedElement(Element editedElement) {
        if (this.editedElement != null) {
            // Discard the state cached for the previous element.
            this.editedElement = null;
            canEditElement = false;

            editedElementStructureInfo = null;
            editedElementAttributes = null;
            editedElementAttributeCount = 0;
            editedElementNodes = null;
            editedElementNodeCount = 0;

            // A fresh Structure is created because the previous StructureInfo may still be held by
            // callers.
            structure = new Structure();

            // The scratch arrays are cleared so that they hold no references to nodes of the
            // previous element. They keep their length for reuse.
            int n = editedElementAttributeList.length;
            for (int i = 0; i < n; ++i) {
                editedElementAttributeList[i] = null;
            }
            n = editedElementNodeList.length;
            for (int i = 0; i < n; ++i) {
                editedElementNodeList[i] = null;
            }
            n = fieldList.length;
            for (int i = 0; i < n; ++i) {
                fieldList[i] = null;
            }

            singleNodes[0] = null;

            n = nodeList.length;
            for (int i = 0; i < n; ++i) {
                nodeList[i] = null;
            }
            n = itemList.length;
            for (int i = 0; i < n; ++i) {
                itemList[i] = null;
            }
        }

        // A null element leaves the editor empty. Every method that dereferences editedElement
        // then requires a later call to set an element.
        if (editedElement != null) {
            this.editedElement = editedElement;
            canEditElement = editedElement.isEditable();
        }
    }

    /**
     * Resets the currently edited element.
     */
    public void resetEditedElement() {
        // This re-runs setEditedElement() on the same element to drop cached structure, attributes
        // and children after a change. Without it, later checks would use stale items.
        Element editedElement = this.editedElement;
        if (editedElement != null) {
            setEditedElement(editedElement);
        }
    }

    /**
     * Returns the currently edited element.
     */
    public Element getEditedElement() {
        return editedElement;
    }

    /**
     * Tells if the currently edited element is editable.
     */
    public boolean canEditElement() {
        return canEditElement;
    }

    /**
     * Returns StructureInfo of the currently edited element.
     */
    public StructureInfo getEditedElementStructureInfo() {
        // The structure is computed lazily and cached until setEditedElement() clears it. The
        // shared structure is copied because it is reused as scratch space by other checks.
        if (editedElementStructureInfo == null && editedElement != null) {
            ElementType elementType = documentType.getElementType(
                editedElement);
            if (elementType == null) {
                elementType = UnconstrainedElementType.INSTANCE;
            }

            // If the real type rejects the current content, the element is still described through
            // an UncheckedElementType wrapper. This keeps the editor working on an invalid
            // element.
            if (!elementType.getStructure(
                    editedElement,
                    false,  // xhdrUnavailable
                    structure) ) {
                // Fall back to an unchecked element type.
                elementType = new UncheckedElementType(elementType);
                elementType.getStructure(
                    editedElement,
                    false,  // xhdrUnavailable
                    structure);
            }

            editedElementStructureInfo =
                new StructureInfo(structure.copy(), elementType);
        }

        return editedElementStructureInfo;
    }

    /**
     * Returns the ElementType of the currently edited element.
     */
    public ElementType getEditedElementType() {
        StructureInfo structureInfo = getEditedElementStructureInfo();
        return (structureInfo == null ? null : structureInfo.elementType);
    }

    /**
     * Returns the names of the attributes of the currently edited
     * element.
     */
    public Name[] getEditedAttributeNames() {
        StructureInfo structureInfo = getEditedElementStructureInfo();
        return (structureInfo == null ? null :
                structureInfo.structure.attributeNames);
    }

    /**
     * Returns the attribute fields of the currently edited element.
     */
    public Field[] getEditedAttributeFields() {
        StructureInfo structureInfo = getEditedElementStructureInfo();
        return (structureInfo == null ? null :
                structureInfo.structure.attributeFields);
    }

    /**
     * Returns the attribute field matching attributeName.
     */
    public Field getEditedAttributeField(Name attributeName) {
        StructureInfo structureInfo = getEditedElementStructureInfo();
        if (structureInfo != null) {
            Name[] names = structureInfo.structure.attributeNames;
            for (int i = 0; i < names.length; ++i) {
                // Names are compared by identity, which assumes that Name instances are shared for
                // equal names.
                if (attributeName == names[i]) {
                    return structureInfo.structure.attributeFields[i];
                }
            }
        }

        return null;
    }

    /**
     * Returns the type of attributeName in the currently edited element.
     */
    public AttributeType getAttributeType(Field attributeField,
                                          Name attributeName) {
        ElementType elementType = getEditedElementType();
        if (elementType == null) {
            return null;
        } else {
            AttributeType attributeType = elementType.getAttributeType(
                attributeField, attributeName);
            if (attributeType == null) {
                attributeType = UnconstrainedAttributeType.INSTANCE;
            }
            return attributeType;
        }
    }

    /**
     * Checks the specified attribute value attributeValue. Returns a
     * non-null string if and only if attributeValue is not OK.
     *
     * @param attributeField the attribute's field (in case attributeName
     *                       is represented by a NameClass <i>asserted</i>
     *                       on the field).
     * @param attributeName  the attribute's name.
     * @param attributeValue the attribute value as a string.
     */
    public String checkAttributeValue(Field attributeField,
                                      Name attributeName,
                                      String attributeValue) {
        AttributeType attributeType =
            getAttributeType(attributeField, attributeName);
        // An unconstrained type accepts any value, so no parsing is attempted.
        if (attributeType instanceof UnconstrainedAttributeType) {
            return null;
        }

        return checkAttributeValue(attributeType, attributeValue);
    }

    /**
     * Checks the specified attribute value attributeValue. Returns a
     * non-null string if and only if attributeValue is not OK.
     *
     * @param attributeType  the attribute type.
     * @param attributeValue the attribute value as a string.
     */
    public String checkAttributeValue(AttributeType attributeType,
                                      String attributeValue) {
        DataType dataType = attributeType.getAttributeDataType();
        Data value = null;
        try {
            // Entity references are checked against UncheckedUnparsedEntities, so any unparsed
            // entity name is accepted here.
            value = dataType.parseData(attributeValue,
                                       editedElement,
                                       UncheckedUnparsedEntities.INSTANCE);
        } catch (DataFormatException e) {
            return MiscUtil.reason(e);
        }

        Data fixedValue = attributeType.getAttributeFixedValue();
        // A fixed value is compared with the parsed Data rather than the raw string. Different
        // spellings that parse to the same value are therefore accepted.
        if (fixedValue != null && !fixedValue.equals(value)) {
            return Msg.msg(
                "EE.attributeValueDifferentFromFixedValue",
                value.formatData(editedElement),
                fixedValue.formatData(editedElement));
        }

        return null;
    }

    /**
     * Returns the current value of the specified attribute.
     */
    public String getAttribute(Name attributeName) {
        // Delegate to Element.getAttribute().
        return editedElement.getAttribute(attributeName);
    }

    /**
     * Tells if the specified attribute name matches one of the attribute
     * fields of the currently edited element. Used to support attributes
     * with <i>asserted</i> name class.
     */
    public boolean isAttribute(Name attributeName) {
        // A field with a name class matches any name in that class. Other fields match by
        // identical name.
        Field[] fields = getEditedAttributeFields();
        for (int i = 0; i < fields.length; ++i) {
            NameClass fieldNameClass = fields[i].getFieldNameClass();
            if (fieldNameClass != null) {
                if (fieldNameClass.containsName(attributeName)) {
                    return true;
                }
            } else {
                if (fields[i].getFieldName() == attributeName) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tells if attributeName may be set to attributeValue. If the
     * attribute does not exist yet, same as
     * canAddAttribute(Name, String).
     */
    public boolean canPutAttribute(Name attributeName, String attributeValue) {
        // An attribute with no field yet is handled as an addition, which also checks the
        // structure.
        Field attributeField = getEditedAttributeField(attributeName);
        if (attributeField == null) {
            return canAddAttribute(attributeName, attributeValue);
        } else {
            // An existing attribute only needs editability and a valid value, because its presence
            // is already part of the structure.
            return canEditElement &&
                (checkAttributeValue(
                    attributeField, attributeName, attributeValue) == null);
        }
    }

    /**
     * Tells if attributeName, which the currently edited element does
     * not have yet, may be added with value attributeValue.
     */
    public boolean canAddAttribute(Name attributeName, String attributeValue) {
        if (!canEditElement) {
            return false;
        }

        ElementType elementType = getEditedElementType();

        Attribute[] newAttributes;
        int newAttributeCount;
        {
            Attribute[] attributes = getEditedElementAttributes();
            int attributeCount = editedElementAttributeCount;
            Node[] childNodes = getEditedElementNodes();
            int childNodeCount = editedElementNodeCount;

            // The candidate attribute is placed first, and the existing attributes follow it. A
            // duplicate name aborts before the structure is checked.
            newAttributeCount = attributeCount + 1;
            newAttributes = new Attribute[newAttributeCount];
            newAttributes[0] = new Attribute(editedElement,
                                             attributeName,
                                             attributeValue);

            for (int i = 0; i < attributeCount; ++i) {
                Attribute attribute = attributes[i];
                if (attribute.name == attributeName) {
                    // Already present.
                    return false;
                }
                newAttributes[1+i] = attribute;
            }

            // On success, the structure fills the shared structure, which is then searched for the
            // field matched to attributeName.
            if (!elementType.getAttributeStructure(
                    newAttributes,   // attributes
                    newAttributes.length, // attributeCount
                    childNodes,
                    childNodeCount,
                    false,           // xhdrUnavailable
                    structure) ) {
                return false;
            }
        }

        // Find the field associated with this attributeName so that
        // it can be passed to checkAttributeValue().

        int fieldIndex = -1;
        {
            // Only the first attributeFieldCount entries are valid, because the shared structure's
            // arrays may be longer than that.
            Name[] names = structure.attributeNames;
            int n = structure.attributeFieldCount;
            for (int i = 0; i < n; ++i) {
                if (names[i] == attributeName) {
                    fieldIndex = i;
                    break;
                }
            }
        }

        return (checkAttributeValue(
                    structure.attributeFields[fieldIndex],
                    attributeName, attributeValue) == null);
    }

    /**
     * Fills attributeFields with the declared attribute fields that may
     * legally be added to the currently edited element. Returns true if
     * at least one was found.
     */
    public boolean canAddAttribute(ArrayList attributeFields) {
        if (!canEditElement) {
            return false;
        }

        attributeFields.clear();

        StructureInfo structureInfo = getEditedElementStructureInfo();

        Name[] names = structureInfo.structure.attributeNames;
        Field[] fields = structureInfo.structure.attributeFields;
        int attributeCount = fields.length;

        Item[] childItems = structureInfo.structure.childNodeItems;
        ElementType elementType = structureInfo.elementType;

        // The scratch array has one extra slot. The existing fields are copied in, and each
        // candidate is tried in the final slot.
        Field[] newFields = getFieldList(attributeCount + 1);
        System.arraycopy(fields, 0, newFields, 0, attributeCount);

        Field[] declaredAttributeFields = elementType.getAttributeFields();
        for (int j = 0; j < declaredAttributeFields.length; ++j) {
            Field attributeField = declaredAttributeFields[j];

            Name attributeName = attributeField.getFieldName();
            // A declared field with a fixed name that the element already uses is skipped. Fields
            // declared by a name class are always tried.
            if (attributeName != null) {
                for (int i = 0; i < attributeCount; ++i) {
                    if (attributeName == names[i]) {
                        attributeField = null;
                        break;
                    }
                }
            }

            if (attributeField != null) {
                newFields[attributeCount] = attributeField;

                boolean ok = elementType.checkAttributeStructure(
                    newFields,  // attributeFields
                    attributeCount+1, // attributeFieldCount
                    childItems,
                    childItems.length);

                if (ok) {
                    attributeFields.add(attributeField);
                }
            }
        }

        return (attributeFields.size() > 0);
    }

    /**
     * Tells if an attribute named attributeName may legally be added to
     * the currently edited element.
     */
    public boolean canAddAttribute(Name attributeName) {
        if (!canEditElement) {
            return false;
        }

        StructureInfo structureInfo = getEditedElementStructureInfo();

        Name[] names = structureInfo.structure.attributeNames;
        Field[] fields = structureInfo.structure.attributeFields;
        int attributeCount = fields.length;

        // If attributeName is already used, return false.
        for (int i = 0; i < attributeCount; ++i) {
            if (names[i] == attributeName) {
                return false;
            }
        }

        Item[] childItems = structureInfo.structure.childNodeItems;
        ElementType elementType = structureInfo.elementType;

        Field[] newFields = getFieldList(attributeCount + 1);
        System.arraycopy(fields, 0, newFields, 0, attributeCount);

        Field[] declaredAttributeFields = elementType.getAttributeFields();
        for (int j = 0; j < declaredAttributeFields.length; ++j) {
            Field attributeField = declaredAttributeFields[j];

            // A field matches by its fixed name when it has one, and otherwise by its name class.
            Name fieldName = attributeField.getFieldName();
            if (fieldName != null) {
                if (fieldName != attributeName) {
                    continue;
                }
            } else {
                NameClass fieldNameClass = attributeField.getFieldNameClass();
                if (!fieldNameClass.containsName(attributeName)) {
                    continue;
                }
            }

            newFields[attributeCount] = attributeField;

            boolean ok = elementType.checkAttributeStructure(
                newFields,  // attributeFields
                attributeCount+1, // attributeFieldCount
                childItems,
                childItems.length);

            if (ok) {
                return true;
            }
        }

        return false;
    }

    /**
     * Modifies the value of the specified attribute.
     */
    public String putAttribute(Name attributeName, String attributeValue) {
        String oldAttributeValue = editedElement.putAttribute(
            attributeName, attributeValue);
        resetEditedElement();
        return oldAttributeValue;
    }

    /**
     * Tells if the specified attribute may legally be removed from the
     * currently edited element.
     */
    public boolean canRemoveAttribute(Name attributeName) {
        if (!canEditElement) {
            return false;
        }

        StructureInfo structureInfo = getEditedElementStructureInfo();

        Field[] fields = structureInfo.structure.attributeFields;
        // With no attribute fields, nothing is checked and removal is reported as allowed.
        if (fields.length == 0) {
            return true;
        }

        return canRemoveAttribute(
            attributeName,
            structureInfo.elementType,
            structureInfo.structure.attributeNames,
            fields,
            structureInfo.structure.childNodeItems,
            getFieldList(fields.length));
    }

    private static final
    boolean canRemoveAttribute(Name attributeName,
                               ElementType elementType,
                               Name[] names,
                               Field[] fields,
                               Item[] childItems,
                               Field[] newFields) {
        // Copy to newFields all the fields except the one of
        // attributeName.
        boolean exists = false;

        int newFieldCount = 0;

        // newFields is a scratch array and must have at least names.length slots. The caller sizes
        // it with fields.length.
        for (int i = 0; i < names.length; ++i) {
            Name name = names[i];

            if (name == attributeName) {
                exists = true;
            } else {
                newFields[newFieldCount++] = fields[i];
            }
        }

        // Removing an attribute that is not present changes nothing, so it counts as allowed.
        if (!exists) {
            return true;
        }

        return elementType.checkAttributeStructure(
            newFields, newFieldCount, childItems, childItems.length);
    }

    /**
     * Same as canRemoveAttribute(Name), but returns a list of attributes
     * that may legally be removed from the currently edited element.
     */
    public boolean canRemoveAttribute(ArrayList attributeNames) {
        if (!canEditElement) {
            return false;
        }

        attributeNames.clear();

        StructureInfo structureInfo = getEditedElementStructureInfo();

        Field[] fields = structureInfo.structure.attributeFields;
        // Unlike canRemoveAttribute(Name), an element without attributes gives false here, because
        // the list stays empty.
        if (fields.length == 0) {
            return false;
        }

        ElementType elementType = structureInfo.elementType;
        Name[] names = structureInfo.structure.attributeNames;
        Item[] childItems = structureInfo.structure.childNodeItems;
        Field[] newFields = getFieldList(fields.length);

        for (int i = 0; i < names.length; ++i) {
            Name attributeName = names[i];

            if (canRemoveAttribute(
                    attributeName, elementType,
                    names, fields,
                    childItems, newFields) ) {
                attributeNames.add(attributeName);
            }
        }

        return (attributeNames.size() > 0);
    }

    /**
     * Removes an attribute from the currently edited element.
     */
    public String removeAttribute(Name attributeName) {
        String oldAttributeValue = editedElement.removeAttribute(attributeName);
        if (oldAttributeValue != null) {
            resetEditedElement();
        }
        return oldAttributeValue;
    }

    /**
     * Tells if the currently edited element may contain text.
     */
    public boolean mayContainText() {
        ElementType elementType = getEditedElementType();
        return (elementType == null ? false :
                EditUtil.mayContainText(elementType));
    }

    /**
     * Returns the text of the currently edited element. Returns null
     * when the content type of the element does not allow text.
     */
    public String getText() {
        String text;

        // Only content types 1, 3, 4 and 5 expose text, and every other type returns null.
        switch (getEditedElementType().getElementContentType()) {
            case 1:
            case 3:
            case 4:
            case 5:
                text = editedElement.getText();
                break;
            default:
                text = null;
        }

        return text;
    }

    /**
     * Tells if text can be set as <i>the</i> text of the currently
     * edited element.
     */
    public boolean canSetText(String text) {
        if (!canEditElement) {
            return false;
        }

        ElementType elementType = getEditedElementType();
        boolean value;

        switch (elementType.getElementContentType()) {
            // For content type 1, the text must parse as the element's data type and must equal
            // the fixed value when there is one.
            case 1:
                {
                    DataType dataType = elementType.getElementDataType();
                    Data data = null;
                    try {
                        data = dataType.parseData(text, editedElement,
                                                  UncheckedUnparsedEntities.INSTANCE);
                    } catch (DataFormatException e) {
                        return false;
                    }

                    Data fixedValue = (Data) elementType.getElementFixedValue();
                    value =
                        (fixedValue == null || fixedValue.equals(data));
                }
                break;

            case 3:
            case 4:
            case 5:
                {
                    Field[] fields = getEditedElementStructureInfo().structure.
                        attributeFields;
                    // For content types 3, 4 and 5, the content is checked as a single text item,
                    // and the fixed value is compared as a raw string.
                    if (!elementType.checkElementStructure(
                            fields, fields.length,
                            textItems, 1) ) {
                        return false;
                    }

                    String fixedValue = (String) elementType.getElementFixedValue();
                    value =
                        (fixedValue == null || fixedValue.equals(text));
                }
                break;

            default:
                value = false;
        }

        return value;
    }

    /**
     * A shared single-item list is used to check an element whose whole content is one text item.
     */
    private static final Item[] textItems = new Item[]{ TextItem.INSTANCE };

    /**
     * Sets the text of the currently edited element. If text is null
     * then the <i>empty string</i> value is assumed.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the new text by calling canSetText().
     */
    public void setText(String text) {
        // Null is treated as empty text, so the content can be cleared.
        if (text == null) {
            text = "";
        }

        // Delegate to EditUtil.setText().

        EditUtil.setText(editedElement, text);
        resetEditedElement();
    }

    private static final Node[] noNodes = new Node[0];

    /**
     * Tells if the currenty edited element may have its child nodes
     * starting with first and ending with last "deleted", i.e.
     * replaced with a zero-length array of nodes. Both first and last
     * are children of the edited element.
     *
     * @param first the first node to delete.
     * @param last  the last node to delete.
     */
    public boolean canDelete(Node first, Node last) {
        return canReplace(first, last, noNodes, 0);
    }

    /**
     * Deletes a range of child nodes of the currently edited element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the deletion by calling canDelete().
     *
     * @param first the first node to delete.
     * @param last  the last node to delete.
     */
    public void delete(Node first, Node last) {
        doReplace(first, last, noNodes, 0);
    }

    /**
     * Tells if the currently edited element may have its child nodes
     * starting with first and ending with last replaced with
     * replacement. replacement must not be an attribute node. Both
     * first and last must be children of the edited element.
     *
     * @param first       the first node to replace.
     * @param last        the last node to replace.
     * @param replacement the replacement node.
     */
    public boolean canReplace(Node first, Node last, Node replacement) {
        // singleNodes is shared scratch space. The slot is overwritten by each single-node call
        // and cleared only when the element changes.
        singleNodes[0] = replacement;

        return canReplace(first, last, singleNodes, 1);
    }

    /**
     * Tells if the currently edited element may have its child nodes
     * starting with first and ending with last replaced with
     * nReplacements replacement nodes stored in the replacements
     * array. replacements must not contain attribute nodes. Both first
     * and last must be children of the edited element.
     *
     * @param first         the first node to replace.
     * @param last          the last node to replace.
     * @param replacements  an array of nReplacements replacement nodes.
     * @param nReplacements the number of replacement nodes in
     *                      replacements.
     */
    public boolean canReplace(Node first, Node last,
                              Node[] replacements, int nReplacements) {
        if (!canEditElement) {
            return false;
        }

        // In this result, 0 rejects the range, 1 means first and last are in order, and 2 means
        // they were reversed and are swapped below.
        switch (EditUtil.checkRange(editedElement, first, last)) {
            case 0: // not a range of children of the edited element
                return false;
            case 1:
                break;
            case 2: // last precedes first: swap them
                {
                    Node tmp = first;
                    first = last;
                    last = tmp;
                }
                break;
            default:
                break;
        }

        // The array is sized for all current children plus the replacements. The replaced range
        // only reduces the count that is actually used.
        Node[] newNodes = getNodeList(
            editedElement.getChildCount() + nReplacements);
        int newNodeCount = 0;

        for (Node child = editedElement.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child == first) {
                for (int i = 0; i < nReplacements; ++i) {
                    newNodes[newNodeCount++] = replacements[i];
                }

                // The loop jumps to last, so the loop step continues after the range and every
                // node between first and last is skipped.
                child = last;
            } else {
                newNodes[newNodeCount++] = child;
            }
        }

        return getEditedElementType().getElementStructure(
            getEditedElementAttributes(),
            editedElementAttributeCount,
            newNodes,
            newNodeCount,
            false,  // xhdrUnavailable
            structure);
    }

    /**
     * Tells if the range of child nodes of the currently edited element
     * starting at first and ending at last may be replaced with a new
     * child element or with text.
     */
    public boolean canReplace(Node first, Node last) {
        return (canReplace(first, last, (ArrayList)null) != 0);
    }

    /**
     * Tells if the range of child nodes of the currently edited element
     * starting at first and ending at last may be replaced with a new
     * child element or with text. Returns 2 if it may be replaced with
     * text, 1 if it may only be replaced with an element and 0 if
     * neither is allowed.
     *
     * @param elementFields (out) if a non-null list is passed by calling
     *                      this method then the list is filled with the
     *                      declared child element Fields which may be
     *                      used to create the replacing element.
     */
    public int canReplace(Node first, Node last, ArrayList elementFields) {
        if (!canEditElement) {
            return 0;
        }

        switch (EditUtil.checkRange(editedElement, first, last)) {
            case 0: // not a range of children of the edited element
                return 0;
            case 1:
                break;
            case 2: // last precedes first: swap them
                {
                    Node tmp = first;
                    first = last;
                    last = tmp;
                }
                break;
            default:
                break;
        }

        StructureInfo structureInfo = getEditedElementStructureInfo();
        Field[] fields = structureInfo.structure.attributeFields;
        Item[] childItems = structureInfo.structure.childNodeItems;
        ElementType elementType = structureInfo.elementType;

        // The extra slot holds the candidate item that stands in for the whole replaced range.
        Item[] newItems = getItemList(childItems.length + 1);
        int newItemCount = 0;
        int iFirst = -1;

        boolean exclude = false;
        int i = 0;

        // childItems follows the edited element's children one to one. Index i advances for every
        // child, while items inside first through last are dropped and a single placeholder is
        // left at iFirst.
        for (Node child = editedElement.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child == first) {
                iFirst = newItemCount;
                newItems[newItemCount++] = null;
                exclude = true;
            }

            if (exclude) {
                ++i;
            } else {
                newItems[newItemCount++] = childItems[i++];
            }

            if (child == last) {
                exclude = false;
            }
        }

        Field[] declaredChildElementFields = elementType.getChildElementFields();
        boolean elementOK = false;

        if (elementFields != null) {
            elementFields.clear();
        }

        for (i = 0; i < declaredChildElementFields.length; ++i) {
            // Each declared child element field is tried in the placeholder. With a null
            // elementFields list, the loop stops at the first field that fits.
            newItems[iFirst] = declaredChildElementFields[i];

            if (elementType.checkElementStructure(
                    fields, fields.length, newItems, newItemCount)) {
                elementOK = true;

                if (elementFields == null) {
                    break;
                } else {
                    elementFields.add(declaredChildElementFields[i]);
                }
            }
        }

        // The new text must not be adjacent to a text node.
        boolean textOK = false;
        {
            // The new text is not allowed next to an existing text node, since it would then merge
            // with that node. Node type 0 is text.
            Node n;
            if (((n = first.getPreviousSibling()) == null) ||
                    (n.getNodeType() != 0)) {
                if (((n = last.getNextSibling()) == null) ||
                        (n.getNodeType() != 0)) {
                    textOK = true;
                }
            }
        }

        if (textOK) {
            // For content types 1, 3 and 4, text is accepted without a structure check. Type 5
            // needs a TextItem to fit in the placeholder, and any other type rejects text.
            switch (elementType.getElementContentType()) {
                case 1:
                case 3:
                case 4:
                    break;

                case 5:
                    newItems[iFirst] = TextItem.INSTANCE;

                    textOK = elementType.checkElementStructure(
                        fields, fields.length, newItems, newItemCount);
                    break;

                default:
                    textOK = false;
                    break;
            }
        }

        // The result is 2 whenever text fits, even if an element also fits. It is 1 when only an
        // element fits and 0 when neither does.
        return (!elementOK && !textOK ? 0 :
                (textOK ? 2 : 1));
    }

    /**
     * Replaces a range of child nodes of the currently edited element
     * with a new element named elementName and created using
     * elementField. The range starts at first and ends at last. Returns
     * the created element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the replacement by calling canReplace().
     *
     * @param first        the first node to replace.
     * @param last         the last node to replace.
     * @param elementField the new element's field.
     * @param elementName  the new element's name.
     */
    public Element replace(Node first, Node last,
                           Field elementField, Name elementName) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementName);
        replace(first, last, element);
        return element;
    }

    /**
     * Replaces a range of child nodes of the currently edited element
     * with a new element created using elementField and
     * elementTemplate. The range starts at first and ends at last.
     * Returns the created element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the replacement by calling canReplace().
     *
     * @param first           the first node to replace.
     * @param last            the last node to replace.
     * @param elementField    the new element's field.
     * @param elementTemplate the new element's template.
     */
    public Element replace(Node first, Node last,
                           Field elementField, ElementTemplate elementTemplate) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementTemplate);
        replace(first, last, element);
        return element;
    }

    /**
     * Replaces a range of child nodes of the currently edited element
     * with replacement. The range starts at first and ends at last.
     * replacement must not be an attribute node.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the replacement by calling canReplace().
     *
     * @param first       the first node to replace.
     * @param last        the last node to replace.
     * @param replacement the replacement node.
     */
    public void replace(Node first, Node last, Node replacement) {
        singleNodes[0] = replacement;

        doReplace(first, last, singleNodes, 1);
    }

    /**
     * Replaces a range of child nodes of the currently edited element
     * with the nReplacements replacement nodes stored in the
     * replacements array. The range starts at first and ends at last.
     * replacements must not contain attribute nodes.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the replacement by calling canReplace().
     *
     * @param first         the first node to replace.
     * @param last          the last node to replace.
     * @param replacements  an array of nReplacements replacement nodes.
     * @param nReplacements the number of replacement nodes in
     *                      replacements.
     */
    public void replace(Node first, Node last,
                        Node[] replacements, int nReplacements) {
        doReplace(first, last, replacements, nReplacements);
    }

    private Node[] doReplace(Node first, Node last,
                             Node[] replacements, int nReplacements) {
        switch (EditUtil.checkRange(editedElement, first, last)) {
            case 0: // not a range of children of the edited element
                return null;
            case 1:
                break;
            case 2: // last precedes first: swap them
                {
                    Node tmp = first;
                    first = last;
                    last = tmp;
                }
                break;
            default:
                break;
        }

        Document document = editedElement.getDocument();
        if (document != null) {
            // The removals, insertions and text merging are reported as one batch.
            document.beginBatchEditing();
        }

        ArrayList deletedNodes = new ArrayList();

        Node next;
        // The loop stops at last, so last is handled separately. Its next sibling is read before
        // it is removed and becomes the insertion point.
        for (Node child = first; child != last; child = next) {
            next = child.getNextSibling();

            editedElement.removeChild(child);
            deletedNodes.add(child);
        }

        Node refChild = last.getNextSibling();

        editedElement.removeChild(last);
        deletedNodes.add(last);

        // Insert new nodes before refChild...
        for (int i = 0; i < nReplacements; ++i) {
            editedElement.insertChild(refChild, replacements[i]);
        }

        // Text nodes may now be adjacent.
        if (EditUtil.needNormalizeText(getEditedElementType())) {
            EditUtil.normalizeText(editedElement);
        } else {
            EditUtil.mergeContiguousText(editedElement);
        }

        if (document != null) {
            document.endBatchEditing();
        }

        resetEditedElement();

        // The removed nodes are returned in document order, and cut() formats them for the
        // clipboard.
        return (Node[]) deletedNodes.toArray(noNodes);
    }

    /**
     * Tells if newNode may legally be inserted before some existing
     * node refChild of the currently edited element (refChild may be
     * null).
     *
     * @param refChild the insertion point: null means: at the end
     * @param newNode  the node to insert.
     */
    public boolean canInsert(Node refChild, Node newNode) {
        singleNodes[0] = newNode;

        return canInsert(refChild, singleNodes, 1);
    }

    /**
     * Tells if the specified nodes may legally be inserted before some
     * existing node refChild of the currently edited element
     * (refChild may be null).
     *
     * @param refChild   the insertion point: null means: at the end
     * @param newNodes   the nodes to insert, if insertion is allowed.
     * @param nNewNodes  number of nodes in newNodes.
     */
    public boolean canInsert(Node refChild, Node[] newNodes, int nNewNodes) {
        if (!canEditElement) {
            return false;
        }

        // A refChild from another parent is rejected. A null refChild means append.
        if ((refChild != null) && (refChild.getParent() != editedElement)) {
            return false;
        }

        Node[] newChildren = getNodeList(
            editedElement.getChildCount() + nNewNodes);
        int newChildCount = 0;

        for (Node child = editedElement.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            // The new nodes are placed just before refChild, and appended after the loop when
            // refChild is null.
            if (child == refChild) {
                for (int i = 0; i < nNewNodes; ++i) {
                    newChildren[newChildCount++] = newNodes[i];
                }
            }

            newChildren[newChildCount++] = child;
        }

        if (refChild == null) {
            for (int i = 0; i < nNewNodes; ++i) {
                newChildren[newChildCount++] = newNodes[i];
            }
        }

        return getEditedElementType().getElementStructure(
            getEditedElementAttributes(),
            editedElementAttributeCount,
            newChildren,
            newChildCount,
            false,  // xhdrUnavailable
            structure);
    }

    /**
     * Tells if a new child element or text may legally be inserted
     * before refChild in the currently edited element (refChild may be
     * null).
     *
     * @param refChild the insertion point: null means: at the end
     */
    public boolean canInsert(Node refChild) {
        return (canInsert(refChild, (ArrayList) null) != 0);
    }

    /**
     * Tells if a new child element or text may legally be inserted
     * before refChild in the currently edited element (refChild may be
     * null). Returns 2 if text may be inserted, 1 if only an element
     * may be inserted and 0 if neither is allowed.
     *
     * @param elementFields (out) if a non-null list is passed then the
     *                      list is filled with the Fields of the new
     *                      element declared by the ElementType of the
     *                      currently edited element (that may legally
     *                      be inserted before refChild).
     */
    public int canInsert(Node refChild, ArrayList elementFields) {
        if (!canEditElement) {
            return 0;
        }

        if ((refChild != null) && (refChild.getParent() != editedElement)) {
            return 0;
        }

        StructureInfo structureInfo = getEditedElementStructureInfo();
        Field[] fields = structureInfo.structure.attributeFields;
        Item[] childItems = structureInfo.structure.childNodeItems;
        ElementType elementType = structureInfo.elementType;

        Item[] newItems = getItemList(childItems.length + 1);
        int newItemCount = 0;
        int iRefChild = -1;

        int i = 0;

        for (Node child = editedElement.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child == refChild) {
                iRefChild = newItemCount;
                newItems[newItemCount++] = null;
            }

            // Every existing child keeps its item. The placeholder is inserted before the item of
            // refChild, so newItemCount ends one larger than childItems.length.
            newItems[newItemCount++] = childItems[i++];
        }

        // A null refChild means append, so the placeholder goes after all the existing items.
        if (refChild == null) {
            iRefChild = newItemCount;
            newItems[newItemCount++] = null;
        }

        Field[] declaredChildElementFields = elementType.getChildElementFields();
        boolean elementOK = false;

        if (elementFields != null) {
            elementFields.clear();
        }

        for (i = 0; i < declaredChildElementFields.length; ++i) {
            newItems[iRefChild] = declaredChildElementFields[i];

            if (elementType.checkElementStructure(
                    fields, fields.length, newItems, newItemCount)) {
                elementOK = true;

                if (elementFields == null) {
                    break;
                } else {
                    elementFields.add(declaredChildElementFields[i]);
                }
            }
        }

        // The new text must not be adjacent to a text node.
        boolean textOK = false;

        if (refChild == null) {
            boolean ok;

            Node n;
            if (((n = editedElement.getLastChild()) == null) ||
                    (n.getNodeType() != 0)) {
                ok = true;
            } else {
                ok = false;
            }

            if (ok) {
                textOK = true;
            }
        } else {
            // A text node as refChild is rejected here, so the new text is never placed directly
            // before existing text.
            if (refChild.getNodeType() != 0) {
                Node n;
                if (((n = refChild.getPreviousSibling()) == null) ||
                        (n.getNodeType() != 0)) {
                    textOK = true;
                }
            }
        }

        if (textOK) {
            switch (elementType.getElementContentType()) {
                case 1:
                case 3:
                case 4:
                    break;

                case 5:
                    newItems[iRefChild] = TextItem.INSTANCE;

                    textOK = elementType.checkElementStructure(
                        fields, fields.length, newItems, newItemCount);
                    break;

                default:
                    textOK = false;
                    break;
            }
        }

        return (!elementOK && !textOK ? 0 :
                (textOK ? 2 : 1));
    }

    /**
     * Inserts a new element in the currently edited element before
     * refChild. The new element is named elementName and is created
     * using elementField. Returns the new element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the insertion by calling canInsert().
     *
     * @param refChild     the insertion point: null means: at the end
     * @param elementField the new element's field.
     * @param elementName  the new element's name.
     */
    public Element insert(Node refChild, Field elementField, Name elementName) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementName);
        insert(refChild, element);
        return element;
    }

    /**
     * Inserts a new element in the currently edited element before
     * refChild. The new element is created using elementField and
     * elementTemplate. Returns the new element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the insertion by calling canInsert().
     *
     * @param refChild        the insertion point: null means: at the end
     * @param elementField    the new element's field.
     * @param elementTemplate the new element's template.
     */
    public Element insert(Node refChild, Field elementField,
                          ElementTemplate elementTemplate) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementTemplate);
        insert(refChild, element);
        return element;
    }

    /**
     * Inserts a new child node before an existing node refChild
     * (refChild may be null). newNode must not be an attribute node.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the insertion by calling canInsert().
     *
     * @param refChild   the insertion point: null means: at the end
     * @param newNode    the new node.
     */
    public void insert(Node refChild, Node newNode) {
        singleNodes[0] = newNode;

        insert(refChild, singleNodes, 1);
    }

    /**
     * Inserts the nNewNodes new children stored in newNodes before an
     * existing node refChild (refChild may be null). newNodes must
     * not contain attribute nodes.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the insertion by calling canInsert().
     *
     * @param refChild   the insertion point: null means: at the end
     * @param newNodes   the nodes to insert.
     * @param nNewNodes  number of nodes in newNodes.
     */
    public void insert(Node refChild, Node[] newNodes, int nNewNodes) {
        // A refChild with another parent makes this do nothing. No batch is started and the caches
        // are not reset.
        if ((refChild != null) && (refChild.getParent() != editedElement)) {
            return;
        }

        Document document = editedElement.getDocument();
        if (document != null) {
            document.beginBatchEditing();
        }

        boolean mayHaveMergedText = false;

        for (int i = 0; i < nNewNodes; ++i) {
            Node node = newNodes[i];
            // Normalization runs only when a text node (type 0) is inserted, since other nodes
            // cannot merge.
            if (node.getNodeType() == 0) {
                mayHaveMergedText = true;
            }

            editedElement.insertChild(refChild, node);
        }

        if (mayHaveMergedText) {
            if (EditUtil.needNormalizeText(getEditedElementType())) {
                EditUtil.normalizeText(editedElement);
            } else {
                EditUtil.mergeContiguousText(editedElement);
            }
        }

        if (document != null) {
            document.endBatchEditing();
        }

        resetEditedElement();
    }

    /**
     * Returns either refNode or one of its ancestors before which
     * elementName may legally be inserted in its parent element.
     * Returns null when elementName cannot be inserted anywhere in
     * the hierarchy of nodes ending with refNode.
     *
     * @param refNode        the starting node.
     * @param elementName    the name of the element to insert.
     *                       null means: text.
     * @param elementFields  the list of the fields that may legally
     *                       be used to create the new element whose
     *                       name is elementName (see canInsert()).
     */
    public Node findInsertBefore(Node refNode, Name elementName,
                                 ArrayList elementFields) {
        Element parent;
        // The walk goes upward one ancestor at a time. It stops at the first level where the
        // insertion is allowed, or at a node that has no parent element.
        for (; refNode != null; refNode = parent) {
            parent = refNode.getParentElement();
            if (parent == null) {
                return null;
            }

            if (canInsert(parent, refNode, elementName, elementFields)) {
                return refNode;
            }
        }
        return null;
    }

    /**
     * Returns either refNode or one of its ancestors after which
     * elementName may legally be inserted in its parent element.
     * Returns null when elementName cannot be inserted anywhere in
     * the hierarchy of nodes ending with refNode.
     *
     * @param refNode        the starting node.
     * @param elementName    the name of the element to insert.
     *                       null means: text.
     * @param elementFields  the list of the fields that may legally
     *                       be used to create the new element whose
     *                       name is elementName (see canInsert()).
     */
    public Node findInsertAfter(Node refNode, Name elementName,
                                ArrayList elementFields) {
        Element parent;
        for (; refNode != null; refNode = parent) {
            parent = refNode.getParentElement();
            if (parent == null) {
                return null;
            }

            // Inserting after refNode is checked as inserting before its next sibling. A null
            // sibling means appending at the end of the parent.
            if (canInsert(parent, refNode.getNextSibling(),
                          elementName, elementFields)) {
                return refNode;
            }
        }
        return null;
    }

    private boolean canInsert(Element parent, Node refChild,
                              Name elementName, ArrayList elementFields) {
        if (!parent.isEditable()) {
            return false;
        }

        if ((refChild != null) && (refChild.getParent() != parent)) {
            return false;
        }

        ElementType elementType;

        // The cached structure is reused only for the edited element. Ancestors visited by
        // findInsertBefore() and findInsertAfter() are resolved fresh from the document type.
        if (parent == editedElement) {
            elementType = getEditedElementType();
        } else {
            elementType = documentType.getElementType(parent);
            if (elementType == null) {
                elementType = UnconstrainedElementType.INSTANCE;
            }
        }

        if (elementFields != null) {
            elementFields.clear();
        }

        // Inserting text: quick checks.

        if (elementName == null) {
            boolean ok;

            if (refChild == null) {
                Node n;
                if (((n = parent.getLastChild()) == null) ||
                        (n.getNodeType() != 0)) {
                    ok = true;
                } else {
                    ok = false;
                }
            } else {
                // The new node would not be adjacent to a text node.
                if ((refChild.getNodeType() != 0) &&
                    ((refChild.getPreviousSibling() == null) ||
                     (refChild.getPreviousSibling().getNodeType() != 0))) {
                    ok = true;
                } else {
                    ok = false;
                }
            }

            if (!ok) {
                return false;
            }

            // For content types 1, 3 and 4, text is accepted once the adjacency check passes, with
            // no structure check. Type 5 goes on to the structure check below with a TextItem.
            switch (elementType.getElementContentType()) {
                case 1:
                case 3:
                case 4:
                    return true;

                case 5:
                    break;

                default:
                    return false;
            }
        }

        // Is elementName declared as a child element?

        Field[] elementFields2 = null;
        boolean elementNameOK = false;

        if (elementName != null) {
            elementFields2 = elementType.getChildElementFields();

            for (int j = 0; j < elementFields2.length; ++j) {
                Field elementField = elementFields2[j];
                Name fieldName = elementField.getFieldName();

                if (fieldName == null) {
                    if (elementField.getFieldNameClass().containsName(
                            elementName) ) {
                        elementNameOK = true;
                        break;
                    }
                } else {
                    if (fieldName == elementName) {
                        elementNameOK = true;
                        break;
                    }
                }
            }

            if (!elementNameOK) {
                return false;
            }
        }

        // Check the resulting structure.

        Field[] fields;
        int fieldCount;
        Item[] childItems;
        int childItemCount;

        if (parent == editedElement) {
            StructureInfo structureInfo = getEditedElementStructureInfo();
            fields = structureInfo.structure.attributeFields;
            fieldCount = fields.length;
            childItems = structureInfo.structure.childNodeItems;
            childItemCount = childItems.length;
        } else {
            // As in getEditedElementStructureInfo(), a structure that the real type rejects is
            // rebuilt through an UncheckedElementType. This way items can still be computed for an
            // invalid parent.
            if (!elementType.getStructure(parent,
                                          false,  // xhdrUnavailable
                                          structure) ) {
                elementType = new UncheckedElementType(elementType);
                elementType.getStructure(parent,
                                         false,  // xhdrUnavailable
                                         structure);
            }

            // Here the shared structure is used, so counts come from its count fields rather than
            // from array lengths. The arrays may be longer than the counts.
            fields = structure.attributeFields;
            fieldCount = structure.attributeFieldCount;
            childItems = structure.childNodeItems;
            childItemCount = structure.childNodeItemCount;
        }

        Item[] newItems = getItemList(childItemCount + 1);
        int newItemCount = 0;
        int iRefChild = -1;

        int i = 0;

        for (Node child = parent.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child == refChild) {
                iRefChild = newItemCount;
                newItems[newItemCount++] = null;
            }

            newItems[newItemCount++] = childItems[i++];
        }

        if (refChild == null) {
            iRefChild = newItemCount;
            newItems[newItemCount++] = null;
        }

        boolean ok = false;

        if (elementName != null) {
            for (i = 0; i < elementFields2.length; ++i) {
                Field elementField = elementFields2[i];

                Name fieldName = elementField.getFieldName();
                boolean matched = (fieldName == null ?
                                   elementField.getFieldNameClass().
                                   containsName(elementName) :
                                   (fieldName == elementName));

                if (!matched) {
                    continue;
                }

                newItems[iRefChild] = elementField;

                if (elementType.checkElementStructure(
                        fields, fieldCount, newItems, newItemCount)) {
                    ok = true;

                    if (elementFields == null) {
                        break;
                    } else {
                        elementFields.add(elementField);
                    }
                }
            }
        } else {
            newItems[iRefChild] = TextItem.INSTANCE;

            ok = elementType.checkElementStructure(
                fields, fieldCount, newItems, newItemCount);
        }

        return ok;
    }

    /**
     * Tells if a new child element or text may legally be inserted into
     * the currently edited element at character offset offset in
     * textNode.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     */
    public boolean canInsert(TextNode textNode, int byteOffset) {
        return (canInsert(textNode, byteOffset, (ArrayList)null) != 0);
    }

    /**
     * Same as canInsert(TextNode, int), but returns the same results
     * as canInsert(Node, ArrayList).
     */
    public int canInsert(TextNode textNode, int byteOffset,
                         ArrayList elementFields) {
        int textContentByteLength = textNode.getTextLength();

        if ((textNode.getParent() != editedElement) ||
                (byteOffset < 0) || (byteOffset > textContentByteLength)) {
            return 0;
        }

        Node refChild;
        if (byteOffset == 0) {
            refChild = textNode;
        } else if (byteOffset == textContentByteLength) {
            refChild = textNode.getNextSibling(); // maybe null
        } else {
            // An offset strictly inside textNode is checked as if the nodes were inserted before
            // textNode. Splitting does not add a new kind of item to the content model, so this
            // stands in for insertion in the middle.
            refChild = textNode;
        }

        return canInsert(refChild, elementFields);
    }

    /**
     * Same as canInsert(Node, Node), but the insertion point is at
     * character offset byteOffset in textNode. newNode must not be an
     * attribute node.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param newNode    the new node.
     */
    public boolean canInsert(TextNode textNode, int byteOffset, Node newNode) {
        singleNodes[0] = newNode;

        return canInsert(textNode, byteOffset, singleNodes, 1);
    }

    /**
     * Same as canInsert(Node, Node[], int), but the insertion point is
     * at character offset byteOffset in textNode. newNodes must not
     * contain attribute nodes.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param newNodes   the nodes to insert.
     * @param nNewNodes  number of nodes in newNodes.
     */
    public boolean canInsert(TextNode textNode, int byteOffset,
                             Node[] newNodes, int nNewNodes) {
        int textContentByteLength = textNode.getTextLength();

        if ((textNode.getParent() != editedElement) ||
                (byteOffset < 0) || (byteOffset > textContentByteLength)) {
            return false;
        }

        Node refChild;
        if (byteOffset == 0) {
            refChild = textNode;
        } else if (byteOffset == textContentByteLength) {
            refChild = textNode.getNextSibling(); // maybe null
        } else {
            // An interior offset is checked as an insertion before textNode, which matches the
            // split that insert(TextNode, int, Node[], int) performs.
            refChild = textNode;
        }

        return canInsert(refChild, newNodes, nNewNodes);
    }

    /**
     * Same as insert(Node, Field, Name), but the insertion point is at
     * character offset byteOffset in textNode.
     *
     * @param textNode     the TextNode that hosts the insertion point.
     * @param byteOffset   the insertion point's offset in characters into
     *                     textNode.
     * @param elementField the new element's field.
     * @param elementName  the new element's name.
     */
    public Element insert(TextNode textNode, int byteOffset,
                          Field elementField, Name elementName) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementName);
        insert(textNode, byteOffset, element);
        return element;
    }

    /**
     * Same as insert(Node, Field, ElementTemplate), but the insertion
     * point is at character offset byteOffset in textNode.
     *
     * @param textNode        the TextNode that hosts the insertion point.
     * @param byteOffset      the insertion point's offset in characters
     *                        into textNode.
     * @param elementField    the new element's field.
     * @param elementTemplate the new element's template.
     */
    public Element insert(TextNode textNode, int byteOffset,
                          Field elementField, ElementTemplate elementTemplate) {
        Element element = createInstance(editedElement,
                                         getEditedElementType(),
                                         elementField,
                                         elementTemplate);
        insert(textNode, byteOffset, element);
        return element;
    }

    /**
     * Same as insert(Node, Node), but the insertion point is at
     * character offset byteOffset in textNode. newNode must not be an
     * attribute node.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param newNode    the new node.
     */
    public void insert(TextNode textNode, int byteOffset, Node newNode) {
        singleNodes[0] = newNode;

        insert(textNode, byteOffset, singleNodes, 1);
    }

    /**
     * Same as insert(Node, Node[], int), but the insertion point is at
     * character offset byteOffset in textNode. When the offset is inside
     * textNode, textNode is split in two. newNodes must not contain
     * attribute nodes.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param newNodes   the nodes to insert.
     * @param nNewNodes  number of nodes in newNodes.
     */
    public void insert(TextNode textNode, int byteOffset,
                       Node[] newNodes, int nNewNodes) {
        int textContentByteLength = textNode.getTextLength();

        if ((textNode.getParent() != editedElement) ||
                (byteOffset < 0) || (byteOffset > textContentByteLength)) {
            return;
        }

        // An offset at either end of textNode needs no split. At offset 0 the nodes go before
        // textNode, and at the end they go before its next sibling, which may be null and then
        // means append.
        if (byteOffset == 0) {
            insert(textNode, newNodes, nNewNodes);
            return;
        } else if (byteOffset == textContentByteLength) {
            insert(textNode.getNextSibling(), newNodes, nNewNodes);
            return;
        } else {
            Document document = editedElement.getDocument();
            if (document != null) {
                document.beginBatchEditing();
            }

            // The split copy is built from the same character array that textNode returns. It
            // therefore has to be created before textNode.deleteText() changes that text.
            char[] buffer = textNode.getTextChars();

            TextNode splitNode;
            // The split half keeps the node type of textNode, so a comment or processing
            // instruction stays a comment or processing instruction. A processing instruction also
            // keeps its target.
            switch (textNode.getNodeType()) {
                case 1: // comment
                    splitNode = new Comment(buffer, byteOffset,
                                            textContentByteLength -
                                            byteOffset);
                    break;

                case 2: // processing instruction
                    splitNode = new ProcessingInstruction(
                        ((ProcessingInstruction) textNode).getTarget(),
                        buffer,
                        byteOffset,
                        textContentByteLength - byteOffset);
                    break;

                default:
                    splitNode = new Text(buffer, byteOffset,
                                         textContentByteLength - byteOffset);
                    break;
            }

            // splitNode is inserted right after textNode before any new nodes are inserted. It
            // then serves as the reference child, so every new node ends up between the two halves
            // in order.
            editedElement.insertChild(textNode.getNextSibling(), splitNode);

            // The event reports that characters from byteOffset up to textContentByteLength of
            // textNode now start at offset 0 of splitNode. For example, with a length of 10 and
            // byteOffset 4, the last six characters move to splitNode at offsets 0 to 5.
            if (document != null) {
                // Tell listeners that the tail of textNode moved to
                // splitNode.
                textTransferEvent.initialize(this, textNode, byteOffset,
                                             splitNode, 0,
                                             textContentByteLength - byteOffset);
                document.notifyDocumentListeners(textTransferEvent);
            }

            // The tail is deleted only after the listeners have been told it moved, so they can
            // still see the characters that were transferred while the event is handled.
            textNode.deleteText(byteOffset, textContentByteLength - byteOffset);

            boolean mayHaveMergedText = false;

            for (int i = 0; i < nNewNodes; ++i) {
                Node newNode = newNodes[i];
                if (newNode.getNodeType() == 0) {
                    mayHaveMergedText = true;
                }

                editedElement.insertChild(splitNode, newNode);
            }

            if (mayHaveMergedText) {
                if (EditUtil.needNormalizeText(getEditedElementType())) {
                    EditUtil.normalizeText(editedElement);
                } else {
                    EditUtil.mergeContiguousText(editedElement);
                }
            }

            if (document != null) {
                document.endBatchEditing();
            }

            resetEditedElement();

            return;
        }
    }

    /**
     * Tells if the child nodes starting with first and ending with last
     * in the currently edited element may be replaced with a text node
     * containing their text. The range must contain at least one non-text
     * node and each element in it must be convertible to text.
     *
     * @param first the first node of the range.
     * @param last  the last node of the range.
     */
    public boolean canConvertToText(Node first, Node last) {
        switch (EditUtil.checkRange(editedElement, first, last)) {
            case 0: // not a range of children of the edited element
                return false;
            case 1:
                break;
            case 2: // last precedes first: swap them
                {
                    Node tmp = first;
                    first = last;
                    last = tmp;
                }
                break;
            default:
                break;
        }

        boolean allText = true;
        boolean convertible = true;

        // The loop breaks at last. An element that cannot be turned into text sets n to last so
        // that the loop exits.
        for (Node n = first; n != null; n = n.getNextSibling()) {
            switch (n.getNodeType()) {
                case 0: // text
                    break;
                case 4: // element
                    allText = false;
                    if (!isConvertibleToText((Element) n)) {
                        n = last; // exit loop
                        convertible = false;
                    }
                    break;

                default:
                    allText = false;
                    break;
            }

            if (n == last) {
                break; // exit loop
            }
        }

        // A range made only of text gives nothing to convert, and one non-convertible element
        // rejects the whole range.
        if (allText || !convertible) {
            return false;
        }

        // Check if we can replace these child nodes with text.
        return canReplace(first, last, textSample);
    }

    private static final
    boolean isConvertibleToText(Element element) {
        // An empty element makes the whole range non-convertible, and this applies to nested
        // elements too.
        if (element.hasNoChildren()) {
            return false;
        }

        for (Node n = element.getFirstChild();
             n != null;
             n = n.getNextSibling()) {
            if ((n instanceof Element) &&
                    !isConvertibleToText((Element) n)) {
                return false;
            }
        }

        return true;
    }

    private static final Text textSample = new Text("#text");

    /**
     * Replaces the child nodes starting with first and ending with last
     * of the currently edited element with a new Text node containing
     * their text.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the operation by calling canConvertToText().
     *
     * @param first the first node of the range.
     * @param last  the last node of the range.
     * @return a new Text node (whose text is the concatenation of the
     *         text of the nodes in the range).
     */
    public Text convertToText(Node first, Node last) {
        switch (EditUtil.checkRange(editedElement, first, last)) {
            case 0: // not a range of children of the edited element
                return null;
            case 1:
                break;
            case 2: // last precedes first: swap them
                {
                    Node tmp = first;
                    first = last;
                    last = tmp;
                }
                break;
            default:
                break;
        }

        StringBuffer buffer = new StringBuffer();

        for (Node n = first; n != null; n = n.getNextSibling()) {
            appendNodeText(n, buffer);

            if (n == last) {
                break;
            }
        }

        Text textNode = new Text(buffer.toString());
        replace(first, last, textNode);

        return textNode;
    }

    /**
     * Comments and processing instructions add their text as well. Elements add the text of their
     * descendants recursively, and other node types add nothing.
     */
    private static final void appendNodeText(Node node, StringBuffer buffer) {
        switch (node.getNodeType()) {
            case 0: // text
            case 1: // comment
            case 2: // processing instruction
                buffer.append(((TextNode) node).getText());
                break;

            case 4: // element
                for (Node n = ((Element) node).getFirstChild();
                     n != null;
                     n = n.getNextSibling()) {
                    appendNodeText(n, buffer);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Tells if the specified element's child nodes may be wrapped
     * into a new child element whose field and name are not (yet)
     * known.
     *
     * @param element the Element whose child nodes must be wrapped.
     */
    public boolean canConvert(Element element) {
        return canConvert(element, null);
    }

    /**
     * Same as canConvert(Element), but also returns the list of the
     * fields of new elements that may legally be used to wrap the child
     * nodes of element.
     *
     * @param element       the Element whose child nodes must be
     *                      wrapped.
     * @param elementFields (out) the list of the fields that may
     *                      legally be used to create the new element.
     */
    public boolean canConvert(Element element, ArrayList elementFields) {
        if (element.hasNoChildren()) {
            return false;
        }

        // Converting an element is checked as wrapping that element alone, with its children
        // checked against the new type. The element itself is both first and last of the range.
        return canWrap(element, element, element.getChildren(), elementFields);
    }

    /**
     * Replaces element with a new element whose content is a copy of the
     * child nodes of element.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the operation by calling canConvert().
     *
     * @param element       the Element whose child nodes must be
     *                      wrapped.
     * @param elementField  the field of the new element.
     * @param elementName   the name of the new element.
     * @return the new Element.
     */
    public Element convert(Element element, Field elementField,
                           Name elementName) {
        // The element is replaced by a new element that holds copies of its children, so its own
        // tag changes while its content is kept.
        return wrap(element, element, element.getChildren(),
                    elementField, elementName);
    }

    /**
     * Tells if the child nodes starting with first and ending with last
     * in the currently edited element may be wrapped in a new child
     * element whose ElementType is not yet known.
     *
     * @param first the first node of the range.
     * @param last  the last node of the range.
     */
    public boolean canWrap(Node first, Node last) {
        return canWrap(first, last, null);
    }

    /**
     * Same as canWrap(Node, Node), but a list of the fields that may
     * legally be used to create the new element is also returned if
     * elementFields is non-null.
     *
     * @param first         the first node of the range.
     * @param last          the last node of the range.
     * @param elementFields (out) the list of the fields that may
     *                      legally be used to create the new element.
     */
    public boolean canWrap(Node first, Node last, ArrayList elementFields) {
        Node[] children = EditUtil.getRange(editedElement, first, last);
        if (children == null) {
            return false;
        }

        // EditUtil.getRange() returns the nodes in document order. If its first entry is not
        // first, the two ends were given in reverse and are swapped here.
        if (children[0] != first) {
            Node tmp = first;
            first = last;
            last = tmp;
        }

        return canWrap(first, last, children, elementFields);
    }

    private boolean canWrap(Node first, Node last,
                            Node[] children, ArrayList elementFields) {
        if (!canEditElement) {
            return false;
        }

        StructureInfo structureInfo = getEditedElementStructureInfo();
        Field[] fields = structureInfo.structure.attributeFields;
        Item[] childItems = structureInfo.structure.childNodeItems;
        ElementType elementType = structureInfo.elementType;

        Item[] newItems = getItemList(childItems.length + 1);
        int newItemCount = 0;
        int iFirst = -1;

        boolean exclude = false;
        int i = 0;
        Item exclude2 = null;

        for (Node child = editedElement.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child == first) {
                iFirst = newItemCount;
                newItems[newItemCount++] = null;
                exclude = true;
            }

            if (exclude) {
                // When the range is a single node, its current item is remembered so that the loop
                // below skips the same field. Wrapping one child in an element of its own declared
                // field is not offered.
                if ((child == first) && (first == last)) {
                    exclude2 = childItems[i];
                }
                ++i;
            } else {
                newItems[newItemCount++] = childItems[i++];
            }

            if (child == last) {
                exclude = false;
            }
        }

        Field[] declaredChildElementFields = elementType.getChildElementFields();
        boolean wrapOK = false;

        if (elementFields != null) {
            elementFields.clear();
        }

        for (i = 0; i < declaredChildElementFields.length; ++i) {
            // Each candidate must pass two checks. The new element has to accept the wrapped
            // nodes, and the edited element has to accept the new element in place of the range.
            if (declaredChildElementFields[i] != exclude2) {
                // Check that an element declared by this field may
                // contain the wrapped nodes.

                if (!checkPossibleField(elementType,
                        declaredChildElementFields[i], children)) {
                    continue;
                }
            } else {
                continue;
            }

            newItems[iFirst] = declaredChildElementFields[i];

            if (elementType.checkElementStructure(
                    fields, fields.length, newItems, newItemCount)) {
                wrapOK = true;

                if (elementFields == null) {
                    break;
                } else {
                    elementFields.add(declaredChildElementFields[i]);
                }
            }
        }

        return wrapOK;
    }

    private boolean checkPossibleField(ElementType elementType, Field elementField,
                                       Node[] nodes) {
        Name elementName = elementField.getFieldName();
        // A field declared only by a name class gives no concrete name to create the wrapper, so
        // it cannot be used.
        if (elementName == null) {
            return false;
        }

        ElementType type = elementType.getChildElementType(elementField, elementName);
        if (type == null) {
            type = UnconstrainedElementType.INSTANCE;
        }

        // A child type whose content type is 1 is rejected, so such a field is never offered for
        // wrapping nodes.
        if (type.getElementContentType() == 1) {
            return false;
        }

        Attribute[] attributes;
        int attributeCount;

        // Required attributes are simulated only when the type cannot check the attribute
        // structure on its own. Otherwise no attributes are passed.
        if (!type.canCheckAttributeStructure()) {
            Field[] attributeFields = type.getAttributeFields();

            attributes = getAttributeList(attributeFields.length);
            attributeCount = 0;

            for (int i = 0; i < attributeFields.length; ++i) {
                Field attributeField = attributeFields[i];

                if (type.isRequiredAttribute(attributeField)) {
                    Name attributeName = attributeField.getFieldName();
                    if (attributeName == null) {
                        continue;
                    }

                    // The scratch Attribute objects from getAttributeList() are reused and
                    // overwritten on each call. Each required attribute with a fixed name gets an
                    // empty value so that the structure check sees it as present. Required
                    // attributes declared only by a name class are skipped.
                    Attribute attribute = attributes[attributeCount++];
                    attribute.element = null;
                    attribute.name = attributeName;
                    attribute.value = "";
                }
            }
        } else {
            attributes = noAttributes;
            attributeCount = 0;
        }

        return type.getElementStructure(
            attributes, attributeCount,
            nodes, nodes.length,
            false,  // xhdrUnavailable
            structure);
    }

    private static final Attribute[] noAttributes = new Attribute[0];

    /**
     * Wraps the child nodes starting with first and ending with last
     * in the currently edited element in a new child element. The new
     * element contains copies of the wrapped nodes and replaces them.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the operation by calling canWrap().
     *
     * @param first         the first node of the range.
     * @param last          the last node of the range.
     * @param elementField  the field of the new element.
     * @param elementName   the name of the new element.
     * @return the new Element, or null if first .. last is not a range
     *         of children of the currently edited element.
     */
    public Element wrap(Node first, Node last,
                        Field elementField, Name elementName) {
        Node[] children = EditUtil.getRange(editedElement, first, last);
        if (children == null) {
            return null;
        }

        // EditUtil.getRange() returns the nodes in document order, so the ends are swapped when
        // the caller passed them in reverse.
        if (children[0] != first) {
            Node tmp = first;
            first = last;
            last = tmp;
        }

        return wrap(first, last, children, elementField, elementName);
    }

    private Element wrap(Node first, Node last, Node[] children,
                         Field elementField, Name elementName) {
        ElementType elementType;

        elementType = getEditedElementType().getChildElementType(
            elementField, elementName);
        if (elementType == null) {
            elementType = UnconstrainedElementType.INSTANCE;
        }

        Element parent = createInstance(editedElement,
                                        elementType,
                                        elementName);
        // The created instance may come with default content. That content is cleared so the
        // wrapper holds only copies of the wrapped nodes.
        parent.removeAllChildren();

        for (int i = 0; i < children.length; ++i) {
            // Copies are appended rather than the originals, because the originals are still
            // children of editedElement until replace() removes them.
            parent.appendChild(children[i].copy());
        }

        // Copied text nodes may now be adjacent, so they are normalized or merged according to the
        // wrapper's own type.
        if (EditUtil.needNormalizeText(elementType)) {
            EditUtil.normalizeText(parent);
        } else {
            EditUtil.mergeContiguousText(parent);
        }

        replace(first, last, parent);

        return parent;
    }

    /**
     * Copies the currently edited element to the clipboard.
     */
    public String copy() {
        singleNodes[0] = editedElement;

        return doCopy(singleNodes, 1);
    }

    /**
     * Copies the specified range of nodes to the clipboard. first and
     * last must be children of the edited element.
     *
     * @param first the first node to copy.
     * @param last  the last node to copy.
     */
    public String copy(Node first, Node last) {
        Node[] nodes = EditUtil.getRange(editedElement, first, last);
        if (nodes == null) {
            return null;
        }

        return doCopy(nodes, nodes.length);
    }

    /**
     * When the element belongs to a document, that document's preferred prefixes are used to
     * format the nodes. Otherwise null is passed.
     */
    private String doCopy(Node[] nodes, int nodeCount) {
        PrefixEntry[] prefixEntries = null;

        Document document = editedElement.getDocument();
        if (document != null) {
            prefixEntries = document.getPreferredPrefixes(false);
        }

        return clipboardSupport.formatNodes(nodes, nodeCount, prefixEntries);
    }

    /**
     * Tells if the specified range of nodes may be cut.
     */
    public boolean canCut(Node first, Node last) {
        return canDelete(first, last);
    }

    /**
     * Cuts the specified range of nodes to the clipboard: deletes first
     * and last (as well as all the sibling nodes between first and last).
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the deletion by calling canCut().
     *
     * @param first the first node to delete.
     * @param last  the last node to delete.
     */
    public String cut(Node first, Node last) {
        // The document is read before the deletion so that its prefixes can still be used after
        // the nodes are detached.
        Document document = editedElement.getDocument();
        Node[] nodes = doReplace(first, last, noNodes, 0);
        if (nodes == null) {
            return null;
        }

        PrefixEntry[] prefixEntries = null;
        if (document != null) {
            prefixEntries = document.getPreferredPrefixes(false);
        }
        return clipboardSupport.formatNodes(nodes, nodes.length, prefixEntries);
    }

    /**
     * Tells if the nodes stored in the specified buffer may legally
     * be pasted over first and last (included) among the child
     * nodes of the currently edited element.
     *
     * @param first  the first node to paste over.
     * @param last   the last node to paste over.
     * @param buffer the data to paste.
     */
    public boolean canPaste(Node first, Node last, String buffer) {
        Node[] pastableNodes = clipboardSupport.getPastableNodes(buffer);

        return canReplace(first, last, pastableNodes, pastableNodes.length);
    }

    /**
     * Tells if the nodes stored in the specified array may legally
     * be pasted over first and last (included) among the child
     * nodes of the currently edited element.
     *
     * @param first  the first node to paste over.
     * @param last   the last node to paste over.
     * @param nodes  the nodes to paste over first .. last.
     */
    public boolean canPaste(Node first, Node last, Node[] nodes) {
        return canReplace(first, last, nodes, nodes.length);
    }

    /**
     * Replaces first and last (plus the siblings in between) with the
     * nodes stored in buffer. Returns the pasted nodes.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the operation by calling canPaste().
     *
     * @param first  the first node to paste over.
     * @param last   the last node to paste over.
     * @param buffer the data to paste over first .. last.
     */
    public Node[] paste(Node first, Node last, String buffer) {
        return doPaste(first, last, buffer,
                       clipboardSupport.copyPastableNodes(buffer));
    }

    /**
     * Replaces first and last (plus the siblings in between) with the
     * nodes stored in the nodes array. Returns the pasted nodes.
     *
     * Before calling this method, the caller <i>must</i> have tested
     * the validity of the operation by calling canPaste().
     *
     * @param first  the first node to paste over.
     * @param last   the last node to paste over.
     * @param nodes  the nodes to paste over first .. last.
     */
    public Node[] paste(Node first, Node last, Node[] nodes) {
        return doPaste(first, last, null, nodes);
    }

    private Node[] doPaste(Node first, Node last,
                           String buffer, Node[] pastableNodes) {
        // Plain text is pasted as a single Text node.

        Node[] pastedNodes;
        // The check is an identity comparison with the marker array ClipboardSupport.PLAIN_TEXT.
        // Only that exact array means plain text, and it is replaced here by one new Text node
        // holding the filtered buffer.
        if (pastableNodes == ClipboardSupport.PLAIN_TEXT) {
            buffer = XMLUtil.filterText(buffer);
            pastedNodes = new Node[]{new Text(buffer)};
        } else {
            pastedNodes = pastableNodes;
        }

        Element element = editedElement;
        Document document = element.getDocument();

        if (document != null) {
            document.beginBatchEditing();
        }

        replace(first, last, pastedNodes, pastedNodes.length);

        // Trimming and adding preferred prefixes happen inside the same batch as the replacement,
        // so listeners see a single batched change. Preferred prefixes are not added for plain
        // text, because it carries no namespace declarations.
        if (document != null) {
            clipboardSupport.trimPastedNodes(pastableNodes);

            if (pastableNodes != ClipboardSupport.PLAIN_TEXT) {
                document.addPreferredPrefixes(element, false, true);
            }

            document.endBatchEditing();
        }

        return pastedNodes;
    }

    /**
     * Same as canInsert(Node, Node[], int), but checks that the nodes
     * stored in the specified buffer may legally be inserted into the
     * currently edited element before refChild (refChild may be null
     * which means: the new nodes will be appended).
     *
     * @param refChild   the insertion point: null means: at the end
     * @param buffer     the data to paste before refChild.
     */
    public boolean canPaste(Node refChild, String buffer) {
        Node[] pastableNodes = clipboardSupport.getPastableNodes(buffer);

        return canInsert(
            refChild, pastableNodes, pastableNodes.length);
    }

    /**
     * Inserts the nodes stored in the specified buffer into the
     * currently edited element before refChild (refChild may be null
     * which means: the new nodes will be appended). Returns the pasted
     * nodes.
     *
     * @param refChild   the insertion point: null means: at the end
     * @param buffer     the data to paste before refChild.
     */
    public Node[] paste(Node refChild, String buffer) {
        return doPaste(refChild, buffer,
                       clipboardSupport.copyPastableNodes(buffer));
    }

    /**
     * Inserts the specified nodes into the currently edited element
     * before refChild (refChild may be null which means: the new nodes
     * will be appended). Returns the pasted nodes.
     *
     * @param refChild   the insertion point: null means: at the end
     * @param nodes      the nodes to paste before refChild.
     */
    public Node[] paste(Node refChild, Node[] nodes) {
        return doPaste(refChild, null, nodes);
    }

    private Node[] doPaste(Node refChild, String buffer, Node[] pastableNodes) {
        // Plain text is pasted as a single Text node.

        Node[] pastedNodes;
        if (pastableNodes == ClipboardSupport.PLAIN_TEXT) {
            buffer = XMLUtil.filterText(buffer);
            pastedNodes = new Node[]{new Text(buffer)};
        } else {
            pastedNodes = pastableNodes;
        }

        Element element = editedElement;
        Document document = element.getDocument();

        if (document != null) {
            document.beginBatchEditing();
        }

        insert(refChild, pastedNodes, pastedNodes.length);

        if (document != null) {
            clipboardSupport.trimPastedNodes(pastableNodes);

            if (pastableNodes != ClipboardSupport.PLAIN_TEXT) {
                document.addPreferredPrefixes(element, false, true);
            }

            document.endBatchEditing();
        }

        return pastedNodes;
    }

    /**
     * Same as canInsert(TextNode, int, Node[], int), but checks that the
     * nodes stored in the specified buffer may legally be inserted into
     * the currently edited element at character offset byteOffset in
     * textNode. Plain text may always be pasted into an editable element.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param buffer     the data to paste in textNode at byteOffset.
     */
    public boolean canPaste(TextNode textNode, int byteOffset, String buffer) {
        Node[] pastableNodes = clipboardSupport.getPastableNodes(buffer);

        // Plain text goes into an existing text node, so the element's structure does not change.
        // Only the range of the offset and whether the element is editable decide the result.
        if (pastableNodes == ClipboardSupport.PLAIN_TEXT) {
            int textContentByteLength = textNode.getTextLength();

            if ((textNode.getParent() != editedElement) ||
                    (byteOffset < 0) || (byteOffset > textContentByteLength)) {
                return false;
            }

            return canEditElement;
        }

        return canInsert(
            textNode, byteOffset, pastableNodes, pastableNodes.length);
    }

    /**
     * Inserts the nodes stored in the specified buffer into the
     * currently edited element at character offset byteOffset in
     * textNode. Plain text is inserted into textNode itself. Returns the
     * pasted nodes.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param buffer     the data to paste in textNode at byteOffset.
     */
    public Node[] paste(TextNode textNode, int byteOffset, String buffer) {
        return doPaste(textNode, byteOffset, buffer,
                       clipboardSupport.copyPastableNodes(buffer));
    }

    /**
     * Inserts the specified nodes into the currently edited element at
     * character offset byteOffset in textNode. Returns the pasted nodes.
     *
     * @param textNode   the TextNode that hosts the insertion point.
     * @param byteOffset the insertion point's offset in characters into
     *                   textNode.
     * @param nodes      the nodes to paste in textNode at byteOffset.
     */
    public Node[] paste(TextNode textNode, int byteOffset, Node[] nodes) {
        return doPaste(textNode, byteOffset, null, nodes);
    }

    private Node[] doPaste(TextNode textNode, int byteOffset,
                           String buffer, Node[] pastableNodes) {
        // Plain text is inserted directly into textNode.

        if (pastableNodes == ClipboardSupport.PLAIN_TEXT) {
            int textContentByteLength = textNode.getTextLength();

            if ((textNode.getParent() != editedElement) ||
                    (byteOffset < 0) || (byteOffset > textContentByteLength)) {
                return null;
            }

            buffer = XMLUtil.filterText(buffer);

            textNode.insertText(byteOffset, buffer);

            // The returned array reports what was pasted. The node in it is never inserted,
            // because the characters were already added to textNode itself.
            return new Node[]{new Text(buffer)};
        }

        Element element = editedElement;
        Document document = element.getDocument();

        if (document != null) {
            document.beginBatchEditing();
        }

        insert(textNode, byteOffset, pastableNodes, pastableNodes.length);

        if (document != null) {
            clipboardSupport.trimPastedNodes(pastableNodes);

            document.addPreferredPrefixes(element, false, true);
            document.endBatchEditing();
        }

        return pastableNodes;
    }

    // -------------------------------------------------------------------
    // Private methods.
    // -------------------------------------------------------------------

    private Attribute[] getEditedElementAttributes() {
        // The attribute copies are cached until the next reset. editedElementAttributeCount is
        // valid only after this method has run.
        if (editedElementAttributes == null && editedElement != null) {
            editedElementAttributeCount = editedElement.getAttributeCount();

            editedElementAttributes =
                getEditedElementAttributeList(editedElementAttributeCount);

            int i = 0;
            Enumeration attributes = editedElement.getAttributes();
            while (attributes.hasMoreElements()) {
                Attribute attribute = (Attribute) attributes.nextElement();
                editedElementAttributes[i++] = attribute.copy();
            }
        }

        return editedElementAttributes;
    }

    /**
     * The scratch arrays grow to the larger of size and twice their current length, and they never
     * shrink. For example, a length of 3 and a request for 4 gives 6. Their contents are not
     * copied.
     */
    private Attribute[] getEditedElementAttributeList(int size) {
        if (size > editedElementAttributeList.length) {
            editedElementAttributeList = new Attribute[Math.max(size, 2 * editedElementAttributeList.length)];
        }

        return editedElementAttributeList;
    }

    private Node[] getEditedElementNodes() {
        // The list of children is cached until the next reset. editedElementNodeCount is valid
        // only after this method has run.
        if (editedElementNodes == null && editedElement != null) {
            editedElementNodeCount = editedElement.getChildCount();

            editedElementNodes =
                getEditedElementNodeList(editedElementNodeCount);

            int i = 0;
            for (Node child = editedElement.getFirstChild(); child != null;
                    child = child.getNextSibling()) {
                editedElementNodes[i++] = child;
            }
        }

        return editedElementNodes;
    }

    private Node[] getEditedElementNodeList(int size) {
        if (size > editedElementNodeList.length) {
            editedElementNodeList = new Node[Math.max(size, 2 * editedElementNodeList.length)];
        }

        return editedElementNodeList;
    }

    private Field[] getFieldList(int size) {
        if (size > fieldList.length) {
            fieldList = new Field[Math.max(size, 2 * fieldList.length)];
        }

        return fieldList;
    }

    private Node[] getNodeList(int size) {
        if (size > nodeList.length) {
            nodeList = new Node[Math.max(size, 2 * nodeList.length)];
        }

        return nodeList;
    }

    private Item[] getItemList(int size) {
        if (size > itemList.length) {
            itemList = new Item[Math.max(size, 2 * itemList.length)];
        }

        return itemList;
    }

    /**
     * Unlike the other scratch arrays, this one keeps its old entries and fills the new slots with
     * fresh Attribute objects, so every slot can be reused in place.
     */
    private Attribute[] getAttributeList(int size) {
        if (size > attributeList.length) {
            Attribute[] tmp = new Attribute[Math.max(size, 2 * attributeList.length)];
            System.arraycopy(attributeList, 0, tmp, 0, attributeList.length);
            for (int i = attributeList.length; i < tmp.length; ++i) {
                tmp[i] = new Attribute();
            }
            attributeList = tmp;
        }

        return attributeList;
    }
}
