package com.obdelio.xmleditext.ebook;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.docset.DocumentSetFactory;

public class PageSetFactory
    implements DocumentSetFactory
{
    public PageSetFactory()
    {
    }

    /**
     * Returns null when the ebook cannot be loaded. Errors are reported on the console.
     */
    public DocumentSet createDocumentSet(Document ebook, Console console)
    {
        PageSet ebookSet = new PageSet(ebook);
        if (!ebookSet.update(console)) {
            ebookSet = null;
        }

        return ebookSet;
    }
}
