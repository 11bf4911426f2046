/*
 * Loads XML documents through a DocumentLoader that is configured once in the constructor and
 * given this object as its typed-document callback. The load overloads pass a path to a File, a
 * File to a URL and a URL to an OpenEntity before the loader parses it. As the callback, the class
 * swaps in a small in-memory DTD when an SVG public identifier is declared. It does nothing at the
 * root element and names no document element entity.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doc.TypedDocumentLoader;
import com.obdelio.xmledit.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class XMLImageLoader implements TypedDocumentLoader
{
    private DocumentLoader loader = new DocumentLoader();
        
    public XMLImageLoader()
    {
        // The loader is set up to call back into this object for root-element and external-DTD
        // handling before any document is loaded.
        loader = new DocumentLoader();
        loader.setTypedDocumentLoader(this);
        
        loader.setNamespaceMode(1);

        loader.setAddedProperties(21);
    }
   
    public Document load(String pathname) throws IOException
    {
        return load(new File(pathname));
    }

    public Document load(File file) throws IOException
    {
        return load(FileUtil.fileToURL(file));
    }

    public Document load(URL url) throws IOException
    {
        // The URL's external form serves as the entity's system id, and the URL itself as its
        // base.
        OpenEntity open = new OpenEntity(
            url.openStream(), url.toExternalForm(), url);

        return load(open);
    }

    public Document load(OpenEntity open) throws IOException
    {
        return loader.load(open);
    }

    // ------------------------------------------------------------------------
    // TypedDocumentLoader implementation.
    // ------------------------------------------------------------------------

    private static final String SVG_PSEUDO_DTD =
        "<!ELEMENT svg (desc|title|metadata|defs)*>\n" +
        "<!ATTLIST svg xmlns CDATA #FIXED \"http://www.w3.org/2000/svg\"\n" +
        "          xmlns:xlink CDATA #FIXED \"http://www.w3.org/1999/xlink\">";

    public void startRootElement(Document doc,
                                 boolean hasDoctypeDecl,
                                 StartElementEvent root) throws IOException
    {
    }

    public OpenEntity openExternalDTDSubset(String rootElementQName, 
                                            URL base,
                                            String publicId) throws IOException
    {
        // Any public id starting with this prefix gets the in-memory DTD instead of the external
        // one. Its #FIXED declarations make the SVG and XLink namespace attributes apply to the
        // svg root even when the document omits them.
        if (publicId != null &&
            publicId.startsWith("-//W3C//DTD SVG")) {
            // Substitute a minimal pseudo-DTD for the SVG DTD.
            
            ByteArrayInputStream stream = new ByteArrayInputStream((SVG_PSEUDO_DTD).getBytes("UTF8"));

            // A URL built from the name "bytes" gives the in-memory entity a system id and a base.
            URL url = FileUtil.fileToURL("bytes");

            return new OpenEntity(stream, url.toExternalForm(), url);
        }

        // Every other public id, and a null one, gets no substitute entity from this method.
        return null;
    }

    public String getDocumentElementEntityName()
    {
        return null;
    }
}
