/*
 * Extends the library's document type detector so that, after the base detection runs, the
 * application's configurations are matched against the root element, DTD identifiers, schema kind
 * and source file extension. A matching configuration can supply the main schema when the base
 * detection found none, and adds preserve-space, inclusion and extra validation settings.
 * resetDetectedConfiguration arms a one-shot capture: only the first detection after a reset
 * records its configuration, which getDetectedConfiguration then returns. Every registered
 * listener is told the outcome of each detection.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentTypeDetectorImpl;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.load.SubDocumentTypeSpec;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.PreserveSpaceInfo;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.SchemaInfo;
import com.obdelio.xmleditapp.config.ValidateInfo;

import java.net.URL;

/**
 * A document type detector which also detects the configuration matching
 * the document being loaded.
 */
public class AppDocumentTypeDetector extends DocumentTypeDetectorImpl {
    protected App app;
    /**
     * Never null; replaced by a new array on each add or remove instead of being changed in place,
     * so a loop over an earlier reference stays stable.
     */
    protected Listener[] listeners;
    /**
     * True only from resetDetectedConfiguration until the next detectDocumentType call.
     */
    protected boolean detect;
    /**
     * Set only by the first detection after a reset; stays null if that detection matched no
     * configuration.
     */
    protected Configuration detectedConfig;

    /**
     * A listener of document type detection events.
     */
    public static interface Listener {
	/**
	 * Invoked when document type has been detected.
	 *
	 * @param documentElement a document element.
	 * @param publicSystemId a DTD specification. May be null.
	 * @param detectedConfig a detected configuration. May be null.
	 * @param detectedType the detected document type. May be null.
	 */
	void detectedDocumentType(Element documentElement,
	    DTDSpec publicSystemId, Configuration detectedConfig,
	    DocumentTypeSpec detectedType);
    }

    /**
     * Constructor.
     */
    public AppDocumentTypeDetector(App app) {
	this.app = app;
	this.listeners = new Listener[0];
    }

    public void addListener(Listener listener) {
	// A listener already present is ignored, so each listener is notified at most once per
	// detection.
	if (indexOfListener(listener) >= 0) {
	    return;
	}

	Listener[] newListeners = new Listener[listeners.length + 1];
	if (listeners.length > 0) {
	    System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
	}
	newListeners[listeners.length] = listener;
	listeners = newListeners;
    }

    public void removeListener(Listener listener) {
	int index = indexOfListener(listener);
	if (index < 0) {
	    return;
	}

	// Example: removing b from [a, b, c] (index 1) copies a into slot 0, then index becomes 2, n
	// is 1, and c is copied into slot 1, giving [a, c].
	Listener[] newListeners = new Listener[listeners.length - 1];
	if (index > 0) {
	    System.arraycopy(listeners, 0, newListeners, 0, index);
	}
	index++;
	final int n = listeners.length - index;
	if (n > 0) {
	    System.arraycopy(listeners, index, newListeners, index - 1, n);
	}
	listeners = newListeners;
    }

    /**
     * Compares by identity, not equals(), for both adding and removing.
     */
    protected int indexOfListener(Listener listener) {
	for (int i = 0; i < listeners.length; ++i) {
	    if (listeners[i] == listener) {
		return i;
	    }
	}
	return -1;
    }

