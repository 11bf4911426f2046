/*
 * A schema with several target namespaces, stored as the array passed to the constructor and
 * returned by the getter as that same array.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Namespace;

/**
 * <p>Represents an XML Schema having several target namespaces.</p>
 *
 */
public class MultiWXSchema extends Schema
{
    private Namespace[] targetNamespaces;

    public MultiWXSchema(Namespace[] targetNamespaces)
    {
        this.targetNamespaces = targetNamespaces;
    }

    public Namespace[] getTargetNamespaces()
    {
        return targetNamespaces;
    }
}
