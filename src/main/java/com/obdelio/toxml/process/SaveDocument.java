/*
 * Writes a Document as UTF-8 to a file or stream through the xml save library, with options chosen
 * from the root element. The file overload opens the file, delegates to the stream overload and
 * closes the file even when saving throws.
 */
package com.obdelio.toxml.process;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
   Saves a Document as UTF-8, favoring interoperability when the
   Document's root element is HTML.
**/
public final class SaveDocument
{
    private SaveDocument()
    {}

    public static void save(Document doc, boolean indent, File outFile)
        throws IOException
    {
        OutputStream out = new FileOutputStream(outFile);
        try {
            save(doc, indent, out);
        } finally {
            out.close();
        }
    }

    public static void save(Document doc, boolean indent, OutputStream out)
        throws IOException
    {
        SaveOptions options = new SaveOptions();

        options.encoding = "UTF-8";

        // The comparison is by reference, so it matches only when the root's Name is the same
        // object as Name.HTML; HTML roots leave omitXMLDeclaration null, while others set it to
        // false.
        if (doc.getRootElement().getName() == Name.HTML) {
            options.favorInteroperability = true;
            options.omitXMLDeclaration = null;
        } else {
            options.favorInteroperability = false;
            options.omitXMLDeclaration = Boolean.FALSE;
        }
        // The indent is 2 when indentation is requested and -1 otherwise.
        options.indent = (indent ? 2 : -1);

        com.obdelio.xml.save.SaveDocument.save(doc, out, options);
    }
}
