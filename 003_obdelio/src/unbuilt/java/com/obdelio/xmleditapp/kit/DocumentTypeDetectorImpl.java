/*
 * Picks the first configuration whose detect rule matches a document and turns that
 * configuration's settings into a DetectedDocumentType. detectDocumentType calls the static
 * detectConfiguration, which gathers the document's schema kind, DTD identifiers and decoded file
 * extension, then tries each configuration in turn. The two helpers then fill in preserve-space
 * and inclusion-processor data, and the schema information is added after them. The detect flag
 * and detectedConfig are shared state: only the first detection after resetDetectedConfiguration
 * can record its match.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.edit.DetectedDocumentType;
import com.obdelio.xmledit.edit.DocumentTypeDetector;
import com.obdelio.xmledit.edit.InclusionProcessor;
import com.obdelio.xmledit.rng.doctype.DocumentTypeImpl;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xsd.dtdtoxsd.DTD;
import com.obdelio.xmledit.xsd.validate.Schema;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.DtdInfo;
import com.obdelio.xmleditapp.config.InclusionProcessorInfo;
import com.obdelio.xmleditapp.config.PreserveSpaceInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.RelaxngInfo;
import com.obdelio.xmleditapp.config.SchemaInfo;

import java.net.URL;

public class DocumentTypeDetectorImpl implements DocumentTypeDetector
{
    protected Configuration[] configurations;
    /**
     * True from a reset until the next detectDocumentType call that reaches the end. While it is
     * true, a matching configuration is stored in detectedConfig.
     */
    protected boolean detect;
    protected Configuration detectedConfig;

    public DocumentTypeDetectorImpl()
    {
	this(null);
    }

    public DocumentTypeDetectorImpl(Configuration[] configurations)
    {
	setConfigurations(configurations);
	// Starts with detect true and nothing recorded, so the first detection can record its match.
	resetDetectedConfiguration();
    }

    public void setConfigurations(Configuration[] configurations)
    {
	this.configurations = configurations;
    }

    public Configuration[] getConfigurations()
    {
	return configurations;
    }

    public void resetDetectedConfiguration()
    {
	detect = true;
	detectedConfig = null;
    }

    public Configuration getDetectedConfiguration()
    {
	return detectedConfig;
    }

    public DetectedDocumentType detectDocumentType(Element root, URL location)
    {
	Configuration[] configs = getConfigurations();
	// With no configurations nothing can match, and this early return leaves the detect flag
	// unchanged.
	if (configs == null || configs.length == 0)
	    return null;

	DetectedDocumentType detected = null;
	boolean found = false;

	// Null content is passed, so every detect rule is matched without document text.
	Configuration config = detectConfiguration(root, location, null,
	    configs);

	if (config != null)
	{
	    if (detect)
		detectedConfig = config;

	    detected = new DetectedDocumentType();

	    if (addPreserveSpaceInfo(config, detected))
		found = true;

	    if (addInclusionProcessorInfo(config, detected))
		found = true;

	    // Schema locations take precedence over RELAX NG, and RELAX NG over a DTD. A configuration
	    // holding several of these contributes only the first one found.
	    SchemaInfo wxs = (SchemaInfo)config.get("schema");
	    if (wxs != null)
	    {
		detected.wxsLocations = wxs.getLocations();
		found = true;
	    }
	    else
	    {
		RelaxngInfo rng = (RelaxngInfo)config.get("relaxng");
		if (rng != null)
		{
		    detected.rngLocation = rng.getLocation().getURL();
		    detected.rngName = rng.getName();
		    detected.rngSyntax = rng.getSyntax();
		    detected.rncEncoding = rng.getEncoding();
		    found = true;
		}
		else
		{
		    DtdInfo dtd = (DtdInfo)config.get("dtd");
		    if (dtd != null)
		    {
			detected.dtdSystemId = dtd.getSystemId().getURL();
			detected.dtdPublicId = dtd.getPublicId();
			found = true;
		    }
		}
	    }
	}

	// Cleared even when nothing matched. For example, a reset followed by a failed call and then a
	// successful call leaves detectedConfig null.
	detect = false;
	// A matching configuration that holds none of the five kinds of information yields null rather
	// than an empty result.
	return found ? detected : null;
    }

    public static Configuration detectConfiguration(Element root,
	URL location, String content, Configuration[] configs)
    {
	// Kind of schema: 0 = none, 1 = DTD, 2 = W3C XML Schema, 3 = RELAX NG.
	int documentType = 0;
	String publicId = null;
	String systemId = null;
	String extension = "";

	Document doc = root.getDocument();
	if (doc != null)
	{
	    DocumentType dt = (DocumentType)
		doc.getProperty("DOCUMENT_TYPE");
	    if (dt != null)
	    {
		// A DTD-backed Schema gives kind 1 along with its public and system ids. A
		// DocumentTypeImpl gives kind 3 and leaves both ids null.
		if (dt instanceof Schema)
		{
		    if (dt.isDTD())
		    {
			documentType = 1;
			DTD dtd = (DTD)dt;
			publicId = dtd.getPublicId();
			systemId = dtd.getSystemId();
		    }
		    else
			documentType = 2;
		}
		else if (dt instanceof DocumentTypeImpl)
		    documentType = 3;
	    }
	}

	String rawExtension = URLUtil.getRawExtension(location);
	// Without a raw extension, the empty string is what gets matched.
	if (rawExtension != null)
	    extension = URIComponent.decode(rawExtension);

	// Configurations are tried in array order, and the first one whose detect rule matches is
	// returned.
	for (int i = 0; i < configs.length; ++i)
	{
	    Configuration config = configs[i];

	    DetectInfo detectInfo = (DetectInfo)config.get("detect");
	    if (detectInfo.match(root, documentType, publicId, systemId,
		    extension, content))
		return config;
	}

	return null;
    }

    protected final static boolean addPreserveSpaceInfo(
	Configuration config, DetectedDocumentType detected)
    {
	PreserveSpaceInfo preserveSpace = (PreserveSpaceInfo)
	    config.get("preserveSpace");
	if (preserveSpace != null)
	{
	    detected.preserveSpaceElements =
		preserveSpace.getElementMatcher();
	    return true;
	}

	return false;
    }

    protected final static boolean addInclusionProcessorInfo(
	Configuration config, DetectedDocumentType detected)
    {
	InclusionProcessor[] p =
	    InclusionProcessorInfo.getInclusionProcessors(config);
	// When the processor array is null, nothing is set and the property entry stays in the
	// configuration.
	if (p != null)
	{
	    detected.inclusionProcessors = p;

	    // Remove the <property/> configuration entries and set them as
	    // system properties.

	    PropertyInfo property = (PropertyInfo)config.remove("property");
	    if (property != null)
	    {
		property.setSystemProperties();
	    }

	    return true;
	}

	return false;
    }
}
