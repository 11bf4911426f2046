package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeError;
import com.obdelio.xml.validate.DocumentTypeLoader2;
import com.obdelio.util.Console;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.wxs.validate.Schema;
import com.obdelio.xml.wxs.validate.SchemaUtil;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This wraps one reused SchemaLoader. The errors and warnings it reports always belong to the most
 * recent load call.
 */
public class DocumentTypeLoaderImpl implements DocumentTypeLoader2 {
    private SchemaLoader loader = new SchemaLoader();

    private Console console = null;

    /**
     * This shared empty array means the getters never return null.
     */
    private static final SchemaError[] NO_ERRORS =
        new SchemaError[0];

    private SchemaError[] errors = NO_ERRORS;
    private SchemaError[] warnings = NO_ERRORS;

    public void setDocumentTypeLoadConsole(Console console) {
        this.console = console;
    }

    public Console getDocumentTypeLoadConsole() {
        return console;
    }

    public DocumentType loadDocumentType(URL systemId,
                                         String publicId,
                                         String publicIdInCache) throws IOException {
        // Resetting first means a call that fails or returns early never reports the previous
        // load's results.
        errors = NO_ERRORS;
        warnings = NO_ERRORS;

        WXSchema schema = loader.load(systemId);

        SchemaError[] se = loader.getErrors();
        if (se.length > 0) {
            // This is cloned, so the returned array does not share the loader's own array.
            errors = (SchemaError[]) se.clone();
        }
        se = loader.getWarnings();
        if (se.length > 0) {
            warnings = (SchemaError[]) se.clone();
        }

        return schema;
    }

    public DocumentType loadDocumentTypeForInstance(Document instance)
        throws IOException {
        errors = NO_ERRORS;
        warnings = NO_ERRORS;

        NamespaceURLPair[] pairs = null;
        try {
            pairs = SchemaUtil.getSchemaLocations(instance);
        } catch (MalformedURLException ex) {
            // A malformed schema location hint becomes a single error attached to the root
            // element, and no schema is returned.
            SchemaError error = new SchemaError(instance.getRootElement(), null,
                                                Msg.msg("invalidSchemaLocations", ex.getMessage()));
            errors = new SchemaError[] { error };
            return null;
        }

        // An instance with no schema location hints yields null with no errors.
        if (pairs.length == 0) {
            return null;
        }

        if (console != null) {
            for (int i = 0; i < pairs.length; ++i) {
                NamespaceURLPair pair = pairs[i];
                console.showMessage(Msg.msg("loadingSchema",
                                            pair.namespace.getURI(), pair.url), 0);
            }
        }

        Schema schema;
        // A single hint is loaded by URL. Several hints are passed together to load(pairs).
        if (pairs.length == 1) {
            schema = loader.load(pairs[0].url);
        } else {
            schema = loader.load(pairs);
        }

        SchemaError[] se = loader.getErrors();

        if (se.length > 0) {
            errors = (SchemaError[]) se.clone();
        }
        se = loader.getWarnings();
        if (se.length > 0) {
            warnings = (SchemaError[]) se.clone();
        }

        return schema;
    }

    /**
     * This is not copied, so callers share the array until the next load replaces it.
     */
    public DocumentTypeError[] getDocumentTypeErrors() {
        return errors;
    }

    public DocumentTypeError[] getDocumentTypeWarnings() {
        return warnings;
    }

    public DocumentType loadAsDocumentType(Document doctype) {
        errors = NO_ERRORS;
        warnings = NO_ERRORS;

        WXSchema schema = loader.load(doctype);

        SchemaError[] se = loader.getErrors();
        if (se.length > 0) {
            errors = (SchemaError[]) se.clone();
        }
        se = loader.getWarnings();
        if (se.length > 0) {
            warnings = (SchemaError[]) se.clone();
        }

        return schema;
    }
}