    public Configuration[] getConfigurations() {
	return app.getConfigurations();
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Resets the detected configuration.
     *
     * @see #getDetectedConfiguration
     */
    public void resetDetectedConfiguration() {
	detect = true;
	detectedConfig = null;
    }

    /**
     * Returns the configuration detected for the first document type
     * detection following the last call to resetDetectedConfiguration().
     *
     * @return a configuration if such a configuration exists. null otherwise.
     * @see #resetDetectedConfiguration
     */
    public Configuration getDetectedConfiguration() {
	return detectedConfig;
    }

    //////////////////////////////////////////////////////////////////////////
    // DocumentTypeDetectorImpl overrides
    //////////////////////////////////////////////////////////////////////////

    /**
     * Detects the document type of documentElement's document and the
     * associated configuration.
     *
     * @param documentElement a parsed document element.
     * @param publicSystemId the DTD specification. May be null.
     * @return detected document type if document type could be detected. null
     * otherwise.
     */
    public DocumentTypeSpec detectDocumentType(Element documentElement,
	DTDSpec publicSystemId) {

	SchemaKind schemaKind = SchemaKind.NONE;
	SubDocumentTypeSpec mainDocumentTypeSpec = null;

	// The base detection runs first; its main spec, when present, takes priority over any schema
	// named by a configuration.
	DocumentTypeSpec documentTypeSpec =
	    super.detectDocumentType(documentElement, publicSystemId);
	if (documentTypeSpec != null) {
	    mainDocumentTypeSpec = documentTypeSpec.mainDocumentTypeSpec;
	}

	if (mainDocumentTypeSpec != null) {
	    schemaKind = mainDocumentTypeSpec.schemaKind;
	}

	//

	String publicId = null; // public identifier
	if (publicSystemId != null) {
	    publicId = publicSystemId.publicId;
	}

	String systemId = null; // literal system identifier
	if (publicSystemId != null) {
	    systemId = publicSystemId.systemId;
	}

	//

	String extension = null;
	Document documentElementOwnerDocument = documentElement.getDocument();
	if (documentElementOwnerDocument != null) {
	    URL sourceURL = documentElementOwnerDocument.getSourceURL();
	    if (sourceURL != null) {
		extension = URLUtil.getExtension(sourceURL);
	    }
	}

	//

	SubDocumentTypeSpec subDocType = mainDocumentTypeSpec;
	SubDocumentTypeSpec[] extSubDocTypes = null;
	Namespace[] targetNamespaces = null;

	Configuration[] configurations = getConfigurations();
	// The namespace argument is null here; the first configuration in array order whose detect
	// entry matches wins.
	Configuration config = detectConfiguration(documentElement, schemaKind,
	    publicId, systemId, extension, null, configurations);

	if (config != null) {
	    // Called on the matched configuration before any of its entries are read.
	    app.ensureConfigIsCustomized(config);

	    // Fallback order is RELAX NG, then DTD, then schema; only the first entry present is used.
	    if (subDocType == null) {
		RelaxngInfo relaxngInfo = (RelaxngInfo) config.get("relaxng");
		if (relaxngInfo != null) {
		    subDocType = new SubDocumentTypeSpec(
			relaxngInfo.getLocation().url,
			relaxngInfo.isCompactSyntax(), relaxngInfo.getEncoding());
		} else {
		    DtdInfo dtdInfo = (DtdInfo) config.get("dtd");
		    if (dtdInfo != null) {
			subDocType = new SubDocumentTypeSpec(
			    dtdInfo.getPublicId(), dtdInfo.getSystemId().url);
		    } else {
			SchemaInfo schemaInfo = (SchemaInfo) config.get("schema");
			if (schemaInfo != null) {
			    subDocType =
				new SubDocumentTypeSpec(schemaInfo.getLocations());
			}
		    }
		}
	    }

	    // These settings are also written into a spec that came from the base detection, changing
	    // that object.
	    if (subDocType != null) {
		PreserveSpaceInfo preserveSpaceInfo =
		    (PreserveSpaceInfo) config.get("preserveSpace");
		if (preserveSpaceInfo != null) {
		    subDocType.preserveSpaceElements =
			preserveSpaceInfo.getElementMatcher();
		}

		InclusionSchemeInfo inclusionSchemInfo =
		    (InclusionSchemeInfo) config.get("inclusionScheme");
		if (inclusionSchemInfo != null) {
		    subDocType.xInclusionSchemes =
			inclusionSchemInfo.getXInclusionSchemes();
		}

		ValidateInfo validateInfo = (ValidateInfo) config.get("validate");
		if (validateInfo != null) {
		    extSubDocTypes = validateInfo.getSubDocumentTypeSpecs();
		    targetNamespaces = validateInfo.getNamespaces();
		}
	    }

	    // Only the first detection after a reset records its configuration.
	    if (detect) {
		detectedConfig = config;
	    }
	}

	// Cleared even when nothing matched, so later detections before the next reset cannot replace
	// the result.
	detect = false;

	//

	DocumentTypeSpec detectedType = null;
	if (subDocType != null) {
	    // extSubDocTypes is non-null only when the configuration has a validate entry, so
	    // targetNamespaces goes with it.
	    if (extSubDocTypes != null) {
		detectedType = new DocumentTypeSpec(subDocType, extSubDocTypes,
		    targetNamespaces);
	    } else {
		detectedType = new DocumentTypeSpec(subDocType);
	    }
	}

	// Keeps the current array; a listener that adds or removes listeners during notification
	// replaces the field, not this array.
	Listener[] listenersClone = listeners;
	for (int i = 0; i < listenersClone.length; ++i) {
	    listenersClone[i].detectedDocumentType(documentElement, publicSystemId,
		config, detectedType);
	}

	return detectedType;
    }

    /**
     * Returns null when configurations is null or none matches; configurations without a detect
     * entry are skipped.
     */
    protected static final Configuration detectConfiguration(
	Element documentElement, SchemaKind schemaKind, String publicId,
	String systemId, String extension, String namespace,
	Configuration[] configurations) {

	if (configurations != null) {
	    for (int i = 0; i < configurations.length; ++i) {
		final Configuration config = configurations[i];

		DetectInfo detectInfo = (DetectInfo) config.get("detect");
		if (detectInfo != null && detectInfo.match(documentElement,
		    schemaKind, publicId, systemId, extension, namespace)) {

		    return config;
		}
	    }
	}

	return null;
    }
}
