/*
 * Wraps another element type so that any element content and attributes pass: the constructor
 * derives a coarser content type and copies the wrapped type's attribute and child-element field
 * arrays, appending AnyField.INSTANCE to each array that has no field whose name class accepts
 * every name. The getStructure variants then map each attribute and child element to a field
 * through getAttributeField and getChildElementField, while the three check methods return true
 * without looking at their input. Data type, default and fixed values, required flags and nested
 * types are not reported; only getStrictElementType and createInstance reach the wrapped type.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Iterator;
import java.util.List;

/**
 * Wraps another "strict" element type.
 * <p>
 * The fields of the wrapped element type are kept, plus an unconstrained
 * field when none of them accepts any name. The user-specified content
 * is silently accepted by the checking methods.
 */
public final class LaxElementType implements ElementType {
    /**
     * Set once in the constructor; read only by getStrictElementType and createInstance.
     */
    private ElementType strictElementType;
    /**
     * Computed once from the wrapped type's content type, so later changes to the wrapped type are
     * not seen.
     */
    private ContentType contentType;

    /**
     * The wrapped type's fields in their original order, possibly followed by AnyField.INSTANCE;
     * both arrays are returned as is by the getters, so callers share them.
     */
    private Field[] attributeFields;
    private Field[] childElementFields;

    /**
     * Creates a wrapper for the specified element type.
     *
     * @param strictElementType the element type to wrap.
     */
    public LaxElementType(ElementType strictElementType) {
        this.strictElementType = strictElementType;

        // Content types EMPTY and ELEMENT_ONLY become ELEMENT_ONLY; all others become MIXED2.
        switch (strictElementType.getElementContentType()) {
        // Only EMPTY and ELEMENT_ONLY map to ELEMENT_ONLY; every other value, including ones
        // added later, falls through to MIXED2.
        case EMPTY:
        case ELEMENT_ONLY:
            this.contentType = ContentType.ELEMENT_ONLY;
            break;
        default:
            this.contentType = ContentType.MIXED2;
            break;
        }

        Field[] fields = strictElementType.getAttributeFields();

        // A field whose name class accepts any name already covers every attribute, so no extra
        // field is needed; fields with a null name class are skipped here.
        boolean mustAddUnconstrainedField = true;
        for (int i = 0; i < fields.length; ++i) {
            NameClass nameClass = fields[i].getFieldNameClass();
            if (nameClass != null && nameClass.containsAnyName()) {
                mustAddUnconstrainedField = false;
                break;
            }
        }

        // Example: three wrapped fields, none accepting any name, give an array of four with
        // AnyField.INSTANCE at index 3; if one of them accepts any name, the array has three.
        this.attributeFields = new Field[fields.length + 
            (mustAddUnconstrainedField ? 1 : 0)];
        System.arraycopy(fields, 0, this.attributeFields, 0, fields.length);
        if (mustAddUnconstrainedField) {
            this.attributeFields[fields.length] = AnyField.INSTANCE;
        }

        // Same rule for child elements, reusing the fields variable and the flag.
        fields = strictElementType.getChildElementFields();

        mustAddUnconstrainedField = true;
        for (int i = 0; i < fields.length; ++i) {
            NameClass nameClass = fields[i].getFieldNameClass();
            if (nameClass != null && nameClass.containsAnyName()) {
                mustAddUnconstrainedField = false;
                break;
            }
        }

        this.childElementFields = new Field[fields.length + 
            (mustAddUnconstrainedField ? 1 : 0)];
        System.arraycopy(fields, 0, this.childElementFields, 0, fields.length);
        if (mustAddUnconstrainedField) {
            this.childElementFields[fields.length] = 
                AnyField.INSTANCE;
        }
    }

    /**
     * Returns the element type wrapped by this unchecked element type.
     */
    public ElementType getStrictElementType() {
        return strictElementType;
    }

    /**
     * Returns ELEMENT_ONLY when the wrapped element type has content type
     * EMPTY or ELEMENT_ONLY, otherwise MIXED2.
     */
    public ContentType getElementContentType() {
        return contentType;
    }

    /**
     * Returns null.
     */
    public DataType getElementDataType() {
        return null;
    }

