/*
 * Saves a document with indentation while carrying the diff data along. When the document has
 * serial numbers, each element written gets one first, and each number is written as a processing
 * instruction from writeElementProperties. Any revisions are appended before the document is
 * closed. Numbered elements are never written as empty elements, so the instruction has content to
 * go in.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.save.LineWriter;

import java.io.IOException;
import java.io.Writer;

public final class DocumentIndenter extends com.obdelio.xml.save.DocumentIndenter
{
    public DocumentIndenter(Writer out)
    {
        super(out);
    }

    protected void beginWrite(Document doc)
        throws IOException
    {
        // Gives numbers to elements that lack them, such as ones inserted after numbering was
        // turned on, before anything is written.
        if (DiffSupport.hasSerialNumbers(doc)) {
            DiffSupport.doAddSerialNumbers(doc);
        }

        super.beginWrite(doc);
    }

    protected void beginWrite(Element element)
        throws IOException
    {
        // Checked again per element for an element saved on its own; an element with no document
        // is left unnumbered.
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
            // In vertical layout the instruction gets its own line, indented one step deeper than
            // the element's first line, and a newline follows it when open lines are requested and
            // the element has content by the base rule.
            State st = topState();
            Layout layout = st.layout;
            if (layout == Layout.VERTICAL) {
                LineWriter lw = (LineWriter) out;
                lw.writeIndent(st.lineFirst + super.indent);
            }

            writeProcessingInstruction(
                new ProcessingInstruction("xxe-sn", sn.toString()));

            if (layout == Layout.VERTICAL &&
                addOpenLines && !super.isEmptyElement(element)) {
                out.write('\n');
            }
        }
    }

    protected void endWrite(Document doc)
        throws IOException
    {
        Revisions revisions = DiffSupport.getRevisions(doc);
        if (revisions != null) {
            // Revisions are written after the content and before the base class finishes the
            // document.
            revisions.save(doc, out);
        }

        super.endWrite(doc);
    }
}
