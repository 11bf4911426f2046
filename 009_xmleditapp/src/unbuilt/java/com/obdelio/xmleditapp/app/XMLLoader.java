/*
 * Wraps a single configured Loader for the application: the constructor installs XML catalogs, an
 * application-aware document type detector and fixed loading options, then applies the user's open
 * and schema preferences. The two apply methods can be called again later to push changed
 * preferences into the same Loader. load is the interactive path: it shows a status, loads through
 * LoaderUtil, refuses documents whose grammar-constrained root namespace is outside the allowed
 * set, and returns the document with the configuration the detector picked. The class also serves
 * as the Loader's Console and as the document list that the DocumentTypeCache queries.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.LoaderUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.edit.DocumentTypeCache;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Wrapper over Loader.
 */
public class XMLLoader implements Console, DocumentTypeCache.OpenedDocuments
{
    public XMLLoader(App app)
    {
        this.app = app;

        // Catalogs are installed before the Loader is created, so the new Loader resolves against
        // the application's catalogs; with no locations the existing defaults stay.
        URL[] catalogLocations = app.getCatalogLocations();

        if (catalogLocations != null && catalogLocations.length > 0) {
            // Redefine the default XML catalogs...
            XMLCatalogs.set(catalogLocations);
        }

        docLoader = new Loader();
        docLoader.setConsole(this);

        // The same detector instance becomes both this Loader's detector and the default for other
        // Loaders, so getDocumentTypeDetector's cast holds as long as nothing replaces it.
        AppDocumentTypeDetector dtdt = new AppDocumentTypeDetector(app);
        docLoader.setDocumentTypeDetector(dtdt);
        Loader.setDefaultDocumentTypeDetector(dtdt);

        // Important options
        docLoader.setAddedProperties(32776);

        // Always resolve XIncludes.
        docLoader.setXIncludeAware(true);

        // Included documents are cached with no practical size limit and marked read-only, so
        // inclusions can't be edited in place.
        docLoader.setCacheIncludedDocuments(Integer.MAX_VALUE);
        docLoader.setMarkingInclusionsAsReadOnly(true);

        // If specified by Preferences...

        applyOpenPreferences();
        applySchemaPreferences();
    }

    // -------------------------------------------------------------------------

    // --- Using Loader

    public void applyOpenPreferences()
    {
        AppPreferences prefs = app.getPreferences();
        // Only the 0x200 bit is set or cleared; every other bit from the constructor is kept.
        int addedProps = docLoader.getAddedProperties();
        int newAddedProps;

        // 0x200: add processing instructions (e.g. xml-stylesheet)
        if (prefs.getBoolean("ignoreStyleSheetPI", false)) {
            newAddedProps = addedProps & ~0x200;
        }
        else {
            newAddedProps = addedProps | 0x200;
        }

        docLoader.setAddedProperties(newAddedProps);

        // ---

        boolean guessIgnorableWS =
                        prefs.getBoolean("guessIgnorableWhitespace", true);
        docLoader.setGuessingIgnorableWhitespace(guessIgnorableWS);

        // ---

        boolean useHelperDT =
                        prefs.getBoolean("useHelperDocumentType", true);
        docLoader.setUsingHelperDocumentType(useHelperDT);
    }

    public void applySchemaPreferences()
    {
        // Acts only when the current presence of a cache differs from the preference, so repeated
        // calls with an unchanged preference do nothing.
        AppPreferences prefs = app.getPreferences();

        boolean dtcActual = docLoader.getDocumentTypeCache() != null;
        boolean dtcWanted = prefs.getBoolean("useDocTypeCache", true);

        if (dtcActual != dtcWanted) {
            // Any existing cache is emptied before being dropped or replaced; when turning the
            // cache on there is none yet and this returns false.
            clearDocumentTypeCache();

            File dir = null;

            if (dtcWanted) {
                File userDir = app.getUserSettingsDirectory();

                if (userDir != null) {
                    // The cache lives in the existing "ser" subdirectory of the user settings
                    // directory; if that directory is absent no cache is used, the Loader keeps
                    // null, and a later call with the same preference tries again.
                    dir = new File(userDir, "ser");

                    if (!dir.isDirectory()) {
                        dir = null;
                    }
                }
            }

            DocumentTypeCache dtc = null;

            if (dir != null) {
                try {
                    dtc = new DocumentTypeCache(this, // DocumentTypeCache.OpenedDocuments
                                                dir);
                }
                catch (IOException e) {
                    // A directory that can't hold the cache is reported on stderr and loading
                    // continues without a cache.
                    System.err.println("XXE internal error: cannot use '"
                                       + dir
                                       + "' as a DocumentTypeCache: "
                                       + MiscUtil.detailedReason(e));
                }
            }

            // The process-wide default and this Loader are updated together so they never point at
            // different caches.
            Loader.setDefaultDocumentTypeCache(dtc);
            docLoader.setDocumentTypeCache(dtc);
        }
    }

    public boolean clearDocumentTypeCache()
    {
        DocumentTypeCache dtc = docLoader.getDocumentTypeCache();

        if (dtc != null) {
            try {
                dtc.clear();
            }
            catch (IOException e) {
                System.err.println("XXE internal error: cannot clear DocumentTypeCache: "
                                   + MiscUtil.detailedReason(e));
            }
            // True means a cache existed, even when clearing it failed and only an error was
            // printed.
            return true;
        }
        else {
            return false;
        }
    }

