/*
 * A small replacement for the DITA converter's preprocess API (LoadedDocument), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.preprocess;

import com.obdelio.ditac.util.LoadDocument;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * A DITA map or topic document and its URL. A synthetic document is made by the preprocessor
 * (e.g. the topic standing for a topichead); its original URL is that of the document it was made
 * from.
 */
public class LoadedDocument {
    public final URL url;
    public final Document document;
    private final URL originalURL;

    public LoadedDocument(URL url, Document document) {
        this(url, document, null);
    }

    /**
     * A synthetic document when <code>originalURL</code> is not null.
     */
    public LoadedDocument(URL url, Document document, URL originalURL) {
        this.url = url;
        this.document = document;
        this.originalURL = originalURL;
    }

    public static LoadedDocument load(URL url) throws IOException {
        return new LoadedDocument(url, LoadDocument.load(url));
    }

    public boolean isSynthetic() {
        return originalURL != null;
    }

    /**
     * The URL of the document a synthetic document was made from; the URL of this document
     * otherwise.
     */
    public URL getOriginalURL() {
        return (originalURL != null) ? originalURL : url;
    }
}
