package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Console;
import com.obdelio.util.Preferences;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.BuiltInSubDocumentType;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.rng.validate.RNGSchemaForRNGSchema;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.linktype.LinkXPointerScheme;

import java.net.URL;

import org.xml.sax.InputSource;

/**
 * A documentLoader used by all features loading XML documents.
 *
 */
public class AppDocumentLoader implements Console
{
    /**
     * The application.
     */
    protected App app;

    /**
     * BitSet combining bit masks from the
     * {@link com.obdelio.xml.load.LoadDocument} class.
     */
    protected int loadOptions;

    /**
     * Creates a new AppDocumentLoader.
     * @param app the application.
     */
    public AppDocumentLoader(App app)
    {
        this.app = app;

        // Catalogs are replaced only when the application supplies at least one URL.
        URL[] urls = app.getXMLCatalogURLs();
        if (urls != null && urls.length > 0) {
            XMLCatalogs.set(urls);
        }

        registerLinkXPointerScheme();
        registerBuiltInSubDocumentTypes();

        // Installed globally; load() and getDetectedConfiguration() cast it back to
        // AppDocumentTypeDetector, so another detector set later would make them fail.
        LoadDocument.setDocumentTypeDetector(new AppDocumentTypeDetector(app));

        // Base options; applyOpenPreferences() then sets or clears single bits without touching
        // the others.
        loadOptions = 256;
    }

    /**
     * Registers the {@link LinkXPointerScheme}.
     */
    protected static void registerLinkXPointerScheme()
    {
        // Registering only when absent allows several loaders to be built without duplicate
        // schemes.
        if (XPointer.getScheme(LinkXPointerScheme.SCHEME_NAME1) == null) {
            XPointer.registerScheme(new LinkXPointerScheme());
        }
    }

    /**
     * Adds a few built-in DocumentTypes using
     * {@code LoadDocument.addBuiltInSubDocumentType(...)}.
     */
    protected static void registerBuiltInSubDocumentTypes()
    {
        // Lets XSD, RELAX NG and Schematron documents be validated against their own
        // schema-for-schemas.
        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace()
                {
                    return Namespace.XSD;
                }

                public SubDocumentType getSubDocumentType()
                {
                    return WXSchemaForWXSchema.getInstance();
                }
            });

        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace()
                {
                    return Namespace.RNG;
                }

                public SubDocumentType getSubDocumentType()
                {
                    return RNGSchemaForRNGSchema.getInstance();
                }
            });

        LoadDocument.addBuiltInSubDocumentType(
            new BuiltInSubDocumentType() {
                public Namespace getTargetNamespace()
                {
                    return Namespace.SCHEMATRON;
                }

                public SubDocumentType getSubDocumentType()
                {
                    return SchematronForSchematron.getGrammar();
                }
            });
    }

    // ------------------------------------------------------------------------
    // Configuration of this DocumentLoader
    // ------------------------------------------------------------------------

    /**
     * Apply the preferences which affect the DocumentLoader
     * when opening documents.
     */
    public void applyOpenPreferences()
    {
        Preferences prefs = app.getPreferences();

        // Both preferences default to true, so their bits are set unless turned off.
        if (prefs.getBoolean("guessIgnorableWhitespace", true)) {
            loadOptions |= 0x800;
        } else {
            loadOptions &= ~0x800;
        }

        if (prefs.getBoolean("addAutoDocumentType", true)) {
            loadOptions |= 0x200;
        } else {
            loadOptions &= ~0x200;
        }
    }

    // ------------------------------------------------------------------------
    // Loading documents
    // ------------------------------------------------------------------------

    /**
     * Loads the XML resource denotated by specified URL.
     * @param url the URL denotating the XML resource to load.
     * @return the loaded Document.
     */
    public Document load(URL url)
    {
        return load(/*source*/null, url);
    }

    /**
     * Loads the XML resource found at the end of specified InputSource.
     * @param source the InputSource from which to read the XML resource
     * to load.
     * @return the loaded Document.
     */
    public Document load(InputSource source)
    {
        return load(source, /*url*/null);
    }

    /**
     * Exactly one of source or url is expected to be non-null.
     */
    protected Document load(InputSource source, URL url)
    {
        AppDocumentTypeDetector detector = (AppDocumentTypeDetector)
            LoadDocument.getDocumentTypeDetector();

        // So that getDetectedConfiguration() works as expected.
        detector.resetDetectedConfiguration();

        URL u = url;

        // With no URL, the URL is taken from the source for the status message only; the loader
        // still gets url as null.
        if (u == null) {
            assert (source != null);
            u = com.obdelio.xmledit.cmd.include.LoadDocument.getURL(source);
        }      

        app.showStatus(Msg.msg("loadingDocument",
                               URLUtil.toLabel(u)),
                       false);

        Document doc = com.obdelio.xmledit.cmd.include.LoadDocument.load(
            source, url, loadOptions, this, app.getDialogParent());

        // Only reached when load returns normally; an exception leaves the loading message shown.
        app.showStatus("", true);

        return doc;
    }

    /**
     * Returns the Configuration detected while loading the last document.
     * @return the detected Configuration or null if nothing could be detected.
     */
    public Configuration getDetectedConfiguration()
    {
        AppDocumentTypeDetector detector = (AppDocumentTypeDetector)
            LoadDocument.getDocumentTypeDetector();

        return detector.getDetectedConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    public void showMessage(String message, MessageType type)
    {
        // Errors, warnings and infos all go to the status bar; other types are dropped.
        switch (type) {
        case ERROR:
        case WARNING:
        case INFO:
            app.showStatus(message);
            break;
        default:
            break;
        }
    }
}
