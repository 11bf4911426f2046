/*
 * Loads W3C XML Schemas through a SchemaLoader, either from an already parsed document or from
 * namespace/URL pairs, and keeps the errors and warnings of the most recent load for getLoadErrors
 * and getLoadWarnings. Each load method first clears both arrays and then calls the loader. On
 * success it copies the loader's errors and warnings into LoadError arrays. When loading by URL
 * throws an I/O or SAX exception, the method records one error against the first location's URL,
 * leaves the warnings empty and returns null.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.validate.Schema;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WXSLoaderImpl implements WXSLoader {
    /**
     * One loader serves every call, so its error and warning lists must be read right after each
     * load, before the next load replaces them.
     */
    private SchemaLoader loader = new SchemaLoader();

    /**
     * Shared empty array, so the getters return a zero-length array instead of null when nothing
     * was reported.
     */
    private static final LoadError[] NO_ERRORS = new LoadError[0];

    private LoadError[] errors = NO_ERRORS;
    private LoadError[] warnings = NO_ERRORS;

    public SubDocumentType loadSubDocumentType(Document schemaDocument) {
        // Resetting first keeps the results of an earlier call from being reported with this one.
        errors = NO_ERRORS;
        warnings = NO_ERRORS;

        Schema schema = loader.load(schemaDocument);
        getLoaderErrors();
        return schema;
    }

    public SubDocumentType loadSubDocumentType(NamespaceURLPair[] locations,
                                               Console console) {
        errors = NO_ERRORS;
        warnings = NO_ERRORS;

        // With no console, nothing is shown. Pairs that lack a namespace or a URL are skipped, so
        // only namespace-qualified locations are announced.
        if (console != null) {
            for (int i = 0; i < locations.length; ++i) {
                NamespaceURLPair pair = locations[i];
                // A pair without namespace is a schema loaded by URL alone, which the caller
                // has already reported.
                if (pair.namespace == null || pair.url == null) {
                    continue;
                }
                console.showMessage(Msg.msg("loadingSchema",
                                            pair.namespace, pair.url),
                                    Console.MessageType.INFO);
            }
        }

        Schema schema;
        // The URL of the first location is used for both the single-schema case and every error
        // built below. The array must therefore hold at least one pair.
        URL url = locations[0].url;
        try {
            // A single schema is loaded by URL, whatever its target namespace. Several schemas
            // are passed together to load(pairs).
            if (locations.length == 1 && url != null) {
                schema = loader.load(url);
            } else {
                schema = loader.load(locations);
            }
        } catch (IOException | SAXException e) {
            // A parse exception carries a line and column for the error. Other failures have no
            // position, so -1 is stored for both.
            if (e instanceof SAXParseException) {
                SAXParseException pe = (SAXParseException) e;
                errors = new LoadError[] {
                    new LoadErrorImpl(url, pe.getLineNumber(), pe.getColumnNumber(),
                                      Msg.msg("cannotLoadSchema", url,
                                              DocumentLoader.format(pe)))
                };
            } else {
                errors = new LoadError[] {
                    new LoadErrorImpl(url, -1, -1,
                                      Msg.msg("cannotLoadSchema", url,
                                              ThrowableUtil.reason(e)))
                };
            }
            // getLoaderErrors is not called on this path, so only the single error built above is
            // reported.
            return null;
        }

        getLoaderErrors();
        return schema;
    }

    public LoadError[] getLoadErrors() {
        return errors;
    }

    public LoadError[] getLoadWarnings() {
        return warnings;
    }

    /**
     * Overwrites both arrays from the loader's current lists, so it must run only after a load
     * call has finished.
     */
    private void getLoaderErrors() {
        errors = toLoadErrors(loader.getErrors());
        warnings = toLoadErrors(loader.getWarnings());
    }

    /**
     * Each error becomes a LoadErrorImpl pointing to the schema element in error, so that callers
     * can find this element.
     */
    private static LoadError[] toLoadErrors(SchemaError[] list) {
        // An empty list maps to the shared NO_ERRORS array rather than a new one.
        if (list.length == 0) {
            return NO_ERRORS;
        }

        LoadError[] result = new LoadError[list.length];
        for (int i = 0; i < list.length; ++i) {
            SchemaError e = list[i];
            if (e.element != null) {
                result[i] = new LoadErrorImpl(e.element, e.getErrorMessage());
            } else {
                // With no element to point to, the error gets no document and -1 for line and
                // column.
                result[i] = new LoadErrorImpl(null, -1, -1, e.getErrorMessage());
            }
        }
        return result;
    }
}
