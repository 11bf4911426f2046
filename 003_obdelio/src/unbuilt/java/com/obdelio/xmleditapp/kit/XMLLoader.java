/*
 * Builds and tunes the loader that opens XML documents, and owns the document type cache shared by
 * loaders. The constructor installs XML catalogs and creates the Loader, routing its messages to
 * the status line through this object. It installs an AppDocumentTypeDetector both on that loader
 * and as the default for other loaders, and sets its initial added-properties bits.
 * applyOpenPreferences and applySchemaPreferences later adjust the loader from preferences; the
 * latter may create or drop a disk-backed DocumentTypeCache that asks this object for the opened
 * documents. load shows progress and returns the document with the configuration the detector
 * picked, doLoadDocument loads without any UI, and getResourceScanner lazily builds a scanner
 * sharing the detector and cache.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.dialog.LoadDocument;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.DocumentTypeCache;
import com.obdelio.xmledit.edit.Loader;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmleditapp.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class XMLLoader
    implements Console,
               DocumentTypeCache.OpenedDocuments
{
    //Instance creation
    //--------------------------------------------------------------------------

    public XMLLoader(App app)
    {
        this.app = app;

        //------------------------------------------------------------

        URL[] xmlCatalogURLs = app.getXMLCatalogURLs();
        // An empty catalog list leaves the global catalog setting untouched.
        if (xmlCatalogURLs.length > 0) {
            XMLCatalogs.set(xmlCatalogURLs);
        }

        //------------------------------------------------------------

        docLoader = new Loader();

        // Loader messages arrive in showMessage and end up on the application's status line.
        docLoader.setConsole(this);

        //----------
        
        DocumentTypeDetectorImpl docTypeDetector =
            new AppDocumentTypeDetector(app);
        docLoader.setDocumentTypeDetector(docTypeDetector);
        // Also made the static default, so Loaders that are not given a detector use this same
        // one.
        Loader.setDefaultDocumentTypeDetector(docTypeDetector);
        
        //----------
        
        int addedProps = 32776;

        // Starting bit set; applyOpenPreferences later changes only bit 0x200 on top of it.
        docLoader.setAddedProperties(addedProps);
    }

    public void applyOpenPreferences()
    {
        Preferences prefs = app.getPreferences();

        // Read-modify-write keeps every other bit as it is, so calling this again after a
        // preference change only flips bit 0x200.
        int addedProps = docLoader.getAddedProperties();

        // 0x200 is the style sheet processing instruction property.
        if (prefs.getBoolean("ignoreStyleSheetPI", false)) {
            addedProps = addedProps & (~0x200);
        } else {
            addedProps = addedProps | 0x200;
        }

        docLoader.setAddedProperties(addedProps);

        //----------

        docLoader.setGuessingIgnorableWhitespace(
            prefs.getBoolean("guessIgnorableWhitespace", true));

        //----------

        docLoader.setUsingHelperDocumentType(
            prefs.getBoolean("useHelperDocumentType", true));        
    }

    public void applySchemaPreferences()
    {
        Preferences prefs = app.getPreferences();

        // ----------
        
        boolean hadDocTypeCache = docLoader.getDocumentTypeCache() != null;
        boolean mustUseDocTypeCache = prefs.getBoolean("useDocTypeCache", true);

        // ----------

        if (hadDocTypeCache != mustUseDocTypeCache) {
            // Empties the old cache before it is replaced; returns false and does nothing when
            // there is none.
            clearDocumentTypeCache();

            File cacheDir = null;

            if (mustUseDocTypeCache) {
                // Files storing the cache are located in a "ser"
                // sub-directory of the directory used for storing the
                // user's preferences.
                File userPreferencesDir = app.getUserPreferencesDirectory();
                if (userPreferencesDir != null) {
                    cacheDir = new File(userPreferencesDir, "ser"); 
                    // A missing "ser" directory is not created; the cache is then left off even
                    // though the preference asks for it.
                    if (!cacheDir.isDirectory()) {
                        cacheDir = null;
                    }
                }
            }

            DocumentTypeCache docTypeCache = null;

            if (cacheDir != null) {
                try {
                    // This object is passed as the OpenedDocuments source, so the cache can ask
                    // for the currently opened documents through getOpenedDocuments.
                    docTypeCache = new DocumentTypeCache(this, cacheDir);
                } catch (IOException e) {
                    // The failure is only printed; docTypeCache stays null, so loading continues
                    // without a cache.
                    System.err.println("XXE internal error: cannot use '" +
                                       cacheDir + "' as a DocumentTypeCache: " +
                                       MiscUtil.detailedReason(e));
                }
            }        

            // The static default and this loader are always updated together, with null when no
            // cache could be made.
            Loader.setDefaultDocumentTypeCache(docTypeCache);
            docLoader.setDocumentTypeCache(docTypeCache);
        }
    }

    /**
     * Returns true whenever a cache exists, even if clearing it failed and the error was only
     * printed.
     */
    public boolean clearDocumentTypeCache()
    {
        DocumentTypeCache cache = docLoader.getDocumentTypeCache();
        if (cache == null) {
            return false;
        }

        try {
            cache.clear();
        } catch (IOException e) {
            System.err.println("XXE internal error: cannot clear DocumentTypeCache: " +
                               MiscUtil.detailedReason(e));
        }

        return true;
    }

    public DocumentTypeCache getDocumentTypeCache()
    {
        return docLoader.getDocumentTypeCache();
    }

    public Object[] load(URL documentURL)
    {
        DocumentTypeDetectorImpl detector = getDocumentTypeDetector();
        // Resetting first makes getDetectedConfiguration below describe this document rather than
        // an earlier load.
        detector.resetDetectedConfiguration();

        app.showStatus(Msg.msg("loadingDocument", 
                               URLUtil.toLabel(documentURL)),
                       false);

        Document doc = LoadDocument.loadDocument(documentURL, 
                                                 docLoader, 
                                                 app.getDialogParent());

        // The status line is cleared whether or not a document was produced.
        app.showStatus("", true);

        if (doc == null) {
            return null;
        } else {
            // Element 0 is the Document and element 1 the configuration the detector chose while
            // loading it.
            return new Object[]{ doc, detector.getDetectedConfiguration() };
        }
    }

    //Accessing components
    //--------------------------------------------------------------------------
    
    public DocumentTypeDetectorImpl getDocumentTypeDetector() 
    {
        // The cast holds because the constructor installed a DocumentTypeDetectorImpl; setting a
        // different detector on docLoader would make it throw ClassCastException.
        return (DocumentTypeDetectorImpl)docLoader.getDocumentTypeDetector();

    }
    
    //Loading
    //--------------------------------------------------------------------------

    /**
     * @throws IOException if the document cannot be loaded from the file.
     */
    public Document doLoadDocument(File file)
        throws IOException
    {
        // Unlike load, shows no status or dialog and does not reset the detector; failures reach
        // the caller as IOException.
        return LoadDocument.loadDocument(FileUtil.fileToURL(file), docLoader);
    }

    //Accessing Resources
    //--------------------------------------------------------------------------

    public ResourceScanner getResourceScanner()
    {
        // The detector and the cache are copied onto the scanner's loader only at creation; a
        // later cache change in applySchemaPreferences is not applied to it.
        if (resScanner == null) {
            resScanner = new ResourceScanner();

            Loader scannerLoader = resScanner.getLoader();
            scannerLoader.setDocumentTypeDetector(getDocumentTypeDetector());
            scannerLoader.setDocumentTypeCache(getDocumentTypeCache());
        }

        return resScanner;
    }

    //Handling console.
    //--------------------------------------------------------------------------

    public void showMessage(String message, int duration)
    {
        app.showStatus(message);
    }

    //Handling DocumentTypeCache.OpenedDocuments
    //--------------------------------------------------------------------------

    public Document[] getOpenedDocuments()
    {
        OpenedDocument[] openedDocuments = app.getOpenedDocuments();

        Document[] docs = new Document[openedDocuments.length];

        // Entries keep the order in which the application lists its opened documents.
        for (int i = 0; i < openedDocuments.length; ++i) {
            docs[i] = openedDocuments[i].getDocument();
        }

        return docs;
    }

    //Content
    //--------------------------------------------------------------------------

    protected static final class AppDocumentTypeDetector 
	extends DocumentTypeDetectorImpl
    {
        public AppDocumentTypeDetector(App app)
        {
            this.app = app;
        }

        public Configuration[] getConfigurations()
        {
            // Asks the application each time, so configurations added after construction are still
            // considered.
            return app.getConfigurations();
        }

        protected App app;        
    }   

    //Instance variables
    //--------------------------------------------------------------------------

    protected App app;

    protected Loader docLoader;
    protected ResourceScanner resScanner;
}
