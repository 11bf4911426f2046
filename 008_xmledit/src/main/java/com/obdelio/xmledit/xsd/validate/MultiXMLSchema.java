package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.xmlutil.Namespace;

/**
 * <p>Represents an XML Schema having several target namespaces.</p>
 *
 */
public class MultiXMLSchema extends Schema
{
    private Namespace[] targetNamespaces;

    /**
     * The array is stored as given, not copied; changes the caller makes to it later show through
     * getTargetNamespaces.
     */
    public MultiXMLSchema(Namespace[] targetNamespaces)
    {
        this.targetNamespaces = targetNamespaces;
    }

    public Namespace[] getTargetNamespaces()
    {
        return targetNamespaces;
    }
}
