/*
 * Loads a DocumentType either from a DTD URL or from the DTD parsed with a document instance,
 * handing the actual loading to one reused DTDLoader. Each load sets the noDocType flag and clears
 * the stored URL first, and sets the flag back only after loading returns. This way the error and
 * warning getters report nothing after a failed or absent load. Loader messages are wrapped as
 * ErrorImpl objects that read the stored URL, and an optional Console gets a progress message
 * before instance-based loading.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.doctype.DocumentTypeLoader;
import com.obdelio.xmledit.util.Console;

import java.io.IOException;
import java.net.URL;

/**
 * The DocumentTypeLoader implementation.
 */
public class DocumentTypeLoaderImpl implements DocumentTypeLoader
{
    /**
     * Shared across calls, so its errors and warnings always describe the most recent load.
     */
    private DTDLoader loader;
    private Console console;
    /**
     * Set true when each load starts and false only once loader.load returns, so both getters
     * return the empty array whenever no DocumentType was produced.
     */
    private boolean noDocType;
    /**
     * Read by every ErrorImpl when asked, not copied into it, so error locations follow the latest
     * load.
     */
    private URL docTypeURL;

    /**
     * Creates a document type loader.
     */
    public DocumentTypeLoaderImpl()
    {
        this.loader = new DTDLoader();
        this.console = null;
        this.noDocType = true;
        this.docTypeURL = null;
    }

    // DocumentTypeLoader

    public void setDocumentTypeLoadConsole(Console console)
    {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole()
    {
        return console;
    }

    public DocumentType loadDocumentType(URL docTypeURL,
                                         String publicId, String systemId)
        throws IOException
    {
        // Reset before loading so that if load throws, the getters do not report errors left from
        // a previous load.
        noDocType = true;
        this.docTypeURL = null;

        DocumentType docType = loader.load(docTypeURL);

        noDocType = false;
        this.docTypeURL = docTypeURL;
        return docType;
    }

    public DocumentType loadDocumentTypeForInstance(Document instance)
        throws IOException
    {
        noDocType = true;
        docTypeURL = null;

        com.jclark.xml.parse.DTD parseDTD =
            (com.jclark.xml.parse.DTD) instance.getProperty("DTD");

        if (parseDTD == null || !DTDUtil.isGrammar(parseDTD)) {
            return null; // No DTD found.
        }

        docTypeURL = DTDUtil.getExternalSubsetURL(parseDTD);

        // A DTD with only an internal subset has no external URL, so the instance's own location
        // is used instead.
        if (docTypeURL == null) {
            docTypeURL = instance.getLocation();
        }

        if (console != null) {
            String message;
            String systemId = DTDUtil.getSystemId(parseDTD);

            if (systemId != null) {
                StringBuffer buffer = new StringBuffer();
                String publicId = DTDUtil.getPublicId(parseDTD);

                // For public id p and system id s the message is PUBLIC 'p' 's'; without a public
                // id it is SYSTEM 's'.
                if (publicId != null) {
                    buffer.append("PUBLIC '");
                    buffer.append(publicId);
                    buffer.append("' '");
                    buffer.append(systemId);
                    buffer.append('\'');
                } else {
                    buffer.append("SYSTEM '");
                    buffer.append(systemId);
                    buffer.append('\'');
                }

                message = buffer.toString();
            } else {
                message = "(internal subset in '"+ docTypeURL +"')";
            }

            console.showMessage(Msg.msg("loadingDTD", message), 0);
        }

        // docTypeURL is already set here, so if this load throws, noDocType stays true but the URL
        // of this instance is kept.
        DocumentType docType = loader.load(parseDTD);

        noDocType = false;
        return docType;
    }

    public DocumentTypeError[] getDocumentTypeErrors()
    {
        return (noDocType ? NO_ERRORS : toErrors(loader.getErrors()));
    }

    public DocumentTypeError[] getDocumentTypeWarnings()
    {
        return (noDocType ? NO_ERRORS : toErrors(loader.getWarnings()));
    }

    private class ErrorImpl implements DocumentTypeError
    {
        private String message;

        public ErrorImpl(String message)
        {
            this.message = message;
        }

        public URL getErrorLocation()
        {
            return docTypeURL;
        }

        public int getErrorLineNumber()
        {
            // Loader messages are plain strings with no position, so -1 is returned for both line
            // and column.
            return -1;
        }

        public int getErrorColumnNumber()
        {
            return -1;
        }

        public String getErrorMessage()
        {
            return message;
        }
    }

    private final static ErrorImpl[] NO_ERRORS = new ErrorImpl[0];

    private ErrorImpl[] toErrors(String[] messages)
    {
        if (messages == null || messages.length == 0) {
            return NO_ERRORS;
        }

        ErrorImpl[] errors = new ErrorImpl[messages.length];

        for (int i = 0; i < messages.length; ++i) {
            errors[i] = new ErrorImpl(messages[i]);
        }

        return errors;
    }
}
