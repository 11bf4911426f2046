package com.obdelio.xmleditext.ebook;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

import java.awt.Component;

public class PageSetFactory
    implements DocumentSetFactory
{
    public PageSetFactory()
    {
    }

    /**
     * Throws an exception giving the errors when the ebook cannot be loaded.
     */
    public DocumentSet createDocumentSet(Document ebook, Component parent)
        throws Exception
    {
        PageSet ebookSet = new PageSet(ebook);
        ebookSet.update(parent);

        return ebookSet;
    }
}