    public DocumentTypeCache getDocumentTypeCache()
    {
        return docLoader.getDocumentTypeCache();
    }

    public Object[] load(URL location)
    {
        DocumentTypeDetectorImpl dtdt = getDocumentTypeDetector();
        // The detector keeps the configuration from the previous load, so it is reset first to
        // make the returned configuration belong to this document.
        dtdt.resetDetectedConfiguration();

        app.showStatus(Msg.msg("loadingDocument", URLUtil.toLabel(location)),
                       false);

        Document doc = LoaderUtil.loadDocument(location, docLoader,
                                               app.getFrame());
        app.showStatus("", true);

        // Null means the load did not produce a document; the caller gets null and nothing else is
        // returned.
        if (doc == null) {
            return null;
        }

        String edition = null;
        edition = "Standard";

        if ("Standard".equals(edition)) {
            // The check only rejects documents whose type is neither DTD-based nor unconstrained
            // and whose root namespace is not allowed; a rejected document is reported in an info
            // dialog and null is returned.
            Namespace ns = checkRootElementNS(doc);

            if (ns != null) {
                String msg = Msg.msg("grammarRestriction",
                                     URLUtil.toLabel(location),
                                     joinUnrestrictedNamespaces(),
                                     UNRESTRICTED_NS_URI_PREFIX,
                                     ns.getURI());

                msg += ("\n\n" + Msg.msg("notRestrictedInProEdition"));
                CommonDialog.showInfo(app.getFrame(), msg);
                return null;
            }
        }

        // The result is always two elements, the Document and the detected configuration, in that
        // order.
        return new Object[] {
            doc, dtdt.getDetectedConfiguration()
        };
    }

    public DocumentTypeDetectorImpl getDocumentTypeDetector()
    {
        return (DocumentTypeDetectorImpl) docLoader.getDocumentTypeDetector();
    }

    /**
     * Unlike load, this shows no status or dialog, skips the namespace check and lets IOException
     * reach the caller.
     */
    public Document doLoadDocument(File path) throws IOException
    {
        return LoaderUtil.doLoadDocument(FileUtil.fileToURL(path), docLoader);
    }

    // Console
    // -------------------------------------------------------------------------

    public void showMessage(String message, int type)
    {
        // The message type is ignored; every message goes to the status line.
        app.showStatus(message);
    }

    // DocumentTypeCache.OpenedDocuments
    // -------------------------------------------------------------------------

    public Document[] getOpenedDocuments()
    {
        // Returns the documents in the same order as the application's opened-document list, one
        // per entry.
        OpenedDocument[] opened = app.getOpenedDocuments();
        Document[] docs = new Document[opened.length];
        for (int i = 0; i < opened.length; i++) {
            docs[i] = opened[i].getDocument();
        }
        return docs;
    }

    // Inner types
    // -------------------------------------------------------------------------

    private static final class AppDocumentTypeDetector extends
            DocumentTypeDetectorImpl
    {
        public AppDocumentTypeDetector(App app)
        {
            this.app = app;
        }

        /**
         * Configurations are fetched from the application on each call, so detection sees the
         * current set rather than a copy taken at construction.
         */
        public Configuration[] getConfigurations()
        {
            return app.getConfigurations();
        }

        private App app;
    }

    // Data members
    // -------------------------------------------------------------------------

    private App app;
    private Loader docLoader;

    /**
     * Root namespaces listed here are compared by identity in checkRootElementNS, so only the same
     * Namespace object matches.
     */
    public static final Namespace[] UNRESTRICTED_NAMESPACES = {
        Namespace.NONE,
        Namespace.XSD,
        Namespace.XHTML,
        Namespace.RNG,
    };

    /**
     * Example: a root in the XHTML namespace, or one whose URI starts with
     * UNRESTRICTED_NS_URI_PREFIX, gives null; a root in any other namespace under a non-DTD,
     * constrained document type is returned as the offending namespace.
     */
    public static Namespace checkRootElementNS(Document doc)
    {
        // Without a document type, with a DTD, or with an unconstrained type, the root namespace
        // is never checked.
        DocumentType docType = (DocumentType) doc.getProperty("DOCUMENT_TYPE");

        if (docType != null
            && !docType.isDTD()
            && !(docType instanceof UnconstrainedDocumentType)) {
            Element root = doc.getRootElement();

            Namespace rootNS = root.getNamespace();
            if (rootNS.getURI().startsWith(UNRESTRICTED_NS_URI_PREFIX)) {
                return null;
            }

            for (int i = 0; i < UNRESTRICTED_NAMESPACES.length; ++i) {
                if (rootNS == UNRESTRICTED_NAMESPACES[i]) {
                    return null;
                }
            }

            return rootNS;
        }

        return null;
    }

    public static final String UNRESTRICTED_NS_URI_PREFIX =
                "http://www.obdelio.com/xmleditor/schema/";

    public static String joinUnrestrictedNamespaces()
    {
        // Each URI is quoted and entries are separated by a comma and newline, so the four entries
        // give four quoted lines joined by three separators.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < UNRESTRICTED_NAMESPACES.length; ++i) {
            if (i > 0) {
                buf.append(",\n");
            }

            buf.append('"');
            buf.append(UNRESTRICTED_NAMESPACES[i].getURI());
            buf.append('"');
        }

        return buf.toString();
    }
}
