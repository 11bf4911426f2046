/*
 * Extends the base detector. After the base result, it picks the first configuration whose detect
 * rule matches the root, the DOCTYPE ids and the file extension, and realizes it if it is lazy.
 * When the base found no grammar, it builds one from the configuration's dtd, relaxng or schema
 * entry. Preserve-space, inclusion and validate settings then go onto that grammar spec or,
 * without one, onto the document. resetDetectedConfiguration arms a one-shot record of the match,
 * and listeners are told about every result.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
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

/**
   Detects the configuration matching the document being loaded and
   derives the document type of this document from this configuration.
*/
public class AppDocumentTypeDetector
    extends DocumentTypeDetectorImpl
{
    public final ConfigurationSet configurationSet;    
    /**
     * Replaced by a new array on each add or remove, never changed in place, so the loop over it
     * in detectDocumentType runs over a fixed array.
     */
    protected Listener[] listeners;

    /**
     * True only from resetDetectedConfiguration until the next detectDocumentType call, so only
     * that call records its match.
     */
    protected boolean detect;
    protected Configuration detectedConfig;
    protected App app;

    public interface Listener
    {
	public void detectedDocumentType(Element root,
					 DTDSpec dtdFromDoctype,
					 Configuration detectedConfig,
					 DocumentTypeSpec docType);
    }

    public AppDocumentTypeDetector(ConfigurationSet configurationSet)
    {
	this.configurationSet = configurationSet;
	listeners = new Listener[0];
    }

    public void addListener(Listener listener)
    {
	// Duplicates are ignored; identity is the test, as in indexOfListener.
	if (indexOfListener(listener) >= 0)
	{
	    return;
	}

	int count = listeners.length;	
	// For example, with 2 listeners the new array has length 3 and the new listener goes at index
	// 2.
	Listener[] newListeners = new Listener[count+1];
	
	if (count > 0)
	{
	    System.arraycopy(listeners, 0, newListeners, 0, count);
	}

	newListeners[count] = listener;
	listeners = newListeners;
    }

    public void removeListener(Listener listener)
    {
	int index = indexOfListener(listener);
	if (index < 0)
	{
	    return;
	}

	int count = listeners.length;	
	Listener[] newListeners = new Listener[count-1];
	
	if (index > 0)
	{
	    System.arraycopy(listeners, 0, newListeners, 0, index);
	}

	int tail = index+1;	
	// For example, removing index 1 of 4 copies element 0, then elements 2 and 3 into slots 1 and
	// 2.
	int tailElem = count-tail;	
	if (tailElem > 0)
	{
	    System.arraycopy(listeners, tail, newListeners, index, tailElem);
	}
	
	listeners = newListeners;
    }


    protected int indexOfListener(Listener listener)
    {
	int count = listeners.length;	
	
	for (int i = 0; i < count; ++i)
	{
	    if (listeners[i] == listener)
	    {
		return i;
	    }
	}

	return -1;
    }    
    
    public void resetDetectedConfiguration(App app)
    {
	detect = true;
	detectedConfig = null;
	// The app is kept so that a lazy configuration can be realized during detection.
	this.app = app;
    }
    
    public Configuration getDetectedConfiguration()
    {
	return detectedConfig;
    }

    public DocumentTypeSpec detectDocumentType(Element root,
					       DTDSpec dtdFromDoctype)
    {
	SubDocumentTypeSpec subSpec = null;
	DocumentTypeSpec docType = super.detectDocumentType(root, dtdFromDoctype);
	if (docType != null)
	{
	    // A grammar found by the base detector takes precedence; configuration grammars are used
	    // only when it found none.
	    subSpec = docType.mainDocumentTypeSpec;
	}

	SchemaKind schemaKind = SchemaKind.NONE;
	if (subSpec != null)
	{
	    schemaKind = subSpec.schemaKind;
	}

	String publicId = null;
	String systemId = null;
	if (dtdFromDoctype != null)
	{
	    publicId = dtdFromDoctype.publicId;
	    systemId = dtdFromDoctype.systemId;
	}
	
	String fileExtension = null;
	Document doc = root.getDocument();
	if (doc != null)
	{
	    URL url = doc.getSourceURL();
	    if (url != null)
	    {
		// The extension stays null when the root has no document or the document has no source
		// URL.
		fileExtension = URLUtil.getExtension(url);
	    }
	}

	// Passed as the mime type argument, which is null here; validateSpecs and namespaces are set
	// only from a validate entry.
	String msgFromXSLT = null;
	SubDocumentTypeSpec[] validateSpecs = null;
	Namespace[] namespaces = null;

	Configuration detectedConfig = detectConfiguration(
				root,
				schemaKind, publicId, systemId,
				fileExtension, msgFromXSLT,
				configurationSet.getConfigurations());
	if (detectedConfig != null)
	{	    
	    if (detectedConfig instanceof LazyConfig)
	    {
		// Fully load the configuration before using it.
		((LazyConfig) detectedConfig).realize(app);
	    }
	    
	    if (subSpec == null)
	    {
		// Precedence is dtd, then relaxng, then schema; only the first entry present is used.
		DtdInfo dtd = (DtdInfo) detectedConfig.get("dtd");
		if (dtd != null)
		{
		    subSpec = new SubDocumentTypeSpec(dtd.getPublicId(),
						      dtd.getSystemId().url);
		}
		else
		{
		    RelaxngInfo schema = (RelaxngInfo) detectedConfig.get(
							"relaxng");
		    if (schema != null)
		    {
			Location location = schema.getLocation();
			URL url = location.url;

			if (url != null)
			{
			    subSpec = new SubDocumentTypeSpec(url,
							   schema.isCompactSyntax(),
							   schema.getEncoding());
			}
			else if ("xxe-schema-for-relaxng".equals(
					location.systemId))
			{
			    subSpec = new SubDocumentTypeSpec(
						RNGSchemaForRNGSchema.getInstance());
			}			
			else if ("xxe-schema-for-schematron".equals(
					location.systemId))
			{
			    subSpec = new SubDocumentTypeSpec(
						SchematronForSchematron.getGrammar());
			}
		    }
		    else
		    {
			SchemaInfo xsdSchema = (SchemaInfo) detectedConfig.get(
							     "schema");
			if (xsdSchema != null)
			{			    
			    NamespaceURLPair[] rules = xsdSchema.getLocations();

			    // Exactly one rule with no URL in the XSD namespace selects the built-in schema
			    // for schemas; any other rule set is used as given.
			    if (rules.length == 1 && rules[0].url == null &&
				rules[0].namespace == Namespace.XSD)
			    {
				subSpec = new SubDocumentTypeSpec(
						    WXSchemaForWXSchema.getInstance());
			    }
			    else
			    {
				subSpec = new SubDocumentTypeSpec(rules);
			    }
			}
		    }
		}
	    }

	    if (subSpec != null)
	    {
		// The preserveSpace info is attached to the SubDocumentTypeSpec.
		
		PreserveSpaceInfo preserveSpace = (PreserveSpaceInfo) 
		    detectedConfig.get("preserveSpace");
		
		if (preserveSpace != null)
		{
		    subSpec.preserveSpaceElements = preserveSpace.getElementMatcher();
		}

		InclusionSchemeInfo inclScheme = (InclusionSchemeInfo)
		    detectedConfig.get("inclusionScheme");
		
		if (inclScheme != null)
		{
		    XInclusionScheme[] scheme = inclScheme.getXInclusionSchemes();
		    // A null or empty scheme array leaves the spec's inclusion schemes as they were.
		    if (scheme != null && scheme.length > 0)
		    {
			subSpec.xInclusionSchemes = scheme;
		    }
		}

		ValidateInfo validate = (ValidateInfo) 
		    detectedConfig.get("validate");
		
		if (validate != null)
		{
		    validateSpecs = validate.getSubDocumentTypeSpecs();
		    namespaces = validate.getNamespaces();
		}
	    }
	    else if (doc != null)
	    {
		// No grammar, hence no SubDocumentTypeSpec: the document itself carries the elements
		// whose space is preserved (see SpaceTrimmer) and the inclusion schemes.
		PreserveSpaceInfo preserveSpace = (PreserveSpaceInfo)
		    detectedConfig.get("preserveSpace");
		if (preserveSpace != null)
		{
		    doc.putProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
				    preserveSpace.getElementMatcher());
		}

		InclusionSchemeInfo inclScheme = (InclusionSchemeInfo)
		    detectedConfig.get("inclusionScheme");
		// Without a grammar these settings are stored as document properties instead.
		if (inclScheme != null && inclScheme.getXInclusionSchemes().length > 0)
		{
		    doc.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY,
				    inclScheme.getXInclusionSchemes());
		}
	    }

	    // Recorded only while armed; the field keeps the first match after a reset.
	    if (detect)
	    {
		this.detectedConfig = detectedConfig;
	    }
	}

	// Disarmed after every call, even when no configuration matched.
	detect = false;

	// Without a grammar the result is null even when a configuration matched.
	if (subSpec == null)
	{
	    docType = null;
	}
	else if (validateSpecs == null)
	{
	    docType = new DocumentTypeSpec(subSpec);
	}
	else
	{
	    docType = new DocumentTypeSpec(subSpec, validateSpecs, namespaces);
	}

	// Listeners receive this call's match, which may be null, not the recorded field, and they are
	// notified even when docType is null.
	for (Listener listener : listeners)
	{
	    listener.detectedDocumentType(root, dtdFromDoctype,
					  detectedConfig, docType);
	}
	
	return docType;
    }    

    protected static final Configuration detectConfiguration(
					Element root,
					SchemaKind schemaKind,
					String publicId,
					String systemId,
					String fileExtension,
					String mimeType,
					Configuration[] configs)
    {
	// First match in array order wins; configurations without a detect entry are skipped, and a
	// null array yields null.
	if (configs != null)
	{
	    for (Configuration config : configs)
	    {
		DetectInfo info = (DetectInfo) config.get("detect");
		if (info != null)
		{
		    if (info.match(root, schemaKind,
				   publicId, systemId,
				   fileExtension, mimeType))
		    {
			return config;
		    }
		}
	    }
	}

	return null;
    }
}
