/*
 * Adds the document's revisions, when present, to the numbered output of DocumentWriterBase; they
 * are written just before the base class ends the document.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.io.Writer;

public final class DocumentWriter extends DocumentWriterBase
{
    public DocumentWriter(Writer out)
    {
        super(out);
    }

    protected void endWrite(Document doc)
        throws IOException
    {
        Revisions revisions = DiffSupport.getRevisions(doc);
        if (revisions != null) {
            revisions.save(doc, out);
        }

        super.endWrite(doc);    
    }
}
