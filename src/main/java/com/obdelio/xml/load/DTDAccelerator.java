package com.obdelio.xml.load;

import com.obdelio.util.Console;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Speeds up the loading of the documents conforming to a DTD by reusing
 * what has been learned when loading the previous documents conforming to
 * the same DTD.
 *
 * @see LoadDocument#setDTDAccelerator
 */
public interface DTDAccelerator
{
    /**
     * Invoked when the external DTD subset found at <code>dtdURL</code> is
     * about to be parsed, for a document having no internal subset.
     *
     * @param dtdURL the URL of the external DTD subset
     * @param dtdSpec <code>dtdSpec[0]</code> is the DTDSpec of the document
     *   being loaded; it may be replaced by an equivalent DTDSpec when a
     *   source is returned
     * @param console the Console used to report messages; may be null
     * @return a source to be parsed instead of the one found at
     *   <code>dtdURL</code>, or null to parse the DTD normally
     */
    public InputSource get(URL dtdURL, DTDSpec[] dtdSpec, Console console)
        throws IOException;

    /**
     * Forgets what has been learned about the specified DTDs, or about all
     * DTDs if <code>dtdURLs</code> is null.
     */
    public void clear(URL[] dtdURLs);
}
