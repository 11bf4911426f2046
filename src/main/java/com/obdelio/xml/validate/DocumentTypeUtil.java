package com.obdelio.xml.validate;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpointer.ElementXPointer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The helpers that reach getAttributeType share the static fieldList and structure buffers, so
 * they must not be called from several threads at once.
 */
public final class DocumentTypeUtil
{
    /**
     * Get the DocumentType of the Document containing an Element.
     *
     * @param element an Element.
     *
     * @return DocumentType instance (null if there isn't any for now).
     */
    public static DocumentType getDocumentType(Element element)
    {
        Document doc = element.getDocument();
        if (doc == null)
            return null;
        else
            return getDocumentType(doc);
    }

    /**
     * Get the DocumentType of the Document containing a Node.
     *
     * @param node a Node.
     *
     * @return DocumentType instance (null if there isn't any for now).
     */
    public static DocumentType getDocumentType(Node node)
    {
        Document doc = node.getDocument();
        if (doc == null)
            return null;
        else
            return getDocumentType(doc);
    }

    /**
     * Get the DocumentType of a Document.
     *
     * @param document an Document.
     *
     * @return DocumentType instance (null if there isn't any for now).
     */
    public static DocumentType getDocumentType(Document document)
    {
        // The document type is stored as a document property under "DOCUMENT_TYPE"; null means no
        // type has been attached yet.
        return (DocumentType) 
            document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
    }

    /**
     * Test if the specified DocumentType actually is a constrained
     * DocumentType.
     */
    public static boolean isConstrainedDocumentType(DocumentType dtype)
    {
        // An AnyDocumentType counts as no document type for id lookups.
        return (dtype != null && !(dtype instanceof AnyDocumentType));
    }

    /**
     * Test if the specified DocumentType actually is a DocumentType built
     * from one or more schemas, that is, neither an AnyDocumentType nor
     * an AutoDocumentType.
     */
    public static boolean isActualDocumentType(DocumentType dtype)
    {
        return (dtype != null && !(dtype instanceof AnyDocumentType) &&
                !(dtype instanceof AutoDocumentType));
    }

    /**
     * Test if a Document has a namespace aware context.
     */
    public static boolean isNamespaceAware(Document document)
    {
        DocumentType dtype = getDocumentType(document);
        // Without any document type, a document is treated as namespace-aware; only a DTD-based
        // type turns this off.
        return (dtype == null || dtype.getSchemaKind() != SchemaKind.DTD);
    }

    /**
     * Test if an Element has a namespace aware context.
     */
    public static boolean isNamespaceAware(Element element)
    {
        DocumentType dtype = getDocumentType(element);
        return (dtype == null || dtype.getSchemaKind() != SchemaKind.DTD);
    }

    //

    /**
     * Get an (effective) attribute.
     *
     * @param element (source) Element.
     * @param name name of the attribute.
     * @param defaultValue AttributeDefaultValue instance used to compute
     * the value of the attribute.
     * @return value of the specified attribute.
     *
     * @see Element#getAttribute
     */
    public static String getElementAttribute(
        Element element, Name name, AttributeDefaultValue defaultValue)
    {
        DocumentType dtype = getDocumentType(element);
        String value;

        // Without a document type, the element resolves the attribute itself through the same
        // default-value helper.
        if (dtype == null)
            value = AttributeUtil.getAttribute(element, name, defaultValue);
        else
            value = dtype.getElementAttribute(element, name, defaultValue);

        return value;
    }

    /**
     * Lookup an (effective) attribute.
     *
     * @param element (source) Element.
     * @param name name of the attribute.
     * @param defaultValue AttributeDefaultValue instance used to compute
     * the value of the attribute.
     * @return value of the specified attribute.
     *
     * @see Element#lookupAttribute
     */
    public static String lookupElementAttribute(
        Element element, Name name, AttributeDefaultValue defaultValue)
    {
        DocumentType dtype = getDocumentType(element);
        String value;

        if (dtype == null)
            value = AttributeUtil.lookupAttribute(element, name, defaultValue);
        else
            value = dtype.lookupElementAttribute(element, name, defaultValue);

        return value;
    }

