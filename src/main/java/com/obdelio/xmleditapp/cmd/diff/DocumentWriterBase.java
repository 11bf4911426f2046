/*
 * Saves a document without indentation while numbering elements, using the same rules as the
 * indenter but with no layout handling. Each element's serial number is written as a processing
 * instruction from writeElementProperties.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.io.IOException;
import java.io.Writer;

public class DocumentWriterBase extends com.obdelio.xml.save.DocumentWriter
{
    public DocumentWriterBase(Writer out)
    {
        super(out);
    }

    protected void beginWrite(Document doc)
        throws IOException
    {
        if (DiffSupport.hasSerialNumbers(doc)) {
            DiffSupport.doAddSerialNumbers(doc);
        }

        super.beginWrite(doc);
    }

    protected void beginWrite(Element element)
        throws IOException
    {
        Document doc = element.getDocument();
        if (doc != null) {
            if (DiffSupport.hasSerialNumbers(doc)) {
                DiffSupport.doAddSerialNumbers(element);
            }
        }

        super.beginWrite(element);
    }

    protected boolean isEmptyElement(Element element)
    {
        // A numbered element is never written as empty, which keeps its instruction between a
        // start and an end tag.
        if (element.hasProperty(DiffSupport.SERIAL_NUMBER_PROPERTY)) {
            return false;
        }

        return super.isEmptyElement(element);
    }

    protected void writeElementProperties(Element element)
        throws IOException
    {
        SerialNumber sn = DiffSupport.getSerialNumber(element);
        if (sn != null) {
            // Written as raw text with no spacing around it, so it adds nothing to the layout.
            out.write("<?xxe-sn ");
            out.write(sn.toString());
            out.write("?>");
        }
    }
}
