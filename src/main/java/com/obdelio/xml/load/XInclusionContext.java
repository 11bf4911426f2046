package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;

import java.net.URL;

/**
 * Gives a {@link SimpleInclusion} access to the source documents.
 */
public interface XInclusionContext
{
    /**
     * Returns the document found at specified URL.
     *
     * @exception InclusionException if the document cannot be loaded
     */
    public Document getDocument(URL url)
        throws InclusionException;

    /**
     * Returns the element of specified document having specified ID, or
     * null.
     */
    public Element findElementById(Document doc, String id);
}
