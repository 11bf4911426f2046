package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Iterator;
import java.util.List;

/**
 * Acts as an unconstrained element type.
 * <p>
 * This element type accepts all the user-specified structure: any
 * attribute and any child node are mapped to AnyField.INSTANCE.
 */
public class AnyElementType implements ElementType {

    /**
     * Stateless shared instance; AutoDocumentType gives it to every element.
     */
    public static final AnyElementType INSTANCE = 
        new AnyElementType();

    /**
     * Shared one-element array returned by both field getters; callers must not modify it.
     */
    protected static final AnyField[] UNCONSTRAINED_FIELDS_1 = 
    { AnyField.INSTANCE };

    /**
     * Always returns ContentType.MIXED2.
     */
    public ContentType getElementContentType() {
        // MIXED2 because any text may sit between any child elements.
        return ContentType.MIXED2;
    }

    /**
     * Always returns null.
     */
    public DataType getElementDataType() {
        // No data type, so content is never parsed as a datum.
        return null;
    }

    /**
     * Always returns null.
     */
    public Object getElementDefaultValue() {
        return null;
    }

    /**
     * Always returns null.
     */
    public Object getElementFixedValue() {
        return null;
    }

    //--------------------------------------------------------------
    // Attributes
    //--------------------------------------------------------------

    /**
     * Always returns the shared array { AnyField.INSTANCE }.
     */
    public Field[] getAttributeFields() {
        // Returns the shared array itself, so a change made by one caller would be seen by all.
        return UNCONSTRAINED_FIELDS_1;
    }

    /**
     * Simply clears fields.
     */
    public void getAttributeFields(Name name, List fields) {
        // Returns no fields for a given name even though the any-name field would match it; the
        // name is ignored.
        fields.clear();
    }

    /**
     * Always returns false.
     * 
     * @return false
     */
    public boolean isRequiredAttribute(Field attr) {
        return false;
    }

    public Data getAttributeDefaultValue(Name attribute) {
        // Always returns null.
        return null;
    }

    //--------------------------------------------------------------
    // Child elements
    //--------------------------------------------------------------

    /**
     * Always returns the shared array { AnyField.INSTANCE }.
     */
    public Field[] getChildElementFields() {
        return UNCONSTRAINED_FIELDS_1;
    }

    /**
     * Simply clears fields.
     */
    public void getChildElementFields(Name elementName, List fields) {
        // Same as for attributes: the name is ignored and the list ends up empty.
        fields.clear();
    }

    //--------------------------------------------------------------
    // Structure
    //--------------------------------------------------------------

    /**
     * Always returns true.
     *
     * @return true
     */
    public boolean canCheckAttributeStructure() {
        // True so attribute structure can be checked; the check itself always passes.
        return true;
    }

    /**
     * Always returns true.
     *
     * @return true
     */
    public boolean checkStructure(
        Field[] fields, int fieldCount,
        Item[] items, int itemCount
    ) {
        // Any fields and items are valid; the arrays and counts are never read.
        return true;
    }

    /**
     * Always returns true.
     *
     * @return true
     */
    public boolean checkAttributeStructure(
        Field[] fields, int fieldCount,
        Item[] items, int itemCount
    ) {
        return true;
    }

    /**
     * Always returns true.
     *
     * @return true
     */
    public boolean checkElementStructure(
        Field[] fields, int fieldCount,
        Item[] items, int itemCount
    ) {
        return true;
    }

    /**
     * Always returns true; every attribute and element child maps to AnyField.INSTANCE.
     */
    public boolean getStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean ignoreSpace, Structure structure
    ) {
        // Cleared first so reusing one Structure does not mix in results from an earlier call.
        structure.clear();

        // Only the first attributeCount entries are read, so the array may be longer.
        for (int i = 0; i < attributeCount; ++i) {
            structure.addAttributeField(
                attributes[i].name, AnyField.INSTANCE);
        }
        
        // Likewise only the first childCount children are read.
        for (int i = 0; i < childCount; ++i) {
            // Text, comment and processing-instruction nodes are items of their own; all others count
            // as child nodes.
            switch (children[i].getType()) {
            // ignoreSpace is never consulted, so whitespace-only text still gives a text item.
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
                // Elements and every other node type land here as child-node items.
                structure.addChildNodeItem(AnyField.INSTANCE);
                break;
            }
        }

        return true;
    }

    public boolean getStructure(
        Element element, boolean ignoreSpace, Structure structure
    ) {
        // Cleared first so reusing one Structure does not mix in results from an earlier call.
        structure.clear();

        // Skips building an enumeration when there are no attributes.
        if (element.getAttributeCount() > 0) {
            Iterator<Attribute> enu = element.getAttributes();
            while (enu.hasNext()) {
                Attribute attr = enu.next();
                structure.addAttributeField(
                    attr.name, AnyField.INSTANCE);
            }
        }
        
        // Walks siblings until null, so an element with no children yields no items.
        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            // Same mapping as the array overload, so both give equal structures for the same
            // content.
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
                structure.addChildNodeItem(AnyField.INSTANCE);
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
        // Attribute and element structure are the same full structure, since nothing is
        // constrained.
        return getStructure(
            attributes, attributeCount, children, childCount, ignoreSpace,
            structure);
    }

    public boolean getAttributeStructure(
        Element element, boolean ignoreSpace, Structure structure
    ) {
        // Same full structure, attributes and children alike.
        return getStructure(
            element, ignoreSpace, structure);
    }

    public boolean getElementStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean ignoreSpace, Structure structure
    ) {
        // The element structure also lists attributes, since it is the same full structure.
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

    //--------------------------------------------------------------
    // Children
    //--------------------------------------------------------------

    /**
     * Always returns null.
     *
     * @return null.
     */
    public AttributeType getAttributeType(Field field, Name attributeName) {
        // Null even for AnyField.INSTANCE; callers must handle null.
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public ElementType getChildElementType(Field field, Name elementName) {
        // Null even for AnyField.INSTANCE; callers must handle null.
        return null;
    }

    /**
     * Always returns null.
     */
    public ElementType getChildElementType(Field field, Element element) {
        return null;
    }

    public Element createInstance(Name name, int option) {
        // The option argument is ignored; a plain Element is always created.
        return new Element(name);
    }
}
