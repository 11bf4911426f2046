package com.obdelio.xml.load;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.SubDocumentType;

/**
 * A SubDocumentType used for the documents whose root element is in its
 * target namespace when no other document type is found.
 *
 * @see LoadDocument#addBuiltInSubDocumentType
 */
public interface BuiltInSubDocumentType
{
    /**
     * Returns the namespace of the root element of the documents to which
     * this type applies.
     */
    public Namespace getTargetNamespace();

    /**
     * Returns the SubDocumentType, possibly loaded on first use.
     */
    public SubDocumentType getSubDocumentType();
}
