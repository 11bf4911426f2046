/*
 * Represents a DTD as a schema that records the declared document type name, the public and system
 * identifiers and the URL of the external subset. Validating a document runs the element-level
 * validate on the root first. It checks IDs only if that pass succeeds, and then, when asked, it
 * compares the root element's name with the declared document type name. Any failure makes the
 * result null, and the reasons are gathered in a ValidationErrors. The find methods resolve
 * declarations by element name through getElementDeclaration, and lookupElementAttribute walks up
 * the ancestors for an attribute value.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmledit.xsd.validate.Type;
import com.obdelio.xmledit.xsd.validate.ValidationError;
import com.obdelio.xmledit.xsd.validate.ValidationErrors;

import java.net.URL;

/**
 * An XML DTD document.
 */
public class DTD extends Schema
{
    public DTD(Name documentTypeName,
               String publicId,
               String systemId,
               URL externalSubsetURL)
    {
        this.documentTypeName = documentTypeName;
        this.publicId = publicId;
        this.systemId = systemId;
        this.externalSubsetURL = externalSubsetURL;
    }

    //////////////////////////////////////////////////////////////////////

    public Name getDocumentTypeName()
    {
        return documentTypeName;
    }

    public String getPublicId()
    {
        return publicId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public URL getExternalSubsetURL()
    {
        return externalSubsetURL;
    }

    //////////////////////////////////////////////////////////////////////

    public ValidationError[] validate(Document doc,
                                      boolean testRootElement)
    {
        // Collects into a fresh error list so the caller receives only this run's errors as an
        // array.
        ValidationErrors errors = new ValidationErrors();
        validate(doc, testRootElement, errors);
        return errors.toArray();
    }

    //////////////////////////////////////////////////////////////////////

    public Object validate(Document doc,
                           ValidationErrors errors)
    {
        // Without an explicit flag, the root element name is always checked against the document
        // type name.
        return validate(doc, true, errors);
    }

    public Object validate(Document doc,
                           boolean testRootElement,
                           ValidationErrors errors)
    {
        Element root = doc.getRootElement();
        Object validationResult = validate(root, true, errors);

        if (validationResult != null) {
            // IDs are checked only after the tree itself validated; a failing ID check voids the
            // result, and its errors stay in the list.
            if (!checkIds(root, errors)) {
                validationResult = null;
            }
        }

        Name effectiveRootElementType = root.getName();

        // When testRootElement is false, as in checkDocument, a root name that differs from the
        // declared one is neither reported nor makes the result null.
        if (testRootElement &&
            effectiveRootElementType != this.documentTypeName) {
            errors.append(
                root, "x-root-element-type",
                Msg.msg(
                    "badRootElement",
                    effectiveRootElementType,
                    this.documentTypeName));
            validationResult = null;
        }

        return validationResult;
    }

    //////////////////////////////////////////////////////////////////////

    public Type findElementType(Element element)
    {
        ElementDeclaration ed = getElementDeclaration(element.getName());
        return (ed == null) ? null : ed.getType();
    }

    public ElementDeclaration findElementDeclaration(Element element)
    {
        return getElementDeclaration(element.getName());
    }

    public AttributeDeclaration findAttributeDeclaration(Element element,
                                                         Name attribute)
    {
        ElementDeclaration ed = getElementDeclaration(element.getName());
        // The cast requires the declared type to be a ComplexType; any other type throws
        // ClassCastException instead of returning null.
        return (ed == null) ? null :
            ((ComplexType) ed.getType()).getAttributeDeclaration(attribute);
    }

    public Type getElementLocalType(Element element)
    {
        // A DTD has no element-local types, so this always yields null.
        return null;
    }

    //////////////////////////////////////////////////////////////////////

    public boolean isDTD()
    {
        return true;
    }

    public Diagnostic[] checkDocument(Document doc)
    {
        // The returned ValidationError array can serve as a Diagnostic array only because
        // ValidationError is a Diagnostic subtype.
        return validate(doc, false);
    }

    /**
     * This method looks for <code>attribute</code> specified on
     * <code>element</code> or on one of its ancestors.
     *
     * @param element the element from where to start search
     * @param attribute the attribute name
     * @param adv <code>AttributeDefaultValue</code> if default or fixed value
     * @return attribute value specified or null if not found.
     */
    public String lookupElementAttribute(Element element, Name attribute,
                                         AttributeDefaultValue adv)
    {
        // The nearest element that yields a value wins: an attribute set on both the parent and
        // the grandparent returns the parent's value after one step up, and a null element returns
        // null at once.
        while (element != null) {
            String value = getElementAttribute(element, attribute, adv);

            if (value != null)
                return value;

            element = element.getParentElement();
        }

        return null;
    }

    //////////////////////////////////////////////////////////////////////
    // Variables

    private Name documentTypeName;
    private String publicId;
    private String systemId;
    private URL externalSubsetURL;
}
