/*
 * Holds the attribute names and child element names recorded for one element name, each wrapped in
 * a NamedField, and still accepts anything: every field list it returns ends with
 * UnconstrainedField.INSTANCE. HelperDocumentType fills it through addAttribute and
 * addChildElement. Both maps stay null until their first name, and until then the getters fall
 * back to UNCONSTRAINED_FIELDS_1. getStructure matches each attribute and child element to the
 * named field recorded for its name, or to the unconstrained field otherwise, and always returns
 * true.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.NameClass;
import com.obdelio.xmledit.doctype.Structure;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;
import com.obdelio.xmledit.doctype.UnconstrainedField;
import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;

import java.util.List;

/**
 * Internal.
 *
 * HelperElementType is an "automatic" element type used by HelperDocumentType.
 */
final class HelperElementType extends UnconstrainedElementType {

    /**
     * Owning document type, used to resolve child element types by name.
     */
    private HelperDocumentType docType;

    // Name -> NamedField
    private LinearHashtable attributeFieldMap;

    // Name -> NamedField
    private LinearHashtable childElementFieldMap;

    /**
     * A field that matches one exact name; it has no name class.
     */
    private static final class NamedField implements Field {

        public Name name;

        public NamedField(Name name)
        {
            this.name = name;
        }

        // ----------------------------------------------------------
        // Field interface
        // ----------------------------------------------------------

        public Name getFieldName()
        {
            return name;
        }

        public NameClass getFieldNameClass()
        {
            return null;
        }

        public String getFieldLabel(boolean abbrev, NamespaceToPrefixes pfx)
        {
            // The label is the name formatted with the given abbreviation flag and namespace
            // prefixes.
            return name.format(abbrev, pfx);
        }
    }

    public HelperElementType(HelperDocumentType docType)
    {
        this.docType = docType;
        // Null means no name of that kind has been recorded yet.
        attributeFieldMap = null;
        childElementFieldMap = null;
    }

    void addAttribute(Name attrName)
    {
        if (attributeFieldMap == null) {
            attributeFieldMap = new LinearHashtable();
        }

        // Only the first occurrence creates a field, so each name keeps a single NamedField
        // instance however often it is reported.
        if (!attributeFieldMap.containsKey(attrName)) {
            NamedField attrField = new NamedField(attrName);
            attributeFieldMap.put(attrName, attrField);
        }
    }

    void addChildElement(Name childElemName)
    {
        if (childElementFieldMap == null) {
            childElementFieldMap = new LinearHashtable();
        }
        
        if (!childElementFieldMap.containsKey(childElemName)) {
            NamedField childElemField = new NamedField(childElemName);
            childElementFieldMap.put(childElemName, childElemField);
        }
    }

    // ----------------------------------------------------------

    public Field[] getAttributeFields()
    {
        if (attributeFieldMap == null) {
            // With no attributes recorded, only the shared unconstrained field list is returned.
            return UNCONSTRAINED_FIELDS_1;
        }

        int max = attributeFieldMap.size();
        // One extra slot holds the unconstrained field; for example, two recorded names give an
        // array of length 3 whose last entry is UnconstrainedField.INSTANCE.
        Field[] elems = new Field[max+1];
        attributeFieldMap.copyElementsInto(elems);
        elems[max] = UnconstrainedField.INSTANCE;
        return elems;
    }

    public void getAttributeFields(Name attrName, List fields)
    {
        // The list is cleared first and ends holding at most two fields: the recorded field for
        // the name, if any, then the unconstrained field.
        fields.clear();

        if (attributeFieldMap != null) {
            NamedField attrField = (NamedField) attributeFieldMap.get(attrName);
            if (attrField != null) {
                fields.add(attrField);
            }
        }

        fields.add(UnconstrainedField.INSTANCE);
    }

    public Field[] getChildElementFields()
    {
        if (childElementFieldMap == null) {
            return UNCONSTRAINED_FIELDS_1;
        }

        int max = childElementFieldMap.size();
        Field[] elems = new Field[max+1];
        childElementFieldMap.copyElementsInto(elems);
        elems[max] = UnconstrainedField.INSTANCE;
        return elems;
    }

    public void getChildElementFields(Name childElemName, List fields)
    {
        fields.clear();

        if (childElementFieldMap != null) {
            NamedField childElemField = 
                (NamedField) childElementFieldMap.get(childElemName);
            if (childElemField != null) {
                fields.add(childElemField);
            }
        }

        fields.add(UnconstrainedField.INSTANCE);
    }

    private static final Field[] NO_FIELDS = new Field[] {};

    public boolean getStructure(
        Element elem,
        boolean ignoreSurfaceMarkup,
        Structure structure)
    {
        // Delegates with the element's full attribute and child arrays.
        Attribute[] attrs = elem.getAllAttributes();
        Node[] children = elem.getChildren();

        return getStructure(
            attrs, attrs.length,
            children, children.length,
            ignoreSurfaceMarkup,
            structure);
    }

    public boolean getStructure(
        Attribute[] attrs, int nattrs, 
        Node[] children, int nchildren,
        boolean ignoreSurfaceMarkup,
        Structure structure)
    {
        // The structure is cleared first, so the caller can reuse one instance across calls.
        structure.clear();

        // With no attributes recorded, every attribute is given the unconstrained field without a
        // lookup.
        if (attributeFieldMap == null) {
            for (int i = 0; i < nattrs; ++i) {
                Name attrName = attrs[i].name;

                structure.addAttributeField(attrName, UnconstrainedField.INSTANCE);
            }
        } else {
            for (int i = 0; i < nattrs; ++i) {
                Name attrName = attrs[i].name;

                Field attrField = (Field) attributeFieldMap.get(attrName);
                // A name that was never recorded falls back to the unconstrained field rather than
                // failing.
                if (attrField == null) {
                    attrField = UnconstrainedField.INSTANCE;
                }

                structure.addAttributeField(attrName, attrField);
            }
        }

        for (int i = 0; i < nchildren; ++i) {
            Node child = children[i];

            switch (child.getNodeType()) {
            case 0: // text
                structure.addTextItem();
                break;
            case 2: // processing instruction
                structure.addProcessingInstructionItem();
                break;
            case 1: // comment
                structure.addCommentItem();
                break;
            // Any node type other than 0, 1 and 2 is treated as an element, and the cast below
            // relies on that.
            default:
                if (childElementFieldMap == null) {
                    structure.addChildNodeItem(UnconstrainedField.INSTANCE);
                } else {
                    Element childElem = (Element) child;

                    Field childElemField = 
                        (Field) childElementFieldMap.get(childElem.getName());

                    if (childElemField == null) {
                        childElemField = UnconstrainedField.INSTANCE;
                    }

                    structure.addChildNodeItem(childElemField);
                }
                break;
            }
        }

        // Always reports success; an attribute or child that was never seen only gets the
        // unconstrained field.
        return true;
    }

    public AttributeType getAttributeType(Field attrField, Name attrName)
    {
        // Every attribute is given the unconstrained type, whatever field or name is passed.
        return UnconstrainedAttributeType.INSTANCE;
    }

    public ElementType getChildElementType(
        Field childElemField, 
        Element childElem)
    {
        return getChildElementType(childElemField, childElem.getName());
    }

    public ElementType getChildElementType(
        Field childElemField, 
        Name childElemName)
    {
        // The field is not consulted; the type comes from the document type by name and is null
        // for a name never recorded.
        return docType.getElementType(childElemName);
    }
}