    /**
     * Returns the xml:space value as computed with PreserveSpaceDefaultValue.
     */
    public static String getElementSpaceAttribute(Element element)
    {
        return getElementAttribute(element, Name.XML_SPACE,
            PreserveSpaceDefaultValue.INSTANCE);
    }

    /**
     * Only the value "preserve", after trimming surrounding whitespace, counts; a missing
     * attribute or any other value means false.
     */
    public static boolean hasPreserveSpace(Element element)
    {
        String value = lookupElementAttribute(element, Name.XML_SPACE,
            PreserveSpaceDefaultValue.INSTANCE);

        if (value == null)
            return false;
        else
        {
            value = value.trim();
            return value.equals("preserve");
        }
    }

    //

    /**
     * Get the ElementType corresponding to the specified Element.
     *
     * @param element an Element.
     * @return ElementType corresponding to the specified Element
     * (null, if there's no matching ElementType).
     */
    public static ElementType getElementType(Element element)
    {
        DocumentType dtype = getDocumentType(element);
        if (dtype == null)
            return null;
        else
            return dtype.getElementType(element);
    }

    /**
     * Get the AttributeType corresponding to a given Name of an
     * Element.
     *
     * @param element an Element.
     * @param name an attribute Name
     * @return AttributeType corresponding to the specified Name if
     * it is declared for the given Element (null, if there's no
     * matching AttributeType).
     */
    public static AttributeType getAttributeType(Element element, Name name)
    {
        return getAttributeType(element, name, null);
    }

    /**
     * Get the AttributeType corresponding to a given Name of an
     * Element.
     *
     * @param element an Element.
     * @param name an attribute Name
     * @param required an array of at least one element; it is filled in
     * by the method so that required[0] contains true if the attribute
     * is required; false otherwise (may be null).
     * @return AttributeType corresponding to the specified Name if
     * it is declared for the given Element (null, if there's no
     * matching AttributeType).
     */
    public static AttributeType getAttributeType(
        Element element, Name name, boolean[] required)
    {
        ElementType etype = getElementType(element);
        if (etype == null)
            return null;

        // fieldList is a shared static buffer and is filled by getAttributeFields; its previous
        // content is not cleared here.
        etype.getAttributeFields(name, fieldList);

        // With zero or one candidate field the answer is known without looking at the element's
        // actual structure.
        switch (fieldList.size())
        {
            case 0:
                return null;
            case 1:
                return attributeType(etype, (Field) fieldList.get(0),
                    name, required);
        }

        // Several candidate fields: use the actual structure of the element.

        if (!etype.getStructure(element, false, structure))
            return null;

        // An attribute already present on the element keeps the field it was already matched to.
        int aCount = structure.attributeFieldCount;
        Name[] aNames = structure.attributeNames;
        Field[] aFields = structure.attributeFields;
        int i;

        for (i = 0; i < aCount; ++i)
        {
            if (aNames[i].equals(name))
            {
                return attributeType(etype, aFields[i], name, required);
            }
        }

        // Try each candidate field in turn after the existing attributes.

        Field[] fields = new Field[aCount + 1];
        // Existing attribute fields fill slots 0 to aCount-1; the last slot is filled in turn with
        // each candidate field.
        if (aCount > 0)
            System.arraycopy(aFields, 0, fields, 0, aCount);

        int size = fieldList.size();
        for (i = 0; i < size; ++i)
        {
            Field field = (Field) fieldList.get(i);
            fields[aCount] = field;

            // The first candidate that keeps the attribute structure valid wins; for example, with
            // 2 existing attributes, each candidate is checked as the 3rd field.
            if (etype.checkAttributeStructure(fields, aCount + 1,
                structure.childNodeItems, structure.childNodeItemCount))
            {
                return attributeType(etype, field, name, required);
            }
        }

        // No candidate gives a valid structure, so the attribute is treated as not declared.
        return null;
    }