    /**
     * Returns null.
     */
    public Object getElementDefaultValue() {
        return null;
    }

    /**
     * Returns null.
     */
    public Object getElementFixedValue() {
        return null;
    }

    //--------------------------------------------------------------
    // Attributes
    //--------------------------------------------------------------

    public Field[] getAttributeFields() {
        return attributeFields;
    }

    public void getAttributeFields(Name name, List fields) {
        // The caller's list is cleared first, so it holds only this call's matches. Fields without
        // a fixed name are tested through their name class, which for AnyField.INSTANCE accepts
        // every name; fields with a fixed name are compared with ==, so a match needs the very
        // same Name object.
        fields.clear();

        for (int i = 0; i < attributeFields.length; ++i) {
            Field field = attributeFields[i];

            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass.containsName(name)) {
                    fields.add(field);
                }
            } else if (name == fieldName) {
                fields.add(field);
            }
        }
    }

    /**
     * Always returns false even if the wrapped element type indicates
     * that this attribute is required.
     */
    public boolean isRequiredAttribute(Field attr) {
        return false;
    }

    /**
     * No attribute default is supplied, so an absent attribute gets no value from this type.
     */
    public Data getAttributeDefaultValue(Name attribute) {
        return null;
    }

    //--------------------------------------------------------------
    // Child elements
    //--------------------------------------------------------------

    public Field[] getChildElementFields() {
        return childElementFields;
    }

    public void getChildElementFields(Name elementName, List fields) {
        // Same matching rule as getAttributeFields, applied to the child element fields.
        fields.clear();

        for (int i = 0; i < childElementFields.length; ++i) {
            Field field = childElementFields[i];

            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass.containsName(elementName)) {
                    fields.add(field);
                }
            } else if (elementName == fieldName) {
                fields.add(field);
            }
        }
    }

    //--------------------------------------------------------------
    // Structure
    //--------------------------------------------------------------

    public boolean canCheckAttributeStructure() {
        // Reporting true lets callers use checkAttributeStructure, which here accepts any input.
        return true;
    }

    public boolean checkStructure(
        Field[] fields, int fieldCount, 
        Item[] items, int itemCount
    ) {
        // Counts and arrays are not inspected, so any combination of fields and items is valid.
        return true;
    }

    public boolean checkAttributeStructure(
        Field[] fields, int fieldCount, 
        Item[] items, int itemCount
    ) {
        return true;
    }

    public boolean checkElementStructure(
        Field[] fields, int fieldCount, 
        Item[] items, int itemCount
    ) {
        return true;
    }

    public boolean getStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean ignoreSpace, Structure structure
    ) {
        // No checking for this element type.
        structure.clear();

        // The field found is never null, because the constructor leaves at least one field whose
        // name class accepts any name in attributeFields.
        for (int i = 0; i < attributeCount; ++i) {
            Name attrName = attributes[i].name;
            Field field = getAttributeField(attrName);
            structure.addAttributeField(attrName, field);
        }
        
        for (int i = 0; i < childCount; ++i) {
            // Text, comment and processing-instruction nodes are items of their own; every
            // other node is cast to Element.
            switch (children[i].getType()) {
            case TEXT:
                structure.addTextItem();
                break;
            case COMMENT:
                structure.addCommentItem();
                break;
            case PROCESSING_INSTRUCTION:
                structure.addProcessingInstructionItem();
                break;
            default:
                Element child = (Element) children[i];
                Name childName = child.getName();
                Field field = getChildElementField(childName);
                structure.addChildNodeItem(field);
                break;
            }
        }

        // True tells the caller the structure was changed, since it was cleared and refilled.
        return true;
    }

    public boolean getStructure(
        Element element, boolean ignoreSpace, Structure structure
    ) {
        // No checking for this element type.
        structure.clear();

        // The count is checked first so that no iterator is requested for an element without
        // attributes.
        if (element.getAttributeCount() > 0) {
            Iterator<Attribute> enu = element.getAttributes();
            while (enu.hasNext()) {
                Attribute attr = enu.next();
                Field field = getAttributeField(attr.name);
                structure.addAttributeField(attr.name, field);
            }
        }
        
        // Children are visited in sibling order, giving the same item sequence as the array-based
        // getStructure.
        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT:
                structure.addTextItem();
                break;
            case COMMENT:
                structure.addCommentItem();
                break;
            case PROCESSING_INSTRUCTION:
                structure.addProcessingInstructionItem();
                break;
            default:
                Name childName = ((Element) child).getName();
                Field field = getChildElementField(childName);
                structure.addChildNodeItem(field);
                break;
            }
        }

        return true;
    }

    public boolean getAttributeStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean ignoreSpace, Structure structure
    ) {
        // Delegates to the full getStructure, so the structure also receives the child items, not
        // only the attributes.
        return getStructure(
            attributes, attributeCount, children, childCount, ignoreSpace,
            structure);
    }

    public boolean getAttributeStructure(
        Element element, boolean ignoreSpace, Structure structure
    ) {
        return getStructure(
            element, ignoreSpace, structure);
    }

    public boolean getElementStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean ignoreSpace, Structure structure
    ) {
        // Delegates to the full getStructure, so the structure also receives the attribute fields.
        return getStructure(
            attributes, attributeCount, children, childCount, ignoreSpace,
            structure);
    }

    public boolean getElementStructure(
        Element element, boolean ignoreSpace, Structure structure
    ) {
        return getStructure(
            element, ignoreSpace, structure);
    }

    /**
     * Returns the only field matching the name, or else the field
     * accepting any name.
     */
    private Field getAttributeField(Name attrName) {
        Field anyNameField = null;
        Field nameField = null;

        // Number of fields that match the name through a fixed name or a name class that does not
        // accept every name.
        int n = 0;

        for (int i = 0; i < attributeFields.length; ++i) {
            Field field = attributeFields[i];

            NameClass nameClass = field.getFieldNameClass();
            if (nameClass != null) {
                // An any-name field is recorded separately and never counts as a match; when
                // several fields accept any name, the last one wins.
                if (nameClass.containsAnyName()) {
                    anyNameField = field;
                } else if (nameClass.containsName(attrName)) {
                    nameField = field;
                    ++n;
                }
            } else {
                // A field without a name class matches only when its fixed name is the very same
                // Name object.
                if (field.getFieldName() == attrName) {
                    nameField = field;
                    ++n;
                }
            }
        }

        // Example: with no match, or with two fields whose name classes both contain the name, n
        // is 0 or 2 and the any-name field is returned; only n == 1 keeps the single matching
        // field.
        if (n != 1) {
            nameField = anyNameField;
        }

        return nameField;
    }

    /**
     * Returns the only field matching the name, or else the field
     * accepting any name.
     */
    private Field getChildElementField(Name name) {
        Field anyNameField = null;
        Field nameField = null;

        int n = 0;

        // Same selection as getAttributeField over childElementFields; the constructor also
        // guarantees an any-name field here, so the result is not null.
        for (int i = 0; i < childElementFields.length; ++i) {
            Field field = childElementFields[i];

            NameClass nameClass = field.getFieldNameClass();
            if (nameClass != null) {
                if (nameClass.containsAnyName()) {
                    anyNameField = field;
                } else if (nameClass.containsName(name)) {
                    nameField = field;
                    ++n;
                }
            } else {
                if (field.getFieldName() == name) {
                    nameField = field;
                    ++n;
                }
            }
        }

        if (n != 1) {
            nameField = anyNameField;
        }

        return nameField;
    }

    //--------------------------------------------------------------
    // Children
    //--------------------------------------------------------------

    /**
     * Always returns null.
     *
     * @return null.
     */
    public AttributeType getAttributeType(Field field, Name attributeName) {
        // No per-attribute type is reported, so callers get no type for attributes of this
        // element.
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public ElementType getChildElementType(Field field, Name elementName) {
        // No child element type is reported, so nothing is looked up for children of this element.
        return null;
    }

    /**
     * Always returns null.
     */
    public ElementType getChildElementType(Field field, Element element) {
        return null;
    }

    public Element createInstance(Name name, int option) {
        // Delegated, so created elements follow the wrapped type's content model and the given
        // OPTION_ flags rather than the relaxed rules of this wrapper.
        return strictElementType.createInstance(name, option);
    }
}
