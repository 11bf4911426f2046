package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The DocumentType automatically given to a document having no schema,
 * when the document is to be edited as a constrained document (e.g. IDs,
 * ID references) without being validated.
 * <p>
 * Every element has {@link AnyElementType} as its type, 
 * <tt>xml:id</tt> is the only ID attribute and the document is always 
 * valid.
 *
 * @see DocumentTypeUtil#isActualDocumentType
 */
public final class AutoDocumentType
    implements DocumentType
{
    /**
     * Kept only for getDocument; the other methods never use it.
     */
    private final Document document;

    /**
     * Creates the automatic document type of specified document.
     */
    public AutoDocumentType(Document document)
    {
        this.document = document;
    }

    /**
     * Returns the document for which this document type has been created.
     */
    public Document getDocument()
    {
        return document;
    }

    public SchemaKind getSchemaKind()
    {
        // No schema, the same answer AnyDocumentType gives.
        return SchemaKind.NONE;
    }

    public URL[] getSchemaURLs()
    {
        return AnyDocumentType.INSTANCE.getSchemaURLs();
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        return AnyDocumentType.INSTANCE.getSchemaDeclaredPrefixes();
    }

    public Diagnostic[] checkDocument(Document document)
    {
        // Checks the argument, not the stored document; either way there are no diagnostics.
        return AnyDocumentType.INSTANCE.checkDocument(document);
    }

    /**
     * Always returns AnyElementType.INSTANCE.
     */
    public ElementType getElementType(Element element)
    {
        // Unlike AnyDocumentType, which returns null, every element gets the unconstrained type,
        // so callers always get a type.
        return AnyElementType.INSTANCE;
    }

    public String getElementAttribute(Element element, Name name,
                                      AttributeDefaultValue defaultValue)
    {
        return AnyDocumentType.INSTANCE.getElementAttribute(element, name,
                                                            defaultValue);
    }

    public String lookupElementAttribute(Element element, Name name,
                                         AttributeDefaultValue defaultValue)
    {
        return AnyDocumentType.INSTANCE.lookupElementAttribute(element, name,
                                                               defaultValue);
    }

    public Element[] findElementById(Element element, String id, 
                                     boolean first)
    {
        // Only xml:id values match; null when none do.
        return AnyDocumentType.INSTANCE.findElementById(element, id, first);
    }

    public void collectIds(Element element, Map<String, IdEntry> ids)
    {
        AnyDocumentType.INSTANCE.collectIds(element, ids);
    }

    public void collectIdRefs(Element element, List<IdRefItem> idRefs)
    {
        // Only clears idRefs; no ID references are ever collected.
        AnyDocumentType.INSTANCE.collectIdRefs(element, idRefs);
    }
}
