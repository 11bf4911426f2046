package com.obdelio.xml.load;

import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.net.URL;

/**
 * Gives access to the documents referenced by URL, loading them if needed.
 */
public interface DocumentManager
{
    /**
     * Returns the document found at specified URL.
     *
     * @exception IOException if the document cannot be loaded
     */
    public Document getDocument(URL url)
        throws IOException;
}
