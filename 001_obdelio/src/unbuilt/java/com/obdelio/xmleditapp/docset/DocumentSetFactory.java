package com.obdelio.xmleditapp.docset;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;

/**
 * Factory interface for the creation of a document set.
 */
public interface DocumentSetFactory
{
    /**
     * Creates a document set for the specified master document.
     * 
     * @param masterDoc master document of a document set
     * @param context context of the creation
     * 
     * @return the document set
     */
    public DocumentSet createDocumentSet(Document masterDoc, 
        Console context);
}