    private static AttributeType attributeType(
        ElementType etype, Field field, Name name, boolean[] required)
    {
        AttributeType atype = etype.getAttributeType(field, name);

        // The required flag is written only when a type is found; on a null return required[0] is
        // left unchanged.
        if (required != null)
            required[0] = etype.isRequiredAttribute(field);

        return atype;
    }

    /**
     * These shared mutable buffers are the reason getAttributeType is not reentrant.
     */
    private static ArrayList fieldList = new ArrayList();

    private static Structure structure = new Structure();

    /**
     * Get the DataType of a given Name of an Element.
     *
     * @param element an Element.
     * @param name an attribute Name, or null for the element itself.
     *
     * @return DataType corresponding to the specified Name if it is declared
     * for the given Element (null, if there's no matching DataType).
     */
    public static DataType getDataType(Element element, Name name)
    {
        if (name != null)
            return getAttributeDataType(element, name);
        else
            return getElementDataType(element);
    }

    /**
     * Get the DataType of a given Element.
     *
     * @param element an Element.
     *
     * @return DataType corresponding to the specified Element (null, if there's
     * no matching DataType).
     */
    public static DataType getElementDataType(Element element)
    {
        ElementType etype = getElementType(element);
        if (etype == null)
            return null;
        else
            return etype.getElementDataType();
    }

    /**
     * Get the DataType corresponding to a given Name of an
     * Element.
     *
     * @param element an Element.
     * @param name an attribute Name
     *
     * @return DataType corresponding to the specified Name if it is declared
     * for the given Element (null, if there's no matching DataType).
     */
    public static DataType getAttributeDataType(Element element, Name name)
    {
        AttributeType atype = getAttributeType(element, name);
        if (atype == null)
            return null;
        else
            return atype.getAttributeDataType();
    }

    /**
     * Get the formatted default value of a given Name of an
     * Element.
     *
     * @param element an Element.
     * @param name an attribute Name, or null for the element itself.
     *
     * @return the default value; null otherwise.
     */
    public static String getDefaultValue(Element element, Name name)
    {
        if (name != null)
            return getAttributeDefaultValue(element, name);
        else
            return getElementDefaultValue(element);
    }

    /**
     * Get the formatted default value of an Element.
     *
     * @param element an Element.
     *
     * @return the default value; null otherwise.
     */
    public static String getElementDefaultValue(Element element)
    {
        ElementType etype = getElementType(element);
        if (etype == null)
            return null;

        // Content type DATA: the default value is a Data to be formatted.
        if (etype.getElementContentType() == ContentType.DATA)
        {

            // This cast relies on content type DATA storing a Data default value; any other content
            // type must store a String.
            Data newData = (Data)etype.getElementDefaultValue();
            // The element is passed where a NamespaceToPrefixes is expected, so the element's own
            // namespace declarations choose the prefixes.
            return (newData == null)
                ? null
                : newData.formatData(element);

        } else
            return (String)etype.getElementDefaultValue();
    }

    /**
     * Get the formatted default value of a given Name of an
     * Element.
     *
     * @param element an Element.
     * @param name an attribute Name
     *
     * @return the default value; null otherwise.
     */
    public static String getAttributeDefaultValue(Element element, Name name)
    {
        ElementType etype = getElementType(element);
        if (etype == null)
            return null;

        Data newData = etype.getAttributeDefaultValue(name);
        return (newData == null)
            ? null
            : newData.formatData(element);
    }

    //

    private final static String[] NO_IDS = new String[0];

    private final static Element[] NO_ID_REFS = new Element[0];

    /**
     * Find an Element within a Document by a XPointer, using the
     * DocumentType of the Document.
     *
     * @param document an Document.
     * @param xpointer an XPointer expression
     *
     * @return an Element, null otherwise if the Element cannot be found.
     */
    public static Element findElement(
        Document document, ElementXPointer xpointer)
    {
        return findElement(document, xpointer, getDocumentType(document));
    }

