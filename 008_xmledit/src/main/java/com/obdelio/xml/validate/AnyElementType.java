package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;

import java.util.Enumeration;
import java.util.List;

/**
 * Acts as an unconstrained element type.
 * <p>
 * This element type accepts all the user-specified structure: any
 * attribute and any child node are mapped to UnconstrainedField.INSTANCE.
 */
public class UnconstrainedElementType implements ElementType {

    public static final UnconstrainedElementType INSTANCE = 
        new UnconstrainedElementType();

    /**
     * Shared one-element array returned by both field getters; callers must not modify it.
     */
    protected static final UnconstrainedField[] UNCONSTRAINED_FIELDS_1 = 
    { UnconstrainedField.INSTANCE };

    /**
     * Always returns 4.
     */
    public int getElementContentType() {
        return 4;
    }

    /**
     * Always returns null.
     */
    public DataType getElementDataType() {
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
     * Always returns the shared array { UnconstrainedField.INSTANCE }.
     */
    public Field[] getAttributeFields() {
        return UNCONSTRAINED_FIELDS_1;
    }

    /**
     * Simply clears fields.
     */
    public void getAttributeFields(Name elementName, List fields) {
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
     * Always returns the shared array { UnconstrainedField.INSTANCE }.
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
     * Always returns true; every attribute and element child maps to UnconstrainedField.INSTANCE.
     */
    public boolean getStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean incremental, Structure structure
    ) {
        structure.clear();

        for (int i = 0; i < attributeCount; ++i) {
            structure.addAttributeField(
                attributes[i].name, UnconstrainedField.INSTANCE);
        }
        
        for (int i = 0; i < childCount; ++i) {
            // Node types 0, 1 and 2 are text, comment and processing instruction; all others count
            // as child nodes.
            switch (children[i].getNodeType()) {
            case 0:
                structure.addTextItem();
                break;
            case 1:
                structure.addCommentItem();
                break;
            case 2:
                structure.addProcessingInstructionItem();
                break;
            default:
                structure.addChildNodeItem(UnconstrainedField.INSTANCE);
                break;
            }
        }

        return true;
    }

    public boolean getStructure(
        Element element, boolean incremental, Structure structure
    ) {
        structure.clear();

        // Skips building an enumeration when there are no attributes.
        if (element.getAttributeCount() > 0) {
            Enumeration enu = element.getAttributes();
            while (enu.hasMoreElements()) {
                Attribute attr = (Attribute) enu.nextElement();
                structure.addAttributeField(
                    attr.name, UnconstrainedField.INSTANCE);
            }
        }
        
        // Walks siblings until null, so an element with no children yields no items.
        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            switch (child.getNodeType()) {
            case 0:
                structure.addTextItem();
                break;
            case 1:
                structure.addCommentItem();
                break;
            case 2:
                structure.addProcessingInstructionItem();
                break;
            default:
                structure.addChildNodeItem(UnconstrainedField.INSTANCE);
                break;
            }
        }

        return true;
    }

    public boolean getAttributeStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean incremental, Structure structure
    ) {
        // Attribute and element structure are the same full structure, since nothing is
        // constrained.
        return getStructure(
            attributes, attributeCount, children, childCount, incremental,
            structure);
    }

    public boolean getAttributeStructure(
        Element element, boolean incremental, Structure structure
    ) {
        return getStructure(
            element, incremental, structure);
    }

    public boolean getElementStructure(
        Attribute[] attributes, int attributeCount, 
        Node[] children, int childCount, 
        boolean incremental, Structure structure
    ) {
        return getStructure(
            attributes, attributeCount, children, childCount, incremental,
            structure);
    }

    public boolean getElementStructure(
        Element element, boolean incremental, Structure structure
    ) {
        return getStructure(
            element, incremental, structure);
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
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null.
     */
    public ElementType getChildElementType(Field field, Name elementName) {
        return null;
    }

    /**
     * Always returns null.
     */
    public ElementType getChildElementType(Field field, Element element) {
        return null;
    }

    public Element createInstance(Name name, int contentType) {
        // The content type argument is ignored; a plain Element is always created.
        return new Element(name);
    }
}
