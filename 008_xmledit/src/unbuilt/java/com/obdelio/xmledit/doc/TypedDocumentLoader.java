package com.obdelio.xmledit.doc;

import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.StartElementEvent;

import java.io.IOException;
import java.net.URL;

/**
 * Methods used when loading typed documents.
 */
public interface TypedDocumentLoader {
    /**
     * Returns an OpenEntity for reading the external DTD subset,
     * or null if no external DTD subset should be read.
     *
     * @return an open external DTD subset or null.
     */
    OpenEntity openExternalDTDSubset(String publicId, URL systemId, String baseURI)
	throws IOException;

    /**
     * Called when a start-element event is received for the root
     * element.
     *
     * @param document a Document.
     * @param wannaCut a flag passed by the loader.
     * @param event event associated with the root element.
     * @exception IOException when an IO error occurs.
     */
    void startRootElement(Document document, boolean wannaCut,
	StartElementEvent event) throws IOException;

    /**
     * Returns the name of parsed entity which should be used as
     * "document element".
     *
     * @return entity name.
     */
    String getDocumentElementEntityName();
}