    /**
     * Find an Element within a Document by a XPointer.
     *
     * @param document an Document.
     * @param xpointer an {@link ElementXPointer} instance.
     * @param dtype DocumentType used to resolve the id of the XPointer.
     *
     * @return an Element, null otherwise if the Element cannot be found.
     */
    public static Element findElement(
        Document document, ElementXPointer xpointer, DocumentType dtype)
    {
        // 1. First check that this XPointer addresses something correct.

        String id = xpointer.id;

        // Id lookup needs a constrained document type; without one, an XPointer that uses an id
        // always fails.
        if (id != null && !isConstrainedDocumentType(dtype))
        {
            return null;
        }

        int[] childNumbers = xpointer.descendant;

        int start;
        Element element;

        // With an id, every child number is a step below the element found by that id.
        if (id != null)
        {
            Element[] found = dtype.findElementById(
                document.getRootElement(), id, true);

            if (found == null || found.length == 0)
            {
                return null;
            }
            element = found[0];

            // Starting at 0 applies all child numbers below the id-selected element.
            start = 0;
        }
        else if (childNumbers.length == 0 || childNumbers[0] != 1)
            return null;
        else
        {
            // The first child number designates the root element itself.
            element = document.getRootElement();
            // Step 0 has been used up by the root element itself.
            start = 1;
        }

        // 2. Now locate that something within document.

        for (int i = start; i < childNumbers.length; ++i)
        {
            // Child numbers are 1-based, so 1 selects the first child element; 0 or an
            // out-of-range number returns null here.
            element = element.getChildElement(childNumbers[i] - 1);
            if (element == null)
                return null;
        }

        return element;
    }

    /**
     * Get all ID's defined in a Document.
     *
     * @param document an Document.
     *
     * @return array of ID's found in the Document.
     */
    public static String[] getIds(Document document)
    {
        return getIds(document.getRootElement());
    }

    /**
     * Get all ID's defined in an Element.
     *
     * @param element an Element.
     *
     * @return array of ID's found in the Element and its descendants.
     */
    public static String[] getIds(Element element)
    {
        DocumentType dtype = getDocumentType(element);
        // An unconstrained document type, or none at all, has no ids, so the shared empty array is
        // returned.
        if (!isConstrainedDocumentType(dtype))
            return NO_IDS;

        return getIds(element, dtype);
    }

    /**
     * Get all ID's defined in a Document.
     *
     * @param document an Document.
     * @param dtype DocumentType instance on which to get the ID info.
     *
     * @return array of ID's found in the Document.
     */
    public static String[] getIds(Document document, DocumentType dtype)
    {
        return getIds(document.getRootElement(), dtype);
    }

    /**
     * Get all ID's defined in an Element.
     *
     * @param element an Element.
     * @param dtype DocumentType instance on which to get the ID info.
     *
     * @return array of ID's found in the Element and its descendants.
     */
    public static String[] getIds(Element element, DocumentType dtype)
    {
        // Only the map's values are used, which are IdEntry objects; the order of the returned ids
        // follows HashMap iteration and is not defined.
        HashMap hash = new HashMap();
        dtype.collectIds(element, hash);

        String[] ids = new String[hash.size()];

        int i = 0;
        for (Iterator managedEntries = hash.values().iterator();
             managedEntries.hasNext();
             )
        {
            IdEntry entry = (IdEntry) managedEntries.next();
            ids[i++] = entry.id;
        }

        return ids;
    }

    /**
     * Get all the Elements referencing an ID in a Document.
     *
     * @param document an Document.
     * @param id an ID.
     *
     * @return array of Element's referencing <tt>id</tt> in the Document.
     */
    public static Element[] getIdRefs(Document document, String id)
    {
        return getIdRefs(document.getRootElement(), id);
    }

    /**
     * Get all the Elements referencing an ID in an Element.
     *
     * @param element an Element.
     * @param id an ID.
     *
     * @return array of Element's referencing <tt>id</tt> in the Element
     * and its descendants.
     */
    public static Element[] getIdRefs(Element element, String id)
    {
        DocumentType dtype = getDocumentType(element);
        // Without a constrained type no element can reference an id, so the shared empty array is
        // returned.
        if (!isConstrainedDocumentType(dtype))
            return NO_ID_REFS;

        return getIdRefs(element, id, dtype);
    }

