/*
 * Validated editing of one element, its attributes and its children, against a DocumentType. Each
 * can* method builds a trial attribute list, child-node list or item sequence and asks the
 * ElementType whether the result would still conform; the matching mutator then makes the change
 * without checking again. The element's matched structure is computed lazily, with a
 * LaxElementType fallback when it does not conform, and is cached with the attribute and child
 * arrays until setEditedElement or resetEditedElement discards them, which most changes made
 * through this class do. Tree mutations are bracketed by the Document's beginEdit and endEdit when
 * a document exists, and cut, paste, unwrap and text conversion are built on the replace and
 * insert primitives. Scratch arrays and the shared structure buffer are reused from call to call,
 * so whatever they hold is valid only until the next check.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ElementEditor extends Editor
{
    //-------------------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------------------

    private Element editedElement;

    /**
     * Cached result of element.isEditable() for the current element. It is false whenever no
     * element is set, so a true value also means editedElement is non-null.
     */
    private boolean canEditElement;

    /**
     * Lazily built copy of the element's matched structure, paired with the element type that
     * matched it. It is null until getEditedElementStructureInfo runs, and null again after each
     * reset.
     */
    private StructureInfo editedElementStructureInfo;

    /**
     * Lazily filled views of the element's attributes and children. Each array is one of the
     * reusable lists below and may be longer than the element's contents, so only the first
     * editedElementAttributeCount or editedElementNodeCount entries are valid. Both are null until
     * first requested.
     */
    private Attribute[] editedElementAttributes;
    private int editedElementAttributeCount;
    private Node[] editedElementNodes;
    private int editedElementNodeCount;

    /**
     * Growable scratch buffers handed out by the get*List methods. They only grow, and
     * setEditedElement nulls their entries.
     */
    private Attribute[] editedElementAttributeList = new Attribute[0];
    private Node[] editedElementNodeList = new Node[0];
    private Field[] fieldList = new Field[0];
    /**
     * One-slot array used to pass a single node to the array-based replace, insert and canInsert
     * overloads. Each single-node call overwrites the slot.
     */
    private Node[] singleNodes = new Node[1];
    /**
     * Reused for every text split in insert(TextNode, int, Node[], int), and initialized again
     * before each notification.
     */
    private TextTransferEvent textTransferEvent = new TextTransferEvent();

    /**
     * Item sequence made of one text item. canSetText uses it to ask whether the whole content
     * could be a single run of text.
     */
    private static final TextItem[] textItemArray =
    { TextItem.INSTANCE };

    /**
     * Zero-length shared array. It serves as an empty replacement, as the child list of elements
     * without children, and as the type template for ArrayList.toArray.
     */
    private static final Node[] noNodes =
    new Node[0];

    /**
     * Text node used only by canConvertToText as the single replacement node in a structure check;
     * the shown code never inserts it into a document.
     */
    private static final Text textSample = new Text("#text");

    //-------------------------------------------------------------------------
    // Creating an Editor
    //-------------------------------------------------------------------------

    public ElementEditor()
    {
	this(null, null);
    }

    public ElementEditor(DocumentType documentType)
    {
	this(documentType, null);
    }

    public ElementEditor(DocumentType documentType, Element editedElement)
    {
	super(documentType);
	// With a null element this leaves the editor empty and canEditElement false.
	setEditedElement(editedElement);
    }

    @Override
    public void setDocumentType(DocumentType documentType)
    {
	super.setDocumentType(documentType);
	// The cached structure depends on the document type, so the current element is set again and
	// its structure is rebuilt lazily under the new type.
	resetEditedElement();
    }

    //-------------------------------------------------------------------------
    // Using an Editor
    //-------------------------------------------------------------------------

    public void editElement(Element element)
    {
	// Skips the reset when the same element is passed again, so its cached structure survives;
	// setEditedElement itself always discards the cache.
	if (element != editedElement) {
	    setEditedElement(element);
	}
    }

    public void setEditedElement(Element element)
    {
	// Cached data is dropped only when an element was set. The structure buffer is replaced by a
	// new Structure, and every scratch list is emptied below, including the nodeList and itemList
	// arrays.
	if (editedElement != null) {
	    editedElement = null;
	    canEditElement = false;
	    editedElementStructureInfo = null;
	    editedElementAttributes = null;
	    editedElementAttributeCount = 0;
	    editedElementNodes = null;
	    editedElementNodeCount = 0;
	    structure = new Structure();

	    // Help garbage collection.
	    for (int i = 0, len = editedElementAttributeList.length; i < len; ++i) {
		editedElementAttributeList[i] = null;
	    }
	    for (int i = 0, len = editedElementNodeList.length; i < len; ++i) {
		editedElementNodeList[i] = null;
	    }
	    for (int i = 0, len = fieldList.length; i < len; ++i) {
		fieldList[i] = null;
	    }
	    singleNodes[0] = null;

	    for (int i = 0, len = nodeList.length; i < len; ++i) {
		nodeList[i] = null;
	    }
	    for (int i = 0, len = itemList.length; i < len; ++i) {
		itemList[i] = null;
	    }
	}

	// Passing the same element again, as resetEditedElement does, reads isEditable again and
	// leaves every cache to be rebuilt on demand.
	if (element != null) {
	    editedElement = element;
	    canEditElement = element.isEditable();
	}
    }

    public void resetEditedElement()
    {
	// Setting the same element again is how mutations invalidate the cached structure, attributes
	// and children; with no element it does nothing.
	Element element = editedElement;

	if (element != null) {
	    setEditedElement(element);
	}
    }

    public Element getEditedElement()
    {
	return editedElement;
    }

    public boolean canEditElement()
    {
	return canEditElement;
    }

    public StructureInfo getEditedElementStructureInfo()
    {
	// Built on first use. The element type comes from the document type, or is AnyElementType when
	// the document type has none for this element.
	if (editedElementStructureInfo == null && editedElement != null) {
	    ElementType elementType = documentType.getElementType(editedElement);
	    if (elementType == null) {
		elementType = AnyElementType.INSTANCE;
	    }

	    // A false result means the content does not conform strictly. The type is then wrapped in
	    // LaxElementType and the structure is recomputed, so a structure is still available for
	    // non-conforming content.
	    if (elementType.getStructure(editedElement,
		    		false, structure) == false) {
		elementType = new LaxElementType(elementType);
		elementType.getStructure(editedElement, false, structure);
	    }

	    // Later checks such as canAddAttribute, canReplace and canInsert fill the same structure
	    // buffer, so the cached info is built from structure.copy() rather than from the buffer
	    // itself.
	    editedElementStructureInfo = new StructureInfo(structure.copy(),
							   elementType);
	}

	return editedElementStructureInfo;
    }

    public ElementType getEditedElementType()
    {
	// This accessor and the getEdited* accessors below return null only when no element is being
	// edited.
	StructureInfo si = getEditedElementStructureInfo();
	return (si == null) ? null : si.elementType;
    }

    public Name[] getEditedAttributeNames()
    {
	StructureInfo si = getEditedElementStructureInfo();
	return (si == null) ? null : si.structure.attributeNames;
    }

    public Field[] getEditedAttributeFields()
    {
	StructureInfo si = getEditedElementStructureInfo();
	return (si == null) ? null : si.structure.attributeFields;
    }

    public Field getEditedAttributeField(Name attrName)
    {
	StructureInfo si = getEditedElementStructureInfo();

	if (si != null) {
	    Name[] names = si.structure.attributeNames;

	    for (int i = 0; i < names.length; ++i) {
		// Names are compared by reference, so attrName must be the same Name instance held in the
		// structure. The result is the field the existing attribute matched; null means the
		// attribute is absent or no element is set.
		if (attrName == names[i]) {
		    return si.structure.attributeFields[i];
		}
	    }
	}

	return null;
    }

    public AttributeType getAttributeType(Field attrField, Name attrName)
    {
	ElementType elementType = getEditedElementType();
	if (elementType == null) {
	    return null;
	}

	// A type that does not declare the attribute yields AnyAttributeType, which
	// checkAttributeValue treats as accepting any value.
	AttributeType attrType = elementType.getAttributeType(attrField, attrName);
	if (attrType == null) {
	    attrType = AnyAttributeType.INSTANCE;
	}

	return attrType;
    }

    public String checkAttributeValue(Field attrField, Name attrName,
				      String attrValue)
    {
	AttributeType attrType = getAttributeType(attrField, attrName);

	// A null result means the value is acceptable, and a non-null string is a message explaining
	// the rejection. AnyAttributeType therefore short-circuits straight to acceptance.
	if (attrType instanceof AnyAttributeType) {
	    return null;
	} else {
	    return checkAttributeValue(attrType, attrValue);
	}
    }

    public String checkAttributeValue(AttributeType attrType,
				      String attrValue)
    {
	// The value is parsed in the context of the edited element. A parse failure becomes the
	// returned message through ThrowableUtil.reason.
	DataType dataType = attrType.getAttributeDataType();
	Data data = null;

	try {
	    data = dataType.parseData(attrValue, editedElement,
				      UncheckedUnparsedEntities.INSTANCE);
	} catch(DataFormatException e) {
	    return ThrowableUtil.reason(e);
	}

	Data fixedValue = attrType.getAttributeFixedValue();
	// A well-formed value is still rejected when the attribute has a fixed value that differs from
	// the parsed data. The message shows both values, formatted against the edited element.
	if (fixedValue != null && fixedValue.equals(data) == false) {
	    return Msg.msg("EE.attributeValueDifferentFromFixedValue",
			   data.formatData(editedElement),
			   fixedValue.formatData(editedElement));
	}

	return null;
    }

    public boolean hasAttribute(Name attrName)
    {
	return editedElement.hasAttribute(attrName);
    }

    public String getAttribute(Name attrName)
    {
	return editedElement.getAttribute(attrName);
    }

    public boolean isAttribute(Name attrName)
    {
	ElementType elementType = getEditedElementType();
	if (elementType == null) {
	    return false;
	}

	Field[] attrFields = elementType.getAttributeFields();
	for (int i = 0; i < attrFields.length; ++i) {
	    NameClass nc = attrFields[i].getFieldNameClass();

	    // A field accepts either a whole name class or one fixed name. Name-class fields are
	    // tested for membership; fixed-name fields are compared by reference.
	    if (nc != null) {
		if (nc.containsName(attrName)) {
		    return true;
		}
	    } else {
		if (attrFields[i].getFieldName() == attrName) {
		    return true;
		}
	    }
	}

	return false;
    }

    public boolean canPutAttribute(Name attrName, String attrValue)
    {
	// An attribute already matched to a field only needs its new value checked. An attribute not
	// yet present must also fit the attribute structure, which canAddAttribute tests.
	Field attrField = getEditedAttributeField(attrName);

	if (attrField == null) {
	    return canAddAttribute(attrName, attrValue);
	} else {
	    return canEditElement &&
		   checkAttributeValue(attrField, attrName, attrValue) == null;
	}
    }

    public boolean canAddAttribute(Name attrName, String attrValue)
    {
	if (canEditElement == false) {
	    return false;
	}

	ElementType elementType = getEditedElementType();

	// The count fields are set as a side effect of these getters, so they must be read after the
	// calls, never before.
	Attribute[] srcAttrs = getEditedElementAttributes();
	int nsrcAttrs = editedElementAttributeCount;

	Node[] nodes = getEditedElementNodes();
	int nnodes = editedElementNodeCount;

	// The trial list is one longer than the current attributes. For example, existing attributes a
	// and b give [new, a, b].
	Attribute[] destAttrs = new Attribute[nsrcAttrs + 1];
	// The new attribute comes first.
	destAttrs[0] = new Attribute(editedElement, attrName, attrValue);
	for (int i = 0; i < nsrcAttrs; ++i) {
	    Attribute attr = srcAttrs[i];
	    // An attribute with the same name already exists, so this would be a put rather than an
	    // add, and it is refused here.
	    if (attr.name == attrName) {
		return false;
	    }
	    destAttrs[1 + i] = attr;
	}

	// Matches the trial attributes, with the unchanged children, against the type and writes the
	// result into the shared structure buffer. A false result means no field accepts the new
	// attribute alongside the others.
	if (elementType.getAttributeStructure(destAttrs, destAttrs.length,
		nodes, nnodes, false, structure) == false) {
	    return false;
	}

	// Check the value against the field matched by the new attribute.

	int filled = -1;
	Name[] attrNames = structure.attributeNames;
	int nfilled = structure.attributeFieldCount;
	// Finds the slot of the freshly filled structure that the new attribute landed in. The loop is
	// bounded by the buffer's count, not by the array length.
	for (int i = 0; i < nfilled; ++i) {
	    if (attrNames[i] == attrName) {
		filled = i;
		break;
	    }
	}

	// The value is validated against the type of the field the new attribute would actually
	// occupy.
	return checkAttributeValue(structure.attributeFields[filled],
				   attrName, attrValue) == null;
    }

    public boolean canAddAttribute(List<Field> list)
    {
	if (canEditElement == false) {
	    return false;
	}

	// The list is cleared only once editing is known to be possible, so a false return for a
	// read-only element leaves the list as it was.
	list.clear();

	StructureInfo si = getEditedElementStructureInfo();
	Name[] attrNames = si.structure.attributeNames;
	Field[] attrFields = si.structure.attributeFields;
	int nattrs = attrFields.length;
	Item[] items = si.structure.childNodeItems;
	ElementType elementType = si.elementType;

	// Scratch copy of the currently matched fields with one spare slot at the end, where each
	// candidate is tried in turn.
	Field[] fields = getFieldList(nattrs + 1);
	System.arraycopy(attrFields, 0, fields, 0, nattrs);

	Field[] optionalAttrs = elementType.getAttributeFields();
	for (Field field : optionalAttrs) {
	    Name attrName = field.getFieldName();

	    // A fixed-name field that an existing attribute already fills is skipped; fields with a
	    // null name are always tried.
	    if (attrName != null) {
		for (int i = 0; i < nattrs; ++i) {
		    if (attrName == attrNames[i]) {
			field = null;
			break;
		    }
		}
	    }

	    if (field != null) {
		// The candidate overwrites the spare slot, so each check sees the current fields plus
		// exactly one new field, with the child items unchanged.
		fields[nattrs] = field;

		if (elementType.checkAttributeStructure(
			fields, nattrs + 1, items, items.length)) {
		    list.add(field);
		}
	    }
	}

	// True when at least one field was added to the list.
	return list.size() > 0;
    }

    public boolean canAddAttribute(Name attrName)
    {
	if (canEditElement == false) {
	    return false;
	}

	// Check if this attribute does not exist yet.
	{
	    StructureInfo si = getEditedElementStructureInfo();
	    Name[] attrNames = si.structure.attributeNames;
	    Field[] attrFields = si.structure.attributeFields;
	    int nattrs = attrFields.length;

	    // An attribute that is already present can never be added again, whichever field it
	    // matched.
	    for (int i = 0; i < nattrs; ++i) {
		if (attrNames[i] == attrName) {
		    return false;
		}
	    }
	}

	// Try each attribute field matching attrName.
	{
	    StructureInfo si = getEditedElementStructureInfo();
	    Field[] attrFields = si.structure.attributeFields;
	    int nattrs = attrFields.length;
	    Item[] items = si.structure.childNodeItems;
	    ElementType elementType = si.elementType;
	    Field[] fields = getFieldList(nattrs + 1);
	    System.arraycopy(attrFields, 0, fields, 0, nattrs);

	    Field[] optionalAttrs = elementType.getAttributeFields();
	    for (Field field : optionalAttrs) {
		Name attrName2 = field.getFieldName();
		// Only fields that could hold attrName are tried: a field with exactly that name, or a
		// null-named field whose name class contains it.
		if ((attrName2 != null && attrName2 == attrName) ||
		    (attrName2 == null &&
		     field.getFieldNameClass().containsName(attrName))) {
		    fields[nattrs] = field;

		    if (elementType.checkAttributeStructure(
			    fields, nattrs + 1, items, items.length)) {
			return true;
		    }
		}
	    }
	}

	return false;
    }

    public String putAttribute(Name attrName, String attrValue)
    {
	// No validity check is made here; canPutAttribute is the matching test. The cache is reset so
	// the next query sees the new attribute.
	String oldValue = editedElement.putAttribute(attrName, attrValue);
	resetEditedElement();

	return oldValue;
    }

    public boolean canRemoveAttribute(Name attrName)
    {
	if (canEditElement == false) {
	    return false;
	}

	return isRemovableAttribute(attrName);
    }

    public boolean isRemovableAttribute(Name attrName)
    {
	StructureInfo si = getEditedElementStructureInfo();
	Field[] attrFields = si.structure.attributeFields;
	// With no matched attribute fields there is nothing whose removal could break the structure,
	// so removal is reported as possible.
	if (attrFields.length == 0) {
	    return true;
	}

	return canRemoveAttribute(attrName, si.elementType,
	si.structure.attributeNames, attrFields,
	si.structure.childNodeItems, getFieldList(attrFields.length));
    }

    /**
     * Fills fields with the matched attribute fields minus the one for attrName, then asks whether
     * the remaining fields still satisfy the type; an absent attrName counts as removable. fields
     * must hold at least attrNames.length entries. For example, names [a, b, c] with b removed
     * give fields [fa, fc] and a check with count 2.
     */
    private static final boolean canRemoveAttribute(Name attrName,
	    ElementType elementType, Name[] attrNames, Field[] attrFields,
	    Item[] items, Field[] fields)
    {
	boolean found = false;
	int j = 0;
	for (int i = 0; i < attrNames.length; ++i) {
	    if (attrNames[i] == attrName) {
		found = true;
	    } else {
		fields[j++] = attrFields[i];
	    }
	}

	if (found == false) {
	    return true;
	}

	// j, not fields.length, bounds the check, because the scratch array can be longer than the
	// number of fields copied into it.
	return elementType.checkAttributeStructure(
	    fields, j, items, items.length);
    }

    public boolean canRemoveAttribute(List<Name> list)
    {
	if (canEditElement == false) {
	    return false;
	}

	list.clear();

	StructureInfo si = getEditedElementStructureInfo();
	Field[] attrFields = si.structure.attributeFields;
	if (attrFields.length == 0) {
	    return false;
	}

	ElementType elementType = si.elementType;
	Name[] attrNames = si.structure.attributeNames;
	Item[] items = si.structure.childNodeItems;
	// One scratch array serves every attribute tested below; the helper refills it from index 0 on
	// each call.
	Field[] fields = getFieldList(attrFields.length);

	for (int i = 0; i < attrNames.length; ++i) {
	    Name attrName = attrNames[i];

	    // Each present attribute is tested on its own, so the list names attributes that are
	    // removable one at a time, not a set that could be removed together.
	    if (canRemoveAttribute(attrName, elementType, attrNames,
	    attrFields, items, fields)) {
		list.add(attrName);
	    }
	}

	return list.size() > 0;
    }

    public String removeAttribute(Name attrName)
    {
	String oldValue = editedElement.removeAttribute(attrName);

	// A null old value leaves the cache untouched; any other result resets it.
	if (oldValue != null) {
	    resetEditedElement();
	}

	return oldValue;
    }

    public boolean mayContainText()
    {
	ElementType elementType = getEditedElementType();
	return (elementType == null) ?
    	    false : EditUtil.mayContainText(elementType);
    }

    public String getText()
    {
	ElementType elementType = getEditedElementType();

	// Only content types that allow text return the element's text; any other content type gives
	// null.
	switch(elementType.getElementContentType()) {
	case DATA:
	case MIXED1:
	case MIXED2:
	case OTHER:
	    return editedElement.getText();
	default:
	    return null;
	}
    }

    public boolean canSetText(String text)
    {
	if (canEditElement == false) {
	    return false;
	}

	ElementType elementType = getEditedElementType();

	switch(elementType.getElementContentType()) {
	case DATA:
	    {
		DataType dataType = elementType.getElementDataType();

		Data data = null;
		try {
		    data = dataType.parseData(text, editedElement,
					      UncheckedUnparsedEntities.INSTANCE);
		} catch(DataFormatException e) {
		    return false;
		}

		// For data content the text must parse as the element's data type and, when the type has a
		// fixed value, equal that value as parsed data.
		Data fixedValue = (Data)elementType.getElementFixedValue();
		return fixedValue == null || fixedValue.equals(data);
	    }

	case MIXED1:
	case MIXED2:
	case OTHER:
	    {
		StructureInfo si = getEditedElementStructureInfo();
		Field[] attrFields = si.structure.attributeFields;

		// Mixed and other content are tested as if the whole content were replaced by a single
		// text item, keeping the current attributes.
		if (elementType.checkElementStructure(attrFields,
			attrFields.length, textItemArray, 1) == false) {
		    return false;
		}

		// Here the fixed value is compared as a plain string with the raw text.
		String fixedValue = (String)elementType.getElementFixedValue();
		return fixedValue == null || fixedValue.equals(text);
	    }

	default:
	    return false;
	}
    }

    public void setText(String text)
    {
	// A null text is stored as an empty string. forceText makes the change without any check, and
	// the cache is then reset.
	if (text == null) {
	    text = "";
	}

	editedElement.forceText(text);
	resetEditedElement();
    }

    public boolean canDelete(Node first, Node last)
    {
	// Deletion is a replacement by zero nodes, so it follows the same range and structure rules.
	return canReplace(first, last, noNodes, 0);
    }

    public void delete(Node first, Node last)
    {
	doReplace(first, last, noNodes, 0);
    }

    public boolean canReplace(Node first, Node last, Node node)
    {
	// The slot keeps its reference until the next single-node call or the next setEditedElement.
	singleNodes[0] = node;
	return canReplace(first, last, singleNodes, 1);
    }

    public boolean canReplace(Node first, Node last,
			      Node[] nodes, int nnodes)
    {
	if (canEditElement == false) {
	    return false;
	}

	// checkRange classifies the pair relative to the edited element. A reversed pair is swapped so
	// that first precedes last from here on.
	switch(EditUtil.checkRange(editedElement, first, last)) {
	case INVALID:
	    return false;
	case REVERSED:
	    {
		Node tmp = first;
		first = last;
		last = tmp;
	    }
	    break;
	default:
	    break;
	}

	// canReplaceRange decides whether this range may be removed at all, before any structure is
	// checked.
	if (canReplaceRange(first, last) == false) {
	    return false;
	}

	Node[] nodes2 = getNodeList(editedElement.getChildCount() + nnodes);
	int nnodes2 = 0;
	Node node;

	// Builds the trial child list: the children before first, then the new nodes, then the
	// children after last. For example, children A B C D with first B, last C and nodes [X] give
	// [A, X, D].
	for(node = editedElement.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    if (node == first) {
		for (int i = 0; i < nnodes; ++i) {
		    nodes2[nnodes2++] = nodes[i];
		}
		// Jumping to last lets the loop's step continue with last's next sibling, skipping the
		// whole range.
		node = last;
	    } else {
		nodes2[nnodes2++] = node;
	    }
	}

	// The complete trial list and the current attributes are matched into the shared structure
	// buffer, which this check overwrites.
	return getEditedElementType().getElementStructure(
	getEditedElementAttributes(), editedElementAttributeCount,
	nodes2, nnodes2, false, structure);
    }

    public boolean canReplace(Node first, Node last)
    {
	return canReplace(first, last, (List<Field>)null) != Allow.NO;
    }

    public Allow canReplace(Node first, Node last, List<Field> list)
    {
	if (canEditElement == false) {
	    return Allow.NO;
	}

	switch(EditUtil.checkRange(editedElement, first, last)) {
	case INVALID:
	    return Allow.NO;
	case REVERSED:
	    {
		Node tmp = first;
		first = last;
		last = tmp;
	    }
	    break;
	default:
	    break;
	}

	if (canReplaceRange(first, last) == false) {
	    return Allow.NO;
	}

	StructureInfo si = getEditedElementStructureInfo();
	Field[] attrFields = si.structure.attributeFields;
	Item[] items = si.structure.childNodeItems;
	ElementType elementType = si.elementType;

	// Works on items instead of nodes. The cached items of children outside the range are copied,
	// and the whole range becomes one null slot at index hint, which each candidate then fills.
	Item[] items2 = getItemList(items.length + 1);
	int nitems2 = 0;
	int hint = -1;
	boolean inrange = false;
	int itemIndex = 0;

	// itemIndex advances for every child, inside the range or not, so items stay aligned with
	// their nodes. For example, items [ia, ib, ic, id] with range B to C give [ia, null, id] and
	// nitems2 3.
	for(Node node = editedElement.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    if (node == first) {
		hint = nitems2;
		items2[nitems2++] = null; // Hint
		inrange = true;
	    }

	    if (inrange) {
		++itemIndex;
	    } else {
	    	items2[nitems2++] = items[itemIndex++];
	    }

	    if (node == last) {
		inrange = false;
	    }
	}

	Field[] fields = elementType.getChildElementFields();

	boolean canReplace = false;
	if (list != null) {
	    list.clear();
	}

	for (int i = 0; i < fields.length; ++i) {
	    // Each child element field is tried in the slot. Without a list the first success ends the
	    // search; with a list every accepting field is collected.
	    items2[hint] = fields[i];

	    if (elementType.checkElementStructure(attrFields,
	    	attrFields.length, items2, nitems2)) {
		canReplace = true;

		if (list != null) {
		    list.add(fields[i]);
		} else {
		    break;
		}
	    }
	}

	boolean canReplaceText = false;
	{
	    Node prev = first.getPreviousSibling();
	    Node next = last.getNextSibling();

	    // Text is considered only when neither neighbour just outside the range is a text node
	    // without an inclusion.
	    if (((prev == null || prev.getType() != Node.Type.TEXT ||
	    	prev.getInclusion() != null) &&
	        (next == null || next.getType() != Node.Type.TEXT ||
	    	next.getInclusion() != null))) {
		// Data and mixed content accept text outright. OTHER content must accept a text item in
		// the slot, and any other content type leaves text refused.
		switch(elementType.getElementContentType()) {
		case DATA:
		case MIXED1:
		case MIXED2:
		    canReplaceText = true;
		    break;
		case OTHER:
		    items2[hint] = TextItem.INSTANCE;
		    canReplaceText = elementType.checkElementStructure(
		    attrFields, attrFields.length, items2, nitems2);
		    break;
		default:
		    break;
		}
	    }
	}

	if (canReplace || canReplaceText) {
	    // Text acceptance wins in the result, so YES_INCLUDING_TEXT is returned even when no
	    // element field fits.
	    return canReplaceText ? Allow.YES_INCLUDING_TEXT : Allow.YES;
	} else {
	    return Allow.NO;
	}
    }

    public Element replace(Node first, Node last, Field field, Name child)
    {
	// The new element is created for the given field and name under the edited element's type,
	// then put in place by a plain replace; no check is made here.
	Element element = createInstance(editedElement, getEditedElementType(),
					 field, child);
	replace(first, last, element);

	return element;
    }

    public Element replace(Node first, Node last,
			   Field field, ElementTemplate template)
    {
	Element element = createInstance(editedElement, getEditedElementType(),
					 field, template);
	replace(first, last, element);

	return element;
    }

    public void replace(Node first, Node last, Node node)
    {
	singleNodes[0] = node;
	doReplace(first, last, singleNodes, 1);
    }

    public void replace(Node first, Node last, Node[] nodes, int nnodes)
    {
	doReplace(first, last, nodes, nnodes);
    }

    private Node[] doReplace(Node first, Node last,
			     Node[] nodes, int nnodes)
    {
	// Same range normalization as canReplace; an invalid range returns null and changes nothing.
	switch(EditUtil.checkRange(editedElement, first, last)) {
	case INVALID:
	    return null;
	case REVERSED:
	    {
		Node tmp = first;
		first = last;
		last = tmp;
	    }
	    break;
	default:
	    break;
	}

	// When there is a document, it brackets the removal, the insertion and the text normalization
	// as one edit.
	Document doc = editedElement.getDocument();
	if (doc != null) {
	    doc.beginEdit();
	}

	ArrayList<Node> al = new ArrayList<Node>();
	Node node, nextNode;
	// Removes first up to but not including last, reading each next sibling before its node is
	// detached.
	for(node = first; node != last; node = nextNode) {
	    nextNode = node.getNextSibling();
	    editedElement.removeChild(node);
	    al.add(node);
	}

	// The node after last is saved before last is removed, because the new nodes go in front of
	// it. When last was the final child, the saved node is null.
	nextNode = last.getNextSibling();
	editedElement.removeChild(last);
	al.add(last);

	// Inserting each node before the same successor keeps the nodes in their given order.
	for (int i = 0; i < nnodes; ++i) {
	    editedElement.insertChild(nextNode, nodes[i]);
	}

	// We probably split or merged text nodes
	ElementType elementType = getEditedElementType();
	// Normalization runs against the edited element's type before endEdit, so it belongs to the
	// same edit.
	EditUtil.normalizeText(editedElement, elementType);

	if (doc != null) {
	    doc.endEdit();
	}

	resetEditedElement();

	// Returns the removed nodes in document order. Passing the zero-length noNodes makes toArray
	// allocate a Node array of the right size.
	return al.toArray(noNodes);
    }

    public boolean canUnwrap(Element element)
    {
	int n = element.getChildCount();
	Node[] nodes = getUnwrappedNodes(element, n, false);

	// The check uses the element's own children, unchanged, as the content that would take the
	// element's place.
	return canReplace(element, element, nodes, n);
    }

    private Node[] getUnwrappedNodes(Element element, int n, boolean copy)
    {
	// An empty element unwraps to nothing, which makes unwrap a plain deletion.
	if (n == 0) {
	    return noNodes;
	}

	Node[] a = getNodeList2(n);
	int i = 0;
	Node node = element.getFirstChild();

	while (node != null) {
	    // The copy flag selects node.copy() for unwrap and the nodes themselves for canUnwrap. The
	    // array is scratch and is reused on the next call.
	    a[i++] = (copy ? node.copy() : node);
	    node = node.getNextSibling();
	}

	return a;
    }

    public void unwrap(Element element)
    {
	int n = element.getChildCount();

	replace(element, element, getUnwrappedNodes(element, n, true), n);
    }

    public boolean canInsert(Node hint, Node node)
    {
	singleNodes[0] = node;
	return canInsert(hint, singleNodes, 1);
    }

    public boolean canInsert(Node hint, Node[] nodes, int nnodes)
    {
	if (canEditElement == false) {
	    return false;
	}

	// hint must be a child of the edited element or null, where null means the end.
	if (hint != null && hint.getParent() != editedElement) {
	    return false;
	}

	// Node.canInsertBefore has the last word on whether anything may go before hint.
	if (Node.canInsertBefore(hint) == false) {
	    return false;
	}

	Node[] nodes2 = getNodeList(editedElement.getChildCount() + nnodes);
	int nnodes2 = 0;
	Node node;
	for(node = editedElement.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    // The new nodes precede hint. For example, children A B with hint B and nodes [X] give [A,
	    // X, B], and a null hint gives [A, B, X] through the append below.
	    if (node == hint) {
		for (int i = 0; i < nnodes; ++i) {
		    nodes2[nnodes2++] = nodes[i];
		}
	    }
	    nodes2[nnodes2++] = node;
	}
	if (hint == null) {
	    for (int i = 0; i < nnodes; ++i) {
		nodes2[nnodes2++] = nodes[i];
	    }
	}

	return getEditedElementType().getElementStructure(
	getEditedElementAttributes(), editedElementAttributeCount,
	nodes2, nnodes2, false, structure);
    }

    public boolean canInsert(Node hint)
    {
	return canInsert(hint, (List<Field>)null) != Allow.NO;
    }

    public Allow canInsert(Node hint, List<Field> list)
    {
	if (canEditElement == false) {
	    return Allow.NO;
	}

	if (hint != null && hint.getParent() != editedElement) {
	    return Allow.NO;
	}

	if (Node.canInsertBefore(hint) == false) {
	    return Allow.NO;
	}

	StructureInfo si = getEditedElementStructureInfo();
	Field[] attrFields = si.structure.attributeFields;
	Item[] items = si.structure.childNodeItems;
	ElementType elementType = si.elementType;

	Item[] items2 = getItemList(items.length + 1);
	int nitems2 = 0;
	int hint2 = -1;
	int itemIndex = 0;

	// Item-level version of the check: a null slot goes before hint's item, or at the end when
	// hint is null, and each child element field is tried there.
	for(Node node = editedElement.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    if (node == hint) {
		hint2 = nitems2;
		items2[nitems2++] = null; // Hint
	    }
	    items2[nitems2++] = items[itemIndex++];
	}
	if (hint == null) {
	    hint2 = nitems2;
	    items2[nitems2++] = null; // Hint
	}

	Field[] fields = elementType.getChildElementFields();

	boolean canInsert = false;
	if (list != null) {
	    list.clear();
	}

	for (int i = 0; i < fields.length; ++i) {
	    items2[hint2] = fields[i];

	    if (elementType.checkElementStructure(attrFields,
	    	attrFields.length, items2, nitems2)) {
		canInsert = true;

		if (list != null) {
		    list.add(fields[i]);
		} else {
		    break;
		}
	    }
	}

	boolean canInsertText = false;
	{
	    // Text may go at the insertion point only if neither hint nor the node before it is a text
	    // node without an inclusion; at the end, only the last child is examined.
	    if (hint == null) {
		Node lastNode = editedElement.getLastChild();
		canInsertText = (lastNode == null ||
	    		lastNode.getType() != Node.Type.TEXT ||
	    		lastNode.getInclusion() != null);
	    } else {
		Node prev;
		canInsertText = (hint.getType() != Node.Type.TEXT ||
	    			 hint.getInclusion() != null) &&
		 		((prev = hint.getPreviousSibling()) == null ||
				 prev.getType() != Node.Type.TEXT ||
				 prev.getInclusion() != null);
	    }

	    if (canInsertText) {
		// As in canReplace, data and mixed content accept text directly, while OTHER content needs
		// a text item to fit the slot.
		switch(elementType.getElementContentType()) {
		case DATA:
		case MIXED1:
		case MIXED2:
		    break;
		case OTHER:
		    items2[hint2] = TextItem.INSTANCE;
		    canInsertText = elementType.checkElementStructure(
		    attrFields, attrFields.length, items2, nitems2);
		    break;
		default:
		    canInsertText = false;
		    break;
		}
	    }
	}

	if (canInsert || canInsertText) {
	    return canInsertText ? Allow.YES_INCLUDING_TEXT : Allow.YES;
	} else {
	    return Allow.NO;
	}
    }

    public Element insert(Node hint, Field field, Name child)
    {
	Element element = createInstance(editedElement, getEditedElementType(),
					 field, child);
	insert(hint, element);

	return element;
    }

    public Element insert(Node hint, Field field, ElementTemplate template)
    {
	Element element = createInstance(editedElement, getEditedElementType(),
					 field, template);
	insert(hint, element);

	return element;
    }

    public void insert(Node hint, Node node)
    {
	singleNodes[0] = node;
	insert(hint, singleNodes, 1);
    }

    public void insert(Node hint, Node[] nodes, int nnodes)
    {
	// A hint that is not a child of the edited element makes this call do nothing. No structure
	// check is made here; canInsert is the matching test.
	if (hint != null && hint.getParent() != editedElement) {
	    return;
	}

	Document doc = editedElement.getDocument();
	if (doc != null) {
	    doc.beginEdit();
	}

	boolean modifiedContent = false;

	for (int i = 0; i < nnodes; ++i) {
	    Node node = nodes[i];
	    // Only inserted text nodes trigger normalization; inserting elements or other nodes skips
	    // it.
	    if (node.getType() == Node.Type.TEXT) {
		modifiedContent = true;
	    }
	    editedElement.insertChild(hint, node);
	}

	if (modifiedContent) {
	    // We probably merged text nodes
	    ElementType elementType = getEditedElementType();
	    EditUtil.normalizeText(editedElement, elementType);
	}

	if (doc != null) {
	    doc.endEdit();
	}

	resetEditedElement();
    }

    /**
     * Walks outward from start. At each level it asks whether an element named name, or text when
     * name is null, fits in start's parent element before start. It returns the first start that
     * works, or null once there is no parent element.
     */
    public Node findInsertBefore(Node start, Name name, List<Field> list)
    {
	while (start != null) {
	    Element element = start.getParentElement();
	    if (element == null) {
		return null;
	    }

	    // On failure start becomes its parent, so the next test is for the slot before the parent
	    // inside the grandparent.
	    if (canInsert(element, start, name, list)) {
		return start;
	    }

	    start = element;
	}

	return null;
    }

    /**
     * Same upward walk as findInsertBefore, but each level tests the slot after start, that is,
     * before its next sibling or at the end.
     */
    public Node findInsertAfter(Node start, Name name, List<Field> list)
    {
	while (start != null) {
	    Element element = start.getParentElement();
	    if (element == null) {
		return null;
	    }

	    // The caller receives start itself and inserts after it.
	    if (canInsert(element, start.getNextSibling(), name, list)) {
		return start; // Not "element"
	    }

	    start = element;
	}

	return null;
    }

    // Returns true if an element named "name" can be inserted into "element"
    // before "hint" (at the end if "hint" is null).
    // "name" can be null, which means inserting text.
    // "list" is optional and receives the matching fields for "name".
    private boolean canInsert(Element element, Node hint, Name name, List<Field> list)
    {
	// element may differ from the edited element, so its own isEditable is consulted instead of
	// the cached canEditElement.
	if (element.isEditable() == false) {
	    return false;
	}

	if (hint != null && hint.getParent() != element) {
	    return false;
	}

	if (Node.canInsertBefore(hint) == false) {
	    return false;
	}

	// The edited element's type comes from the cache. Any other element's type is looked up
	// afresh, with AnyElementType when none is declared.
	ElementType elementType;
	if (element == editedElement) {
	    elementType = getEditedElementType();
	} else {
	    elementType = documentType.getElementType(element);
	    if (elementType == null) {
		elementType = AnyElementType.INSTANCE;
	    }
	}

	if (list != null) {
	    list.clear();
	}

	// Text cannot go next to a text node without an inclusion. Otherwise data and mixed content
	// accept it at once, and only OTHER content goes on to the item check below.
	if (name == null) {
	    boolean canInsertText = false;

	    if (hint == null) {
		Node lastNode = element.getLastChild();
		canInsertText = (lastNode == null ||
	    		lastNode.getType() != Node.Type.TEXT ||
	    		lastNode.getInclusion() != null);
	    } else {
		Node prev;
		canInsertText = (hint.getType() != Node.Type.TEXT ||
	    			 hint.getInclusion() != null) &&
		 		((prev = hint.getPreviousSibling()) == null ||
				 prev.getType() != Node.Type.TEXT ||
				 prev.getInclusion() != null);
	    }

	    if (canInsertText == false) {
		return false;
	    }

	    // Make sure insertion of text would be legal for "element".

	    switch(elementType.getElementContentType()) {
	    case DATA:
	    case MIXED1:
	    case MIXED2:
		return true;
	    case OTHER:
		break;
	    default:
		return false;
	    }
	}

	Field[] fields = null;

	// Quick rejection: if no child element field has this name, or a name class containing it, no
	// item check is attempted.
	if (name != null) {
	    fields = elementType.getChildElementFields();

	    boolean found = false;
	    for (int i = 0; i < fields.length; ++i) {
		Field field = fields[i];
		Name fieldName = field.getFieldName();

		if (fieldName == null) {
		    if (field.getFieldNameClass().containsName(name)) {
			found = true;
			break;
		    }
		} else {
		    if (fieldName == name) {
			found = true;
			break;
		    }
		}
	    }

	    if (found == false) {
		return false;
	    }
	}

	Field[] attrFields;
	int nattrs;
	Item[] items;
	int n;

	// The edited element reuses its cached structure. Any other element is matched into the shared
	// buffer, with the same lax fallback as getEditedElementStructureInfo.
	if (element == editedElement) {
	    StructureInfo si = getEditedElementStructureInfo();

	    attrFields = si.structure.attributeFields;
	    nattrs = attrFields.length;

	    items = si.structure.childNodeItems;
	    n = items.length;
	} else {
	    if (elementType.getStructure(element, false, structure) == false) {
		elementType = new LaxElementType(elementType);
		elementType.getStructure(element, false, structure);
	    }

	    attrFields = structure.attributeFields;
	    // For the buffer, the counts rather than the array lengths give the number of valid
	    // entries.
	    nattrs = structure.attributeFieldCount;

	    items = structure.childNodeItems;
	    n = structure.childNodeItemCount;
	}

	// The sequence is built as in the public canInsert: the current items plus one slot before
	// hint or at the end.
	Item[] items2 = getItemList(n + 1);
	int nitems2 = 0;
	int hint2 = -1;
	int itemIndex = 0;

	for(Node node = element.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    if (node == hint) {
		hint2 = nitems2;
		items2[nitems2++] = null; // Hint
	    }
	    items2[nitems2++] = items[itemIndex++];
	}
	if (hint == null) {
	    hint2 = nitems2;
	    items2[nitems2++] = null; // Hint
	}

	boolean canInsert;

	// Only fields that match name are tried. When a list is given it collects every one that fits;
	// otherwise the first fit ends the loop.
	if (name != null) {
	    canInsert = false;

	    for (int j = 0; j < fields.length; ++j) {
		Field field = fields[j];

		Name fieldName = field.getFieldName();
		boolean ok = (fieldName == null) ?
		    field.getFieldNameClass().containsName(name) :
		    fieldName == name;
		if (ok == false) {
		    continue;
		}

		items2[hint2] = field;

		if (elementType.checkElementStructure(attrFields, nattrs,
		items2, nitems2)) {
		    canInsert = true;

		    if (list != null) {
			list.add(field);
		    } else {
			break;
		    }
		}
	    }
	} else {
	    // Text is tried as a single TextItem in the slot.
	    items2[hint2] = TextItem.INSTANCE;

	    canInsert = elementType.checkElementStructure(attrFields, nattrs,
		    items2, nitems2);
	}

	return canInsert;
    }

    public boolean canInsert(TextNode textNode, int offset)
    {
	return canInsert(textNode, offset, (List<Field>)null) != Allow.NO;
    }

    public Allow canInsert(TextNode textNode, int offset, List<Field> list)
    {
	// textNode must be a child of the edited element, and offset must lie between 0 and the text
	// length inclusive.
	int textLength = textNode.getTextLength();
	if (textNode.getParent() != editedElement ||
	    offset < 0 || offset > textLength) {
	    return Allow.NO;
	}

	Node hint;

	// An offset at either end means inserting before or after the node without splitting it. For
	// length 5, offset 0 uses textNode, offset 5 uses its next sibling (null at the end), and
	// offset 2 needs a split.
	if (offset == 0) {
	    hint = textNode;
	} else
	if (offset == textLength) {
	    hint = textNode.getNextSibling();
	} else {
	    // A split changes textNode itself, so a middle offset also requires the text node to be
	    // editable; the check then runs with textNode as hint.
	    if (textNode.isEditable() == false) {
		return Allow.NO;
	    }
	    hint = textNode;
	}

	return canInsert(hint, list);
    }

    public boolean canInsert(TextNode textNode, int offset, Node node)
    {
	singleNodes[0] = node;
	return canInsert(textNode, offset, singleNodes, 1);
    }

    /**
     * Same offset rules as the Allow variant, followed by the node-level canInsert.
     */
    public boolean canInsert(TextNode textNode, int offset, Node[] nodes, int nnodes)
    {
	int textLength = textNode.getTextLength();
	if (textNode.getParent() != editedElement ||
	    offset < 0 || offset > textLength) {
	    return false;
	}

	Node hint;

	if (offset == 0) {
	    hint = textNode;
	} else
	if (offset == textLength) {
	    hint = textNode.getNextSibling();
	} else {
	    if (textNode.isEditable() == false) {
		return false;
	    }
	    hint = textNode;
	}

	return canInsert(hint, nodes, nnodes);
    }

    public Element insert(TextNode textNode, int offset, Field field, Name name)
    {
	Element element = createInstance(editedElement, getEditedElementType(),
					     field, name);
	insert(textNode, offset, element);

	return element;
    }

    public Element insert(TextNode textNode, int offset, Field field, ElementTemplate template)
    {
	Element element = createInstance(editedElement, getEditedElementType(),
					     field, template);
	insert(textNode, offset, element);

	return element;
    }

    public void insert(TextNode textNode, int offset, Node node)
    {
	singleNodes[0] = node;
	insert(textNode, offset, singleNodes, 1);
    }

    public void insert(TextNode textNode, int offset, Node[] nodes, int nnodes)
    {
	int textLength = textNode.getTextLength();
	if (textNode.getParent() != editedElement ||
	    offset < 0 || offset > textLength) {
	    return;
        }

	// Offsets at either end need no split and delegate to the hint-based insert, which opens and
	// closes its own edit.
	if (offset == 0) {
	    insert(textNode, nodes, nnodes);
	    return;
	}

	if (offset == textLength) {
	    insert(textNode.getNextSibling(), nodes, nnodes);
	    return;
	}

	Document doc = editedElement.getDocument();
	if (doc != null) {
	    doc.beginEdit();
	}

	// Split the node at offset in order to create a hint.
	char[] chars = textNode.getTextChars();
	TextNode node2;

	// The tail node has the same kind as textNode: a comment, a processing instruction with the
	// same target, or plain text.
	switch(textNode.getType()) {
	case COMMENT:
	    node2 = new Comment(chars, offset, textLength - offset);
	    break;
	case PROCESSING_INSTRUCTION:
	    node2 = new ProcessingInstruction(
		((ProcessingInstruction)textNode).getTarget(),
		chars, offset, textLength - offset);
	    break;
	default: // TEXT
	    node2 = new Text(chars, offset, textLength - offset);
	    break;
	}
	// The tail from offset onward goes into a new node right after textNode. For example, "hello"
	// split at 2 gives a new node "llo", while textNode keeps "he" after the delete below.
	editedElement.insertChild(textNode.getNextSibling(), node2);

	// Listeners are told that the tail moved to node2 before it is deleted from textNode; with no
	// document, no event is sent.
	if (doc != null) {
	    textTransferEvent.initialize(this, textNode, offset, node2, 0, textLength - offset);
	    doc.notifyDocumentListeners(textTransferEvent);
	}

	// The tail, textLength - offset characters from offset, is removed from textNode only after
	// node2 already holds it.
	textNode.deleteText(offset, textLength - offset);

	// Insert the nodes before the hint.
	boolean modifiedContent = false;

	// Each node goes in front of node2, so the new nodes sit between the two halves in their given
	// order.
	for (int i = 0; i < nnodes; ++i) {
	    Node node = nodes[i];
	    if (node.getType() == Node.Type.TEXT) {
		modifiedContent = true;
	    }
	    editedElement.insertChild(node2, node);
	}

	if (modifiedContent) {
	    // We probably merged text nodes
	    ElementType elementType = getEditedElementType();
	    EditUtil.normalizeText(editedElement, elementType);
	}

	if (doc != null) {
	    doc.endEdit();
	}

	resetEditedElement();
    }

    public boolean canConvertToText(Node first, Node last)
    {
	switch(EditUtil.checkRange(editedElement, first, last)) {
	case INVALID:
	    return false;
	case REVERSED:
	    {
		Node tmp = first;
		first = last;
		last = tmp;
	    }
	    break;
	default:
	    break;
	}

	// nothingToDo stays true when the range holds only text, which is then refused. A single
	// non-convertible element ends the scan early.
	boolean nothingToDo = true;
	boolean allConvertible = true;
	allTheText:
	for (Node node = first; node != null; node = node.getNextSibling()) {
	    switch(node.getType()) {
	    case TEXT:
		break;
	    case ELEMENT:
		nothingToDo = false;

		if (isConvertibleToText((Element)node) == false) {
		    allConvertible = false;
		    break allTheText;
		}
		break;
	    default:
		nothingToDo = false;
		break;
	    }

	    // The walk stops at last; after the swap above, last follows first.
	    if (node == last) {
		break;
	    }
	}

	if (nothingToDo || allConvertible == false) {
	    return false;
	}

	// Finally, check if replacing "first...last" with a mere text node
	// would conform to element's structure.

	return canReplace(first, last, textSample);
    }

    /**
     * An element qualifies only if it and every descendant element have at least one child. An
     * element holding text qualifies; an empty element does not, and neither does one whose only
     * child is an empty element.
     */
    private static final boolean isConvertibleToText(Element elem)
    {
	if (elem.hasNoChildren()) {
	    return false;
	}

	for(Node child = elem.getFirstChild(); child != null;
	child = child.getNextSibling()) {
	    if (child instanceof Element) {
		if (isConvertibleToText((Element)child) == false) {
		    return false;
		}
	    }
	}

	return true;
    }

    public Text convertToText(Node first, Node last)
    {
	switch(EditUtil.checkRange(editedElement, first, last)) {
	case INVALID:
	    return null;
	case REVERSED:
	    {
		Node tmp = first;
		first = last;
		last = tmp;
	    }
	    break;
	default:
	    break;
	}

	// Collects the range's text in document order, descending into elements. For example, text "x"
	// followed by an element holding "y" and a comment "z" yields "xyz".
	StringBuilder sb = new StringBuilder();
	for (Node node = first; node != null; node = node.getNextSibling()) {
	    appendNodeText(node, sb);

	    if (node == last) {
		break;
	    }
	}

	// Insert a text node in place of [first,last] in order to
	// merge all the bits of text in [first,last] properly.

	Text textNode = new Text(sb.toString());

	// The new node takes the range's place through the ordinary replace, with its range check,
	// edit bracket, normalization and cache reset.
	replace(first, last, textNode);

	return textNode;
    }

    /**
     * Text, comment and processing-instruction nodes contribute their text, elements contribute
     * their descendants' text recursively, and other node types contribute nothing.
     */
    private static final void appendNodeText(Node node, StringBuilder sb)
    {
	switch(node.getType()) {
	case TEXT:
	case COMMENT:
	case PROCESSING_INSTRUCTION:
	    sb.append(((TextNode)node).getText());
	    break;
	case ELEMENT:
	    for(node = ((Element)node).getFirstChild(); node != null;
	    node = node.getNextSibling()) {
		appendNodeText(node, sb);
	    }
	    break;
	default:
	    break;
	}
    }

    public boolean canConvert(Element element)
    {
	return canConvert(element, null);
    }

    public boolean canConvert(Element element, List<Field> list)
    {
	// An included element cannot be converted. Otherwise its children are checked as the content
	// of a replacement element.
	if (element.getInclusion() != null) {
	    return false;
	}

	Node[] nodes;
	if (element.hasNoChildren()) {
	    nodes = noNodes;
	} else {
	    nodes = element.getChildren();
	}

	// Passing convert true with first and last both set to the element makes canWrap exclude the
	// field the element currently matches.
	return canWrap(true, element, element, nodes, list);
    }

    public Element convert(Element element, Field field, Name child)
    {
	return wrap(true, element, element, element.getChildren(), field, child, null);
    }

    public Element convert(Element element, Field field, ElementTemplate template)
    {
	return wrap(true, element, element, element.getChildren(), field, null, template);
    }

    public boolean canWrap(Node first, Node last)
    {
	return canWrap(first, last, null);
    }

    public boolean canWrap(Node first, Node last, List<Field> list)
    {
	// getRange gives the range in document order, or null when it is invalid. If its first node is
	// not first, the arguments came reversed and are swapped.
	Node[] nodes = EditUtil.getRange(editedElement, first, last);
	if (nodes == null) {
	    return false;
	}
	if (nodes[0] != first) {
	    Node tmp = first;
	    first = last;
	    last = tmp;
	}

	return canWrap(false, first, last, nodes, list);
    }

    private boolean canWrap(boolean convert, Node first, Node last,
			    Node[] nodes, List<Field> list)
    {
	if (canEditElement == false) {
	    return false;
	}

	if (canReplaceRange(first, last) == false) {
	    return false;
	}

	StructureInfo si = getEditedElementStructureInfo();
	Field[] attrFields = si.structure.attributeFields;
	Item[] items = si.structure.childNodeItems;
	ElementType elementType = si.elementType;

	Item[] items2 = getItemList(items.length + 1);
	int nitems2 = 0;
	int hint = -1;
	boolean inrange = false;
	int itemIndex = 0;
	Item forbiddenChild = null;

	for(Node node = editedElement.getFirstChild(); node != null;
	node = node.getNextSibling()) {
	    if (node == first) {
		hint = nitems2;
		items2[nitems2++] = null; // Hint
		inrange = true;
	    }

	    if (inrange) {
		// The node's current item is recorded only in convert mode with a single-node range, so a
		// conversion never proposes the field the element already occupies.
		if (convert && node == first && first == last) {
		    forbiddenChild = items[itemIndex];
		}

		++itemIndex;
	    } else {
	    	items2[nitems2++] = items[itemIndex++];
	    }

	    if (node == last) {
		inrange = false;
	    }
	}

	String text = null;
	// A range made of one text-like node passes its text to checkPossibleField; otherwise text
	// stays null.
	if (nodes.length == 1 && (nodes[0] instanceof TextNode)) {
	    text = ((TextNode)nodes[0]).getText();
	}

	Field[] fields = elementType.getChildElementFields();
	ElementTemplates templates = getElementTemplates(editedElement);

	boolean canWrap = false;
	if (list != null) {
	    list.clear();
	}

	for (Field field : fields) {
	    // Each field must first pass checkPossibleField for the range's nodes, its text and the
	    // element templates; only then is the structure tested with that field in the slot.
	    if (field == forbiddenChild ||
	    checkPossibleField(editedElement, elementType, field,
	    	    	       nodes, nodes.length, text, templates) == false) {
	    	continue;
	    }

	    items2[hint] = field;

	    if (elementType.checkElementStructure(attrFields,
	    attrFields.length, items2, nitems2)) {
		canWrap = true;

		if (list != null) {
		    list.add(field);
		} else {
		    break;
		}
	    }
	}

	return canWrap;
    }

    public Element wrap(Node first, Node last, Field field, Name child)
    {
	Node[] nodes = EditUtil.getRange(editedElement, first, last);
	if (nodes == null) {
	    return null;
	}
	if (nodes[0] != first) {
	    Node tmp = first;
	    first = last;
	    last = tmp;
	}

	return wrap(false, first, last, nodes, field, child, null);
    }

    public Element wrap(Node first, Node last, Field field, ElementTemplate template)
    {
	Node[] nodes = EditUtil.getRange(editedElement, first, last);
	if (nodes == null) {
	    return null;
	}
	if (nodes[0] != first) {
	    Node tmp = first;
	    first = last;
	    last = tmp;
	}

	return wrap(false, first, last, nodes, field, null, template);
    }

    private Element wrap(boolean convert, Node first, Node last,
			 Node[] nodes, Field field,
			 Name child, ElementTemplate template)
    {
	ElementType elementType = getEditedElementType();
	// The child type is looked up by field and by the explicit name, or by the template's element
	// name when no name is given, falling back to AnyElementType.
	ElementType childType = elementType.getChildElementType(field,
		(child != null) ? child : template.getElementName());
	if (childType == null) {
	    childType = AnyElementType.INSTANCE;
	}

	Element element;
	if (child != null) {
	    element = createInstance(editedElement, childType, child);
	} else {
	    element = copyTemplate(template, childType,
				   editedElement, getElementTemplates(editedElement));
	}
	// Any children the new instance or template copy came with are dropped before the range is
	// placed inside it.
	element.removeAllChildren();

	for (int i = 0; i < nodes.length; ++i) {
	    // The new element is filled from nodes[i].copy() and normalized against the child type
	    // before the document is touched.
	    element.appendChild(nodes[i].copy());
	}

	EditUtil.normalizeText(element, childType);

	Document doc = editedElement.getDocument();
	if (doc != null) {
	    doc.beginEdit();
	}

	// The range is then removed from first through last, and the new element is inserted where
	// last's successor was.
	Node node, nextNode;
	for (node = first; node != last; node = nextNode) {
	    nextNode = node.getNextSibling();
	    editedElement.removeChild(node);
	}

	nextNode = last.getNextSibling();
	editedElement.removeChild(last);
	editedElement.insertChild(nextNode, element);

	// We probably merged text nodes
	EditUtil.normalizeText(editedElement, elementType);

	// For a conversion, copyAttributes is applied from the old element, now out of the tree, to
	// the new one under the child type.
	if (convert) {
	    copyAttributes((Element)first, element, childType, true);
	}

	if (doc != null) {
	    doc.endEdit();
	}

	resetEditedElement();

	return element;
    }

    public String copy()
    {
	// Copies the edited element itself, as a one-node range of its parent.
	Node[] nodes = EditUtil.getRange(editedElement.getParent(),
					 editedElement, editedElement);
	if (nodes == null) {
	    return null;
	}

	return doCopy(nodes, nodes.length);
    }

    public String copy(Node first, Node last)
    {
	Node[] nodes = EditUtil.getRange(editedElement, first, last);
	if (nodes == null) {
	    return null;
	}

	return doCopy(nodes, nodes.length);
    }

    private String doCopy(Node[] nodes, int nnodes)
    {
	// Prefix preferences come from the document when there is one; without a document, null is
	// passed.
	PrefixEntry[] prefixes = null;
	Document doc = editedElement.getDocument(); // May be null
	if (doc != null) {
	    prefixes = doc.getPrefixPreferences(false);
	}

	// The nodes pass through checkForFormat before formatting, and the formatted string is what
	// copy and cut return.
	Node[] checked = ClipboardFormat.checkForFormat(nodes, nnodes);

	return ClipboardFormat.format(checked, nnodes, prefixes, true);
    }

    public boolean canCut(Node first, Node last)
    {
	return canDelete(first, last);
    }

    public String cut(Node first, Node last)
    {
	// A failed copy returns null before anything is deleted.
	String s = copy(first, last);
	if (s == null) {
	    return null;
	}

	delete(first, last);
	return s;
    }

    public boolean canPaste(Node first, Node last, String s)
    {
	XMLClipboard clipboard = XMLClipboard.getInstance();
	// The clipboard string is turned into nodes for the check through getNodes, whereas paste uses
	// copyNodes.
	return canPaste(first, last, clipboard.getNodes(s));
    }

    public boolean canPaste(Node first, Node last, Node[] nodes)
    {
	// canPasteInclusions is checked before any structure test.
	if (canPasteInclusions(editedElement.getDocument(), nodes) == false) {
	    return false;
	}

	return canReplace(first, last, nodes, nodes.length);
    }

    public Node[] paste(Node first, Node last, String s)
    {
	XMLClipboard clipboard = XMLClipboard.getInstance();
	return doPaste(first, last, clipboard.copyNodes(s));
    }

    public Node[] paste(Node first, Node last, Node[] nodes)
    {
	return doPaste(first, last, nodes);
    }

    private Node[] doPaste(Node first, Node last, Node[] nodes)
    {
	// Plain-text clipboard content is filtered for the edited element and pasted as one new Text
	// node.
	boolean plainText = XMLClipboard.isPlainText(nodes);
	Node[] pasted = nodes;
	if (plainText) {
	    String text = XMLClipboard.getPlainText(nodes);

	    text = filterText(text, editedElement);
	    pasted = new Node[] { new Text(text) };
	}

	Element element = editedElement; // Retain editedElement throughout paste

	Document doc = element.getDocument(); // May be null
	if (doc != null) {
	    doc.beginEdit();
	}

	// replace opens and closes its own edit inside this outer pair, so the trimming and the prefix
	// update below fall within the same outer edit.
	replace(first, last, pasted, pasted.length);

	if (doc != null) {
	    // trimPastedNodes receives the nodes as given, even when plain text was pasted as a new
	    // Text node. Prefix preferences are added only for pastes that are not plain text.
	    trimPastedNodes(nodes);

	    if (plainText == false) {
		doc.addPrefixPreferences(element, false, true);
	    }

	    doc.endEdit();
	}

	// Returns the nodes actually handed to replace, which is the single Text node for plain text.
	return pasted;
    }

    public boolean canPaste(Node hint, String s)
    {
	XMLClipboard clipboard = XMLClipboard.getInstance();
	return canPaste(hint, clipboard.getNodes(s));
    }

    public boolean canPaste(Node hint, Node[] nodes)
    {
	if (canPasteInclusions(editedElement.getDocument(), nodes) == false) {
	    return false;
	}

	return canInsert(hint, nodes, nodes.length);
    }

    public Node[] paste(Node hint, String s)
    {
	XMLClipboard clipboard = XMLClipboard.getInstance();
	return doPaste(hint, clipboard.copyNodes(s));
    }

    public Node[] paste(Node hint, Node[] nodes)
    {
	return doPaste(hint, nodes);
    }

    private Node[] doPaste(Node hint, Node[] nodes)
    {
	boolean plainText = XMLClipboard.isPlainText(nodes);
	Node[] pasted = nodes;
	if (plainText) {
	    String text = XMLClipboard.getPlainText(nodes);

	    text = filterText(text, editedElement);
	    pasted = new Node[] { new Text(text) };
	}

	Element element = editedElement; // Retain editedElement throughout paste

	Document doc = element.getDocument(); // May be null
	if (doc != null) {
	    doc.beginEdit();
	}

	// Same flow as the range paste, but through insert before hint.
	insert(hint, pasted, pasted.length);

	if (doc != null) {
	    trimPastedNodes(nodes);

	    if (plainText == false) {
		doc.addPrefixPreferences(element, false, true);
	    }

	    doc.endEdit();
	}

	return pasted;
    }

    public boolean canPaste(TextNode textNode, int offset, String s)
    {
        XMLClipboard clipboard = XMLClipboard.getInstance();
        Node[] nodes = clipboard.getNodes(s);

        // Plain text goes into the text node itself, so only the parent, the offset range and the
        // node's editability are checked, with no structure test.
        if (XMLClipboard.isPlainText(nodes)) {
            if (textNode.getParent() != editedElement ||
                offset < 0 || offset > textNode.getTextLength()) {
                return false;
            } else {
                return textNode.isEditable();
            }
        } else {
            return canPaste(textNode, offset, nodes);
        }
    }

    public boolean canPaste(TextNode textNode, int offset, Node[] nodes)
    {
        if (canPasteInclusions(editedElement.getDocument(), nodes) == false) {
            return false;
        }

        return canInsert(textNode, offset, nodes, nodes.length);
    }

    public Node[] paste(TextNode textNode, int offset, String s)
    {
        XMLClipboard clipboard = XMLClipboard.getInstance();
        return doPaste(textNode, offset, clipboard.copyNodes(s));
    }

    public Node[] paste(TextNode textNode, int offset, Node[] nodes)
    {
        return doPaste(textNode, offset, nodes);
    }

    private Node[] doPaste(TextNode textNode, int offset, Node[] nodes)
    {
        if (XMLClipboard.isPlainText(nodes)) {
            if (textNode.getParent() != editedElement ||
                offset < 0 || offset > textNode.getTextLength()) {
                return null;
            }

            String s = XMLClipboard.getPlainText(nodes);
            // The text is filtered for the target text node rather than the element, then inserted
            // at offset without an edit bracket or a cache reset.
            s = filterText(s, textNode);

            textNode.insertText(offset, s);

            Node[] result = new Node[1];

            // The result is a new detached node of the same kind that holds only the inserted
            // string, not the node that was modified.
            switch(textNode.getType()) {
            case COMMENT:
                result[0] = new Comment(s);
                break;
            case PROCESSING_INSTRUCTION:
                result[0] = new ProcessingInstruction(
                    ((ProcessingInstruction)textNode).getTarget(), s);
                break;
            default: // TEXT
                result[0] = new Text(s);
                break;
            }

            return result;
        }

        Element element = editedElement; // Retain editedElement throughout paste

        Document doc = element.getDocument(); // May be null
        if (doc != null) {
            doc.beginEdit();
        }

        // Other content splits the text node when needed and goes through the split-aware insert;
        // prefix preferences are added whenever there is a document.
        insert(textNode, offset, nodes, nodes.length);

        if (doc != null) {
            trimPastedNodes(nodes);

            doc.addPrefixPreferences(element, false, true);

            doc.endEdit();
        }

        return nodes;
    }

    //-------------------------------------------------------------------------
    // Implementation
    //-------------------------------------------------------------------------

    private Attribute[] getEditedElementAttributes()
    {
	// Filled on first use after each reset. The count is set before the array, so a caller that
	// reads the count after this call sees the matching number.
	if (editedElementAttributes == null && editedElement != null) {
	    editedElementAttributeCount = editedElement.getAttributeCount();
	    editedElementAttributes = getEditedElementAttributeList(editedElementAttributeCount);

	    int i = 0;
	    for (Iterator<Attribute> it = editedElement.getAttributes(true);
		    it.hasNext();) {
		Attribute a = it.next();
		editedElementAttributes[i++] = a;
	    }
	}

	return editedElementAttributes;
    }

    private Attribute[] getEditedElementAttributeList(int capacity)
    {
	// Grows to the larger of the request and twice the current length. For example, from 0, a
	// request of 3 gives 3, then a request of 4 gives 6. The returned array is shared with the
	// previous caller.
	if (capacity > editedElementAttributeList.length) {
	    editedElementAttributeList =
		new Attribute[Math.max(capacity, 2 * editedElementAttributeList.length)];
	}

	return editedElementAttributeList;
    }

    private Node[] getEditedElementNodes()
    {
	// Same lazy pattern for the children, in sibling order.
	if (editedElementNodes == null && editedElement != null) {
	    editedElementNodeCount = editedElement.getChildCount();
	    editedElementNodes = getEditedElementNodeList(editedElementNodeCount);

	    int i = 0;
	    for (Node node = editedElement.getFirstChild(); node != null;
		    node = node.getNextSibling()) {
		editedElementNodes[i++] = node;
	    }
	}

	return editedElementNodes;
    }

    private Node[] getEditedElementNodeList(int capacity)
    {
	if (capacity > editedElementNodeList.length) {
	    editedElementNodeList =
		new Node[Math.max(capacity, 2 * editedElementNodeList.length)];
	}

	return editedElementNodeList;
    }

    private Field[] getFieldList(int capacity)
    {
	// Same growth rule as the other lists; canAddAttribute and the attribute-removal checks write
	// into this array.
	if (capacity > fieldList.length) {
	    fieldList = new Field[Math.max(capacity, 2 * fieldList.length)];
	}

	return fieldList;
    }
}
