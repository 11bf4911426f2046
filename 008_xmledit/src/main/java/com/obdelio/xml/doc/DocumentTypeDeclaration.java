package com.obdelio.xml.doc;

/**
 * DOCTYPE node. Any of its three strings may be null.
 */
public final class DocumentTypeDeclaration extends Node
{
    private String publicId;
    private String systemId;

    private String internalSubset;

    public DocumentTypeDeclaration(String systemId)
    {
        this(null, systemId, null);
    }

    public DocumentTypeDeclaration(String publicId, String systemId)
    {
        this(publicId, systemId, null);
    }

    public DocumentTypeDeclaration(String publicId,
                                   String systemId,
                                   String internalSubset)
    {
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    public Node copy()
    {
        return new DocumentTypeDeclaration(publicId, systemId, internalSubset);
    }

    public int getNodeType()
    {
        return 3;
    }

    public String getPublicId()
    {
        return publicId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getInternalSubset()
    {
        return internalSubset;
    }
}
