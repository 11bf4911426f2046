package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.Document;

import java.net.URL;

/** Specifies how a document referenced through the document() function 
    is loaded. */
public interface DocumentManager {
    /** 
     * Called by the <code>document()</code> XPath function.
     *
     * @param documentURL A document URL which does <i>not</i> contain a 
     * ref (fragment identifier). The document URL is de-referenced and its
     * document is loaded into memory if it is not already loaded.
     *
     * @return The document denoted by <code>documentURL</code> or 
     * <code>null</code> meaning that the XPath <code>document()</code>
     * should return the empty nodeset.
     *
     * @exception EvalException If the document cannot be loaded into memory.
     */
    public Document getDocument(URL documentURL)
	throws EvalException;
}
