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
 * Loader of documents and fragments.
 */
public class AppDocumentLoader implements Console {
    protected App app;
    protected int loadOptions;

    /**
     * Constructor.
     */
    public AppDocumentLoader(App app) {
	this.app = app;

	URL[] urls = app.getXMLCatalogURLs();
	if (urls != null && urls.length > 0) {
	    // Catalogs are replaced only when the app supplies at least one URL. Otherwise the
	    // catalogs already set stay in effect.
	    XMLCatalogs.set(urls);
	}

	// The scheme lookup guard means building several loaders registers the link scheme only once.
	registerLinkXPointerScheme();
	registerBuiltInSubDocumentTypes();

	// The detector is installed globally on LoadDocument. load() and getDetectedConfiguration()
	// cast it back to AppDocumentTypeDetector, so installing a detector of another type elsewhere
	// makes those casts fail.
	LoadDocument.setDocumentTypeDetector(new AppDocumentTypeDetector(app));

	// applyOpenPreferences() only toggles bits 0x800 and 0x200, so this 0x100 bit is always kept.
	// With both preferences on, the result is 0x100 | 0x800 | 0x200 = 0xB00.
	this.loadOptions = 256;
    }

    protected static void registerLinkXPointerScheme() {
	if (XPointer.getScheme(LinkXPointerScheme.SCHEME_NAME1) == null) {
	    XPointer.registerScheme(new LinkXPointerScheme());
	}
    }

    protected static void registerBuiltInSubDocumentTypes() {
	// Documents whose root is in the XSD, RNG or Schematron namespace get a built-in grammar for
	// that schema language itself.
	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace() {
		    return Namespace.XSD;
		}

		public SubDocumentType getSubDocumentType() {
		    return WXSchemaForWXSchema.getInstance();
		}
	    });

	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace() {
		    return Namespace.RNG;
		}

		public SubDocumentType getSubDocumentType() {
		    return RNGSchemaForRNGSchema.getInstance();
		}
	    });

	LoadDocument.addBuiltInSubDocumentType(new BuiltInSubDocumentType() {
		public Namespace getTargetNamespace() {
		    return Namespace.SCHEMATRON;
		}

		public SubDocumentType getSubDocumentType() {
		    return SchematronForSchematron.getGrammar();
		}
	    });
    }

    /**
     * Applies the preferences related to opening documents.
     */
    public void applyOpenPreferences() {
	// Both preferences default to true when absent, so both bits are set unless a preference is
	// explicitly false.
	Preferences preferences = app.getPreferences();

	// Guess ignorable whitespace.
	if (preferences.getBoolean("guessIgnorableWhitespace", true)) {
	    loadOptions |= 0x800;
	} else {
	    loadOptions &= ~0x800;
	}

	// Add automatic document type.
	if (preferences.getBoolean("addAutoDocumentType", true)) {
	    loadOptions |= 0x200;
	} else {
	    loadOptions &= ~0x200;
	}
    }

    /**
     * Loads a document from an URL. Detects the document type and also
     * detects an associated configuration.
     *
     * @param url an URL of non-null value.
     * @return a document of non-null value if the document was successfully
     * loaded. null if an error occurred or if the loading process was
     * canceled by user.
     */
    public Document load(URL url) {
	// Reset on each start of loading.
	//
	AppDocumentTypeDetector detector =
	    (AppDocumentTypeDetector) LoadDocument.getDocumentTypeDetector();
	// Resetting first lets getDetectedConfiguration() report only the first detection made during
	// this load.
	detector.resetDetectedConfiguration();

	app.showStatus(Msg.msg("loadingDocument", URLUtil.toLabel(url)), false);

	Document doc = com.obdelio.xmledit.cmd.include.LoadDocument.load(
	    url, loadOptions, this, app.getDialogParent());

	// The status is cleared even when loading failed or was canceled and doc is null.
	app.showStatus("", true);

	return doc;
    }

    /**
     * Loads a document from an input source. Detects the document type and
     * also detects an associated configuration.
     *
     * @param source a source of non-null value.
     * @return a document of non-null value if the document was successfully
     * loaded. null if an error occurred or if the loading process was
     * canceled by user.
     */
    public Document load(InputSource source) {
	// Reset on each start of loading.
	//
	AppDocumentTypeDetector detector =
	    (AppDocumentTypeDetector) LoadDocument.getDocumentTypeDetector();
	detector.resetDetectedConfiguration();

	// This URL is only used for the status label.
	URL url = com.obdelio.xmledit.cmd.include.LoadDocument.getURL(source);
	app.showStatus(Msg.msg("loadingDocument", URLUtil.toLabel(url)), false);

	Document doc = com.obdelio.xmledit.cmd.include.LoadDocument.load(
	    source, loadOptions, this, app.getDialogParent());

	app.showStatus("", true);

	return doc;
    }

    /**
     * Gets the configuration which matches the most recently loaded document.
     *
     * @return a configuration if such a configuration exists. null otherwise.
     * @see #load
     */
    public Configuration getDetectedConfiguration() {
	AppDocumentTypeDetector detector =
	    (AppDocumentTypeDetector) LoadDocument.getDocumentTypeDetector();

	return detector.getDetectedConfiguration();
    }

    //////////////////////////////////////////////////////////////////////////
    // Console implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Shows error, warning and info messages in the status bar. Other
     * messages are ignored.
     */
    public void showMessage(String text, MessageType messageType) {
	switch (messageType) {
	case ERROR:
	case WARNING:
	case INFO:
	    app.showStatus(text);
	    break;
	default:
	    break;
	}
    }
}
