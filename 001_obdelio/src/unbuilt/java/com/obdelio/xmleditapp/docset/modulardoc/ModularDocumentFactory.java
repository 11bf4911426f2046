/*
 * Creates a new ModularDocument from the given master document on each call; the context argument
 * is not used.
 */
package com.obdelio.xmleditapp.docset.modulardoc;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

/**
 * Factory for creating ModularDocument instances.
 */
public final class ModularDocumentFactory implements DocumentSetFactory
{
    public ModularDocumentFactory()
    {
    }
    
    public DocumentSet createDocumentSet(Document masterDoc, Console context)
    {
        return new ModularDocument(masterDoc);
    }
}
