/*
 * Works out the document type of a loaded XML root and the application configuration that goes
 * with it. The superclass first derives a type from the local DTD declaration. The first
 * configuration whose detect entry matches then fills in a main grammar, if the DTD gave none,
 * from its dtd, relaxng or schema entry, and adds whitespace, inclusion and validation settings.
 * Every registered listener sees the outcome. Calling resetDetectedConfiguration arms the detector
 * so that only the next detectDocumentType call records its configuration.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetectorImpl;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.rng.validate.RNGSchemaForRNGSchema;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.wxs.validate.WXSchemaForWXSchema;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.config.PreserveSpaceInfo;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.SchemaInfo;
import com.obdelio.xmleditapp.config.ValidateInfo;

import java.net.URL;

// Document type detection based on configurations.

public class AppDocumentTypeDetector extends DocumentTypeDetectorImpl {
    /**
     * Supplies the configuration list and customizes a configuration before it is used.
     */
    protected App app;

    /**
     * Starts with an empty listener array, so the notification loop never meets null.
     */
    public AppDocumentTypeDetector(App app) {
        this.app = app;
        this.listeners = new Listener[0];
    }

    // Listener <=> this

    protected Listener[] listeners;

    public static interface Listener {
        public void detectedDocumentType(Element root, DTDSpec local,
                                         Configuration config,
                                         DocumentTypeSpec docType);
    }

    /**
     * Copy-on-write: a new array replaces the old one, so a loop already running over the old
     * array is unaffected. Adding a listener that is already present, by identity, does nothing.
     */
    public void addListener(Listener listener) {
        if (indexOfListener(listener) >= 0) {
            return;
        }

        int n = listeners.length;
        Listener[] newListeners = new Listener[n+1];

        if (n > 0) {
            System.arraycopy(listeners, 0, newListeners, 0, n);
        }
        newListeners[n] = listener;

        listeners = newListeners;
    }

    /**
     * Example: removing index 1 of 3 copies slot 0, then n2 = 3 - 2 = 1 copies old slot 2 into new
     * slot 1.
     */
    public void removeListener(Listener listener) {
        int i = indexOfListener(listener);
        if (i < 0) {
            return;
        }

        int n = listeners.length;
        Listener[] newListeners = new Listener[n-1];

        if (i > 0) {
            System.arraycopy(listeners, 0, newListeners, 0, i);
        }

        int n2 = n - (i + 1);
        if (n2 > 0) {
            System.arraycopy(listeners, i+1, newListeners, i, n2);
        }

        listeners = newListeners;
    }

    /**
     * Compares by identity, not equals(), so two equal but distinct listeners both count.
     */
    protected int indexOfListener(Listener listener) {
        for (int i=0, n=listeners.length; i < n; ++i) {
            if (listeners[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    // Configurations <=> App

    public Configuration[] getConfigurations() {
        return app.getConfigurations();
    }

    // detected config <=> this

    // Configuration detected by the first invocation of
    // detectDocumentType() following resetDetectedConfiguration().
    // Null if that call could not detect a configuration.

    protected boolean detect;
    /**
     * Only filled while detect is true. Detect starts false, so nothing is recorded until
     * resetDetectedConfiguration is called.
     */
    protected Configuration detectedConfig;

    public void resetDetectedConfiguration() {
        detect = true;
        detectedConfig = null;
    }

    public Configuration getDetectedConfiguration() {
        return detectedConfig;
    }

    // DocumentTypeDetector.detectDocumentType <=> this

    public DocumentTypeSpec detectDocumentType(Element root, DTDSpec local) {
        // First compute document type based on local DTD spec.

        DocumentTypeSpec docType = super.detectDocumentType(root, local);
        // Stays null when the superclass found no document type, which lets a configuration supply
        // one later.
        SubDocumentTypeSpec mainDocType = null;

        if (docType != null) {
            mainDocType = docType.mainDocumentTypeSpec;
        }

        // Then detect configuration based on schema kind, publicId,
        // systemId or document source extension.

        SchemaKind schemaKind = SchemaKind.NONE;
        // NONE is passed on to matching when the DTD gave no main grammar.
        if (mainDocType != null) {
            schemaKind = mainDocType.schemaKind;
        }

        String publicId = null;
        String systemId = null;
        // A null local DTD spec leaves both ids null, and they are matched as such.
        if (local != null) {
            publicId = local.publicId;
            systemId = local.systemId;
        }

        String sourceExt = null;
        // The file extension of the document's source URL is one more matching criterion. It stays
        // null for documents that have no source URL.
        Document doc = root.getDocument();
        if (doc != null) {
            URL sourceURL = doc.getSourceURL();
            if (sourceURL != null) {
                sourceExt = URLUtil.getExtension(sourceURL);
            }
        }

        SubDocumentTypeSpec[] inclusions = null;
        Namespace[] defaultNamespaces = null;

        // Whichever configuration comes first in the configuration order and matches wins.
        Configuration config =
            detectConfiguration(root, schemaKind, publicId, systemId, 
                                sourceExt,
                                null, // sourceType
                                getConfigurations());

        if (config != null) {
            // Runs before any config entry is read, so the lookups below see the customized
            // entries.
            app.ensureConfigIsCustomized(config);

            // The local DTD takes precedence. The config's grammar is used only when the DTD
            // produced no main spec. The order of checks is dtd, then relaxng, then schema.
            if (mainDocType == null) {
                // Use the document type specified by config.

                DtdInfo dtdInfo =
                    (DtdInfo) config.get("dtd");
                if (dtdInfo != null) {
                    mainDocType = new SubDocumentTypeSpec(
                        dtdInfo.getPublicId(), dtdInfo.getSystemId().url);
                } else {
                    RelaxngInfo rngInfo =
                        (RelaxngInfo) config.get("relaxng");
                    if (rngInfo != null) {
                        Location location = rngInfo.getLocation();
                        URL url = location.url;

                        // A location without a URL can still name a built-in grammar through one
                        // of two reserved system ids. Any other system id leaves mainDocType null.
                        if (url != null) {
                            mainDocType = new SubDocumentTypeSpec(
                                url, rngInfo.isCompactSyntax(),
                                rngInfo.getEncoding());
                        } else if ("xxe-schema-for-relaxng".
                                       equals(location.systemId)) {
                            mainDocType = new SubDocumentTypeSpec(
                                RNGSchemaForRNGSchema.getInstance());
                        } else if ("xxe-schema-for-schematron".
                                       equals(location.systemId)) {
                            mainDocType = new SubDocumentTypeSpec(
                                SchematronForSchematron.getGrammar());
                        }
                    } else {
                        SchemaInfo schemaInfo =
                            (SchemaInfo) config.get("schema");
                        if (schemaInfo != null) {
                            NamespaceURLPair[] mappings =
                                schemaInfo.getLocations();

                            // A single mapping with no URL for the XSD namespace selects the
                            // built-in schema for schemas. Anything else, including several
                            // mappings, is passed through as namespace-to-URL pairs.
                            if (mappings.length == 1 &&
                                    mappings[0].url == null &&
                                    mappings[0].namespace == Namespace.XSD) {
                                mainDocType = new SubDocumentTypeSpec(
                                    WXSchemaForWXSchema.getInstance());
                            } else {
                                mainDocType = new SubDocumentTypeSpec(mappings);
                            }
                        }
                    }
                }
            }

            // These settings are applied whether mainDocType came from the DTD or from the config.
            if (mainDocType != null) {
                PreserveSpaceInfo preserveSpaceInfo =
                    (PreserveSpaceInfo) config.get(
                        "preserveSpace");
                if (preserveSpaceInfo != null) {
                    mainDocType.preserveSpaceElements =
                        preserveSpaceInfo.getElementMatcher();
                }

                InclusionSchemeInfo inclusionSchemeInfo =
                    (InclusionSchemeInfo) config.get(
                        "inclusionScheme");
                if (inclusionSchemeInfo != null) {
                    XInclusionScheme[] inclusionSchemes =
                        inclusionSchemeInfo.getXInclusionSchemes();

                    // A null or empty scheme array leaves the spec's existing inclusion schemes
                    // untouched.
                    if (inclusionSchemes != null && inclusionSchemes.length > 0) {
                        mainDocType.xInclusionSchemes = inclusionSchemes;
                    }
                }

                ValidateInfo validateInfo =
                    (ValidateInfo) config.get("validate");
                if (validateInfo != null) {
                    // Stored for later: these only take effect when the result spec is built after
                    // the config block.
                    inclusions = validateInfo.getSubDocumentTypeSpecs();
                    defaultNamespaces = validateInfo.getNamespaces();
                }
            }

            // Records only the first call after a reset, even when later calls match other
            // configurations.
            if (detect) {
                detectedConfig = config;
            }
        }

        // Cleared on every call, matched or not. A failed first call therefore leaves
        // detectedConfig null until the next reset.
        detect = false;

        // The returned spec is always rebuilt from mainDocType. It includes the validate entry's
        // inclusions and namespaces only when that entry was present.
        if (mainDocType == null) {
            docType = null;
        } else {
            if (inclusions != null) {
                docType = new DocumentTypeSpec(mainDocType, inclusions,
                                               defaultNamespaces);
            } else {
                docType = new DocumentTypeSpec(mainDocType);
            }
        }

        // Listeners are told even when config and docType are null.
        for (Listener listener : listeners) {
            listener.detectedDocumentType(root, local, config, docType);
        }

        return docType;
    }

    // Detection logic <=> this

    protected static final Configuration detectConfiguration(
        Element root, SchemaKind schemaKind,
        String publicId, String systemId, String sourceExt, String sourceType,
        Configuration[] configs) {
        // Configurations without a detect entry are skipped, and the loop returns on the first
        // match.
        if (configs == null) {
            return null;
        }

        for (Configuration config : configs) {
            DetectInfo detect =
                (DetectInfo) config.get("detect");

            if (detect != null &&
                detect.match(root, schemaKind,
                             publicId, systemId, sourceExt,
                             sourceType)) {
                return config;
            }
        }

        return null;
    }
}
