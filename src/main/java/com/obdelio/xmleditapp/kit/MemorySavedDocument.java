/*
 * Saves a document into an in-memory byte array instead of to its URL. getDocFlags always reports
 * the target as existing and writable. saveDocument serializes into a buffer and keeps the
 * resulting bytes, which callers read with getLastSavedBytes or drop with clearLastSavedBytes.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * SavedDocument which saves the document inside 
 * <code>lastSavedBytes</code>.
 */
public class MemorySavedDocument extends SavedDocument {
    public MemorySavedDocument(OpenedDocument doc) {
        super(doc);
    }

    protected void getDocFlags(URL url, boolean[] okReadOnly) {
        // The flags are set the same way for every url, because nothing is read from the location.
        okReadOnly[0] = true;
        okReadOnly[1] = false;
    }

    protected boolean saveDocument(Document doc, URL url, String contentType,
                                   boolean interactive) {
        String error = null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            saveDocumentWithOptions(doc, stream);
            // lastSavedBytes is replaced only after serialization succeeds. On failure the
            // previous bytes remain, the error is reported and false is returned.
            lastSavedBytes = stream.toByteArray();
        } catch (Exception e) {
            error = ThrowableUtil.reason(e);
        }

        if (error != null) {
            reportError(Msg.msg("cannotSaveDocument",
                                URLUtil.toLabel(url),
                                error), interactive);
            return false;
        }

        return true;
    }

    public byte[] getLastSavedBytes() {
        // Returns the stored array itself. It is null before the first successful save and after
        // clearLastSavedBytes.
        return lastSavedBytes;
    }

    public void clearLastSavedBytes() {
        lastSavedBytes = null;
    }

    protected byte[] lastSavedBytes;
}
