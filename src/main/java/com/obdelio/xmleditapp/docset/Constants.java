package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.name.Name;

/**
 * Constants.
 */
public interface Constants
{
    /**
     * Name of the document property used for storing a
     * DocumentSet instance within a Document instance.
     */
    public static final Name DOCUMENT_SET_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "documentSet");
}
