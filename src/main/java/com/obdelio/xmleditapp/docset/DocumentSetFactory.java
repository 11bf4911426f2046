package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.doc.Document;

import java.awt.Component;

/**
 * A creator of {@linkplain DocumentSet} instances.
 */
public interface DocumentSetFactory
{
    /**
     * Creates a DocumentSet instance. 
     * 
     * @param doc a Document.
     * @return a DocumentSet instance or null
     */
    DocumentSet createDocumentSet(Document doc, Component parent)
        throws Exception;
}
