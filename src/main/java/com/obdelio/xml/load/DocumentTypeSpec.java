package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.DocumentType;

/**
 * Specifies the document type of a document, as returned by a
 * {@link DocumentTypeDetector}: either an already loaded DocumentType, or
 * a main {@link SubDocumentTypeSpec} possibly combined with auxiliary
 * SubDocumentTypeSpecs, each one applying to the elements of a namespace.
 */
public final class DocumentTypeSpec
{
    /**
     * The main SubDocumentType; null if <code>documentType</code> is not
     * null.
     */
    public final SubDocumentTypeSpec mainDocumentTypeSpec;

    /**
     * Auxiliary SubDocumentTypes; may be null.
     */
    public final SubDocumentTypeSpec[] auxDocumentTypeSpecs;

    /**
     * The namespaces of the elements to which the auxiliary
     * SubDocumentTypes apply (same length as
     * <code>auxDocumentTypeSpecs</code>); may be null.
     */
    public final Namespace[] auxNamespaces;

    /**
     * An already loaded DocumentType; may be null.
     */
    public final DocumentType documentType;

    /**
     * Used only when the spec wraps an already loaded DocumentType. Otherwise both come from the
     * main SubDocumentTypeSpec.
     */
    private final ElementMatcher preserveSpaceElements;
    private final XInclusionScheme[] xInclusionSchemes;

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec)
    {
        // No auxiliary types: DocumentTypeLoader turns this into a SingleDocumentType.
        this(mainDocumentTypeSpec, null, null);
    }

    public DocumentTypeSpec(SubDocumentTypeSpec mainDocumentTypeSpec,
                            SubDocumentTypeSpec[] auxDocumentTypeSpecs,
                            Namespace[] auxNamespaces)
    {
        // Whitespace elements and inclusion schemes are not taken here. The getters read them from
        // the main spec.
        this.mainDocumentTypeSpec = mainDocumentTypeSpec;
        this.auxDocumentTypeSpecs = auxDocumentTypeSpecs;
        this.auxNamespaces = auxNamespaces;
        this.documentType = null;
        this.preserveSpaceElements = null;
        this.xInclusionSchemes = null;
    }

    public DocumentTypeSpec(DocumentType documentType,
                            ElementMatcher preserveSpaceElements,
                            XInclusionScheme[] xInclusionSchemes)
    {
        this.mainDocumentTypeSpec = null;
        this.auxDocumentTypeSpecs = null;
        this.auxNamespaces = null;
        // DocumentTypeLoader returns this type without loading anything or reporting errors.
        this.documentType = documentType;
        this.preserveSpaceElements = preserveSpaceElements;
        this.xInclusionSchemes = xInclusionSchemes;
    }

    /**
     * Returns the elements whose whitespace is preserved, or null.
     */
    public ElementMatcher getPreserveSpaceElements()
    {
        // The main spec wins whenever present. Only the DocumentType form uses the fields of this
        // object.
        return (mainDocumentTypeSpec != null) ?
            mainDocumentTypeSpec.preserveSpaceElements : preserveSpaceElements;
    }

    /**
     * Returns the inclusion schemes of the document, or null.
     */
    public XInclusionScheme[] getXInclusionSchemes()
    {
        return (mainDocumentTypeSpec != null) ?
            mainDocumentTypeSpec.xInclusionSchemes : xInclusionSchemes;
    }
}