    /**
     * Get all the Elements referencing an ID in a Document.
     *
     * @param document an Document.
     * @param id an ID.
     * @param dtype DocumentType instance on which to get the ID info.
     *
     * @return array of Element's referencing <tt>id</tt> in the Document.
     */
    public static Element[] getIdRefs(
        Document document, String id, DocumentType dtype)
    {
        return getIdRefs(document.getRootElement(), id, dtype);
    }

    /**
     * Get all the Elements referencing an ID in an Element.
     *
     * @param element an Element.
     * @param id an ID.
     * @param dtype DocumentType instance on which to get the ID info.
     *
     * @return array of Element's referencing <tt>id</tt> in the Element
     * and its descendants.
     */
    public static Element[] getIdRefs(
        Element element, String id, DocumentType dtype)
    {
        ArrayList idRefList = new ArrayList();
        dtype.collectIdRefs(element, idRefList);

        ArrayList refList = new ArrayList();
        int size = idRefList.size();

        for (int i = 0; i < size; ++i)
        {
            IdRefItem refItem = (IdRefItem) idRefList.get(i);

            // An element is listed if the given id is among its referenced ids; each collected
            // IdRefItem adds at most one entry.
            if (StringList.contains(refItem.idRefs, id))
                refList.add(refItem.element);
        }

        Element[] refs = new Element[refList.size()];
        refList.toArray(refs);

        return refs;
    }
    //

    /**
     * Collect all Element ID's in the specified Element, using
     * the specified DocumentType. A null DocumentType is the same as
     * AnyDocumentType.INSTANCE.
     *
     * @see DocumentType#collectIds
     */
    public static void collectIds(DocumentType dtype, Element element,
                                  Map<String, IdEntry> ids)
    {
        if (dtype == null)
            dtype = AnyDocumentType.INSTANCE;
        dtype.collectIds(element, ids);
    }

    /**
     * Find the Elements having an id, searching the specified Element
     * and its descendants, using the specified DocumentType. A null
     * DocumentType is the same as AnyDocumentType.INSTANCE.
     *
     * @return the Elements found, in document order, or null.
     * @see DocumentType#findElementById
     */
    public static Element[] findElementById(DocumentType dtype,
        Element element, String id, boolean first)
    {
        if (dtype == null)
            dtype = AnyDocumentType.INSTANCE;
        return dtype.findElementById(element, id, first);
    }

    /**
     * Returns the name of the attribute of the specified Element which
     * contains its ID: <tt>xml:id</tt> or an attribute having an
     * {@link IDDataType}. Returns null if the Element has no such attribute.
     */
    public static Name getIdAttributeName(Element element)
    {
        if (element.getAttribute(Name.XML_ID) != null)
            return Name.XML_ID;

        Iterator<Attribute> iter = element.getAttributes();
        while (iter.hasNext())
        {
            Name name = iter.next().name;
            DataType dataType = getAttributeDataType(element, name);
            if (dataType instanceof IDDataType)
                return name;
        }

        return null;
    }

    private static long uniqueIdBase = System.currentTimeMillis();
    private static int uniqueIdCount = 0;

    /**
     * Returns a new ID which is unique within this process. 
     * The ID is an NCName starting with an underscore, followed by
     * letters and digits.
     */
    public static synchronized String generateUniqueId()
    {
        StringBuilder buffer = new StringBuilder("_");
        buffer.append(Long.toString(uniqueIdBase, 36));
        buffer.append(Integer.toString(uniqueIdCount++, 36));
        return buffer.toString();
    }

    /**
     * Creates a new Element having the same name as the specified one
     * and, if the element type of the specified Element is known,
     * the attributes required by this element type.
     */
    public static Element createInstance(Element element)
    {
        ElementType etype = getElementType(element);
        if (etype == null)
            return new Element(element.getName());
        else
            return etype.createInstance(element.getName(),
                ElementType.OPTION_ADD_ATTRIBUTES);
    }
}
