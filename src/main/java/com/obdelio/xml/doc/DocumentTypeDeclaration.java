package com.obdelio.xml.doc;

/**
 * DOCTYPE node. Any of its three identifying strings may be null.
 */
public final class DocumentTypeDeclaration extends Node
{
    /**
     * The name of the root element, as it appears in the declaration
     * (qualified name).
     */
    public final String rootElementName;

    public final String publicId;
    public final String systemId;

    public final String internalSubset;

    public DocumentTypeDeclaration(String rootElementName,
                                   String publicId,
                                   String systemId,
                                   String internalSubset)
    {
        this.rootElementName = rootElementName;
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    public Node copy()
    {
        DocumentTypeDeclaration copy = new DocumentTypeDeclaration(
            rootElementName, publicId, systemId, internalSubset);
        copyProperties(copy);
        return copy;
    }

    public Type getType()
    {
        return Type.DOCUMENT_TYPE_DECLARATION;
    }
}
