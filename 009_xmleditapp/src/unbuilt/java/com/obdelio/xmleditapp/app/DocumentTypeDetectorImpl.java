/*
 * Picks, for a document root, the first configuration whose detect rule matches. Each rule is
 * tested on the root's local name, namespace, document kind, DTD identifiers, and URL extension.
 * From that configuration it builds a DetectedDocumentType, preferring the "schema" entry, then
 * "relaxng", then "dtd", and adding preserve-space and DTD data. A detect flag lets only the first
 * call after a reset record the matched configuration.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.edit.DetectedDocumentType;
import com.obdelio.xmledit.edit.DocumentTypeDetector;
import com.obdelio.xmledit.rng.doctype.DocumentTypeImpl;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.PreserveSpaceInfo;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.SchemaInfo;

import java.net.URL;

public class DocumentTypeDetectorImpl implements DocumentTypeDetector {
    private Configuration[] configurations;

    /**
     * True after a reset and false after the first detectDocumentType call that gets past the
     * empty-list check, whether or not a configuration matched.
     */
    private boolean detect;
    private Configuration detectedConfig;

    public DocumentTypeDetectorImpl() {
	this(null);
    }

    public DocumentTypeDetectorImpl(Configuration[] configurations) {
	setConfigurations(configurations);
	resetDetectedConfiguration();
    }

    public void setConfigurations(Configuration[] configurations) {
	this.configurations = configurations;
    }

    public Configuration[] getConfigurations() {
	return configurations;
    }

    public void resetDetectedConfiguration() {
	detect = true;
	detectedConfig = null;
    }

    public Configuration getDetectedConfiguration() {
	return detectedConfig;
    }

    public DetectedDocumentType detectDocumentType(Element root, URL url) {
	Configuration[] configurations = getConfigurations();

	// Returns before clearing detect, so a later call with configurations can still record a
	// detected configuration.
	if (configurations == null || configurations.length == 0) {
	    return null;
	}

	DetectedDocumentType dtype = null;

	// qdType is null here, so detect rules are matched without it.
	Configuration config =
	    detectConfiguration(root, url, null, configurations);

	if (config != null) {
	    SchemaInfo schemaInfo = (SchemaInfo) config.get("schema");
	    if (schemaInfo != null) {
		if (detect) {
		    detectedConfig = config;
		}

		dtype = new DetectedDocumentType();
		dtype.wxsLocations = schemaInfo.getLocations();

		addPreserveSpaceInfo(config, dtype);
		addDTDInfo(config, dtype);
	    }

	    if (dtype == null) {
		RelaxngInfo relaxngInfo = (RelaxngInfo) config.get("relaxng");
		if (relaxngInfo != null) {
		    if (detect) {
			detectedConfig = config;
		    }

		    dtype = new DetectedDocumentType();
		    dtype.rngLocation = relaxngInfo.getLocation().getURL();
		    dtype.rngName = relaxngInfo.getName();
		    dtype.rngSyntax = relaxngInfo.getSyntax();
		    dtype.rncEncoding = relaxngInfo.getEncoding();

		    addPreserveSpaceInfo(config, dtype);
		    addDTDInfo(config, dtype);
		}
	    }

	    if (dtype == null) {
		DtdInfo dtdInfo = (DtdInfo) config.get("dtd");
		if (dtdInfo != null) {
		    if (detect) {
			detectedConfig = config;
		    }

		    dtype = new DetectedDocumentType();
		    dtype.dtdSystemId = dtdInfo.getSystemId().getURL();
		    dtype.dtdPublicId = dtdInfo.getPublicId();

		    addPreserveSpaceInfo(config, dtype);
		}
	    }
	}

	// Example: if the first call after a reset matches nothing, getDetectedConfiguration stays
	// null even when later calls match.
	detect = false;
	return dtype;
    }

    public static Configuration detectConfiguration(
	Element root, URL url, String qdType, Configuration[] configurations) {

	Name name = root.getName();
	String localName = name.getLocalPart();
	Namespace ns = name.getNamespace();

	// 1: DTD, 2: other schema, 3: RELAX NG.
	int documentKind = 0;
	String systemId = null;
	String publicId = null;

	Document doc = root.getDocument();
	if (doc != null) {
	    DocumentType doctype = (DocumentType)
		doc.getProperty("DOCUMENT_TYPE");
	    if (doctype != null) {
		if (doctype instanceof Schema) {
		    if (doctype.isDTD()) {
			documentKind = 1;

			DTD dtd = (DTD) doctype;
			publicId = dtd.getPublicId();
			systemId = dtd.getSystemId();
		    } else {
			documentKind = 2;
		    }
		} else if (doctype instanceof DocumentTypeImpl) {
		    documentKind = 3;
		}
	    }
	}

	// Decoded so rules compare the extension in plain text rather than its escaped URL form.
	String extension = URIComponent.decode(URLUtil.getRawExtension(url));

	for (int i = 0; i < configurations.length; ++i) {
	    Configuration config = configurations[i];

	    // Every configuration must carry a "detect" entry; the first match in array order wins.
	    DetectInfo detectInfo = (DetectInfo) config.get("detect");
	    if (detectInfo.match(localName, ns, documentKind,
		    publicId, systemId, extension, qdType)) {
		return config;
	    }
	}

	return null;
    }

    private static final void addDTDInfo(
	Configuration config, DetectedDocumentType dtype) {
	DtdInfo dtdInfo = (DtdInfo) config.get("dtd");
	if (dtdInfo != null) {
	    dtype.dtdSystemId = dtdInfo.getSystemId().getURL();
	    dtype.dtdPublicId = dtdInfo.getPublicId();
	}
    }

    private static final void addPreserveSpaceInfo(
	Configuration config, DetectedDocumentType dtype) {
	PreserveSpaceInfo preserveSpaceInfo = (PreserveSpaceInfo)
	    config.get("preserveSpace");
	if (preserveSpaceInfo != null) {
	    // Copies the element matcher so preserve-space elements follow the detected configuration.
	    dtype.preserveSpaceElements = preserveSpaceInfo.getElementMatcher();
	}
    }
}
