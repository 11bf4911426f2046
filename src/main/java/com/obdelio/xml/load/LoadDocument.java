package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AutoDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class provides static methods <tt>load</tt> to load an XML document
 * from a File, a URL or an InputSource.
 * <p>
 * For loading options see {@link LoadOptions LoadOptions}.
 * <p>
 * After parsing, the document type of the loaded Document is detected and
 * stored in its {@link Constants#DOCUMENT_TYPE_PROPERTY document-type}
 * property, XInclusions are processed when needed and ignorable whitespace
 * is stripped unless the options say otherwise.
 *
 * @see Document
 */
public final class LoadDocument implements LoadOptions {
    /**
     * Do not instantiate!
     */
    private LoadDocument() {
	// Do nothing.
    }

    /*-----------------------------------------------------------------------
     * DTDAccelerator
     *-----------------------------------------------------------------------*/

    private static DTDAccelerator dtdAccelerator = null;

    /**
     * Sets a DTDAccelerator used by LoadDocument to speed up the loading of
     * documents conforming to a DTD.
     *
     * @param dtdAccelerator a DTDAccelerator, or null to disable DTD
     *   acceleration
     */
    public static void setDTDAccelerator(DTDAccelerator dtdAccelerator) {
	LoadDocument.dtdAccelerator = dtdAccelerator;
    }

    /**
     * Returns the currently active DTDAccelerator.
     */
    public static DTDAccelerator getDTDAccelerator() {
	return dtdAccelerator;
    }

    /*-----------------------------------------------------------------------
     * SubDocumentTypeCache
     *-----------------------------------------------------------------------*/

    private static SubDocumentTypeCache subDocumentTypeCache = null;

    /**
     * Sets a cache of SubDocumentTypes.
     *
     * @param subDocumentTypeCache a SubDocumentTypeCache, or null for not
     *   using a cache (the default)
     */
    public static void setSubDocumentTypeCache(
	SubDocumentTypeCache subDocumentTypeCache)
    {
	LoadDocument.subDocumentTypeCache = subDocumentTypeCache;
    }

    /**
     * Returns the currently active SubDocumentTypeCache.
     */
    public static SubDocumentTypeCache getSubDocumentTypeCache()
    {
	return subDocumentTypeCache;
    }

    /*-----------------------------------------------------------------------
     * BuiltInSubDocumentTypes
     *-----------------------------------------------------------------------*/

    /**
     * Built-in SubDocumentTypes registered by calls to
     * addBuiltInSubDocumentType(), keyed by target namespace.
     */
    private static IdentityLinearHashtable<Namespace, BuiltInSubDocumentType> builtInSubDocumentTypes =
	new IdentityLinearHashtable<Namespace, BuiltInSubDocumentType>();

    /**
     * Registers a built-in SubDocumentType. Types having no target namespace
     * are ignored.
     *
     * @param type the built-in SubDocumentType
     */
    public static void addBuiltInSubDocumentType(BuiltInSubDocumentType type)
    {
	Namespace targetNamespace = type.getTargetNamespace();
	// Null and Namespace.NONE are never keys. Lookups compare Namespace instances by identity, so
	// registration and lookup must use the same instance.
	if (targetNamespace != null && targetNamespace != Namespace.NONE)
	    builtInSubDocumentTypes.put(targetNamespace, type);
    }

    /**
     * Returns the built-in SubDocumentType registered for the specified
     * namespace by a previous call to addBuiltInSubDocumentType().
     * This method returns null if no such built-in SubDocumentType is found.
     *
     * @param namespace the namespace of the root element of the document
     * @return a SubDocumentType or null
     */
    public static SubDocumentType getBuiltInSubDocumentType(Namespace namespace)
    {
	BuiltInSubDocumentType type = 
	    builtInSubDocumentTypes.get(namespace);
	return type == null ? null : type.getSubDocumentType();
    }

    /*-----------------------------------------------------------------------
     * DocumentTypeDetector
     *-----------------------------------------------------------------------*/

    private static DocumentTypeDetector documentTypeDetector = 
	DocumentTypeDetectorImpl.INSTANCE;

    /**
     * Sets a DocumentTypeDetector used by method load() for detecting the
     * document type associated with the root Element of the loaded document.
     *
     * @param documentTypeDetector a DocumentTypeDetector, or null to revert to
     *   the default DocumentTypeDetector. 
     *
     * @see DocumentTypeDetector DocumentTypeDetector
     */
    public static void setDocumentTypeDetector(
	DocumentTypeDetector documentTypeDetector)
    {
	// Null is accepted here. LoadDocumentStep substitutes the default detector when it finds null.
	LoadDocument.documentTypeDetector = documentTypeDetector;
    }

    /**
     * Returns the currently set DocumentTypeDetector.
     */
    public static DocumentTypeDetector getDocumentTypeDetector()
    {
	return documentTypeDetector;
    }

    /*-----------------------------------------------------------------------
     * LoadDocumentStep
     *-----------------------------------------------------------------------*/

    private static String loadDocumentStepClassName = null;

    /**
     * Specifies the class, extending LoadDocumentStep and having a
     * (boolean, int, Console) constructor, used by method load() to parse
     * documents.
     *
     * @param className fully qualified class name, or null to revert to
     *   LoadDocumentStep itself.
     */
    public static void setLoadDocumentStepClassName(String className)
    {
	loadDocumentStepClassName = className;
    }

    /**
     * Returns the class name specified by setLoadDocumentStepClassName, or
     * null if LoadDocumentStep itself is used.
     */
    public static String getLoadDocumentStepClassName()
    {
	return loadDocumentStepClassName;
    }

    private static LoadDocumentStep createLoadDocumentStep(boolean twoPasses,
							   int loadOptions,
							   Console console)
    {
	String className = loadDocumentStepClassName;
	if (className != null) {
	    try {
		Class<?> cls = Class.forName(className);
		return (LoadDocumentStep) cls.getConstructor(
		    Boolean.TYPE, Integer.TYPE, Console.class).newInstance(
			twoPasses, loadOptions, console);
	    } catch (Exception e) {
		// An unusable class is reported and the plain step is used.
		System.err.println("cannot instantiate '" + className + "': " +
				   ThrowableUtil.reason(e));
	    }
	}
	return new LoadDocumentStep(twoPasses, loadOptions, console);
    }

    /*-----------------------------------------------------------------------
     * default settings for load methods
     *-----------------------------------------------------------------------*/

    private static int defaultOptions = 0;

    /**
     * Registers default options for loading of a document instance.
     *
     * @param options options for load()
     */
    public static void setDefaultOptions(int options)
    {
	defaultOptions = options;
    }

    /**
     * Returns the default options for the loading of a document instance.
     */
    public static int getDefaultOptions()
    {
	return defaultOptions;
    }

    /**
     * Lazily created XInclude scheme used when XInclusion binding is requested.
     */
    private static XInclusionScheme[] xincludeScheme = null;

    /*-----------------------------------------------------------------------
     * High-level load methods
     *-----------------------------------------------------------------------*/

    /**
     * Loads the document instance identified by the specified File, using
     * the default options, and returns the created Document.
     *
     * <p>SAXExceptions are converted into IOExceptions.
     *
     * @param file the File identifying the document to be loaded
     */
    public static Document load(File file)
	throws IOException
    {
	try {
	    // defaultOptions is read at call time, so a later setDefaultOptions() affects subsequent
	    // loads.
	    return load(file, defaultOptions, null, null, null);
	} catch (SAXParseException e) {
	    // SAXParseException must be caught before SAXException, its superclass, to keep the
	    // formatted location.
	    throw new IOException(DocumentLoader.format(e));
	} catch (SAXException e) {
	    throw new IOException(ThrowableUtil.reason(e));
	}
    }

    /**
     * Loads a document instance identified by the specified File and returns
     * the created Document.
     *
     * @param file the File from which the document-to-be-loaded should be
     *   loaded
     * @param loadOptions bitwise-OR of individual options
     * @param console the Console used for displaying messages;
     *   may be null
     * @param loadErrors a list where LoadErrors are added; may be null
     * @param loadWarnings a list where LoadError warnings are added;
     *   may be null
     * @exception SAXException if an error was thrown during the parsing
     */
    public static Document load(File file,
	    int loadOptions, Console console,
	    List<LoadError> loadErrors, List<LoadError> loadWarnings) 
	throws SAXException, IOException
    {
	URL url = FileUtil.fileToURL(file);
	return load(url, loadOptions, console, loadErrors, loadWarnings);
    }

    /**
     * Loads the XML document, specified as an absolute URL, into a newly
     * created Document using the default options.
     *
     * <p>SAXExceptions are converted into IOExceptions.
     *
     * @param url an absolute URL specifying where the XML document should be
     *   loaded from
     */
    public static Document load(URL url) throws IOException
    {
	try {
	    return load(url, defaultOptions, null, null, null);
	} catch (SAXParseException e) {
	    throw new IOException(DocumentLoader.format(e));
	} catch (SAXException e) {
	    throw new IOException(ThrowableUtil.reason(e));
	}
    }

    /**
     * Loads the XML document, specified as an absolute URL, into a newly
     * created Document.
     *
     * @param url an absolute URL specifying where the XML document should be
     *   loaded from
     * @param loadOptions bitwise-OR of individual options
     * @param console the Console used for displaying messages;
     *   may be null
     * @param loadErrors a list where LoadErrors are added; may be null
     * @param loadWarnings a list where LoadError warnings are added;
     *   may be null
     * @exception SAXException if an error was thrown during the parsing
     */
    public static Document load(URL url,
	    int loadOptions, Console console,
	    List<LoadError> loadErrors, List<LoadError> loadWarnings)
	throws SAXException, IOException 
    {
	// The stream is opened bypassing URL caches and buffered with 65535 bytes.
	BufferedInputStream stream = new BufferedInputStream(
	    URLUtil.openStreamNoCache(url),
	    65535);

	InputSource inputSource = new InputSource(stream);
	inputSource.setSystemId(url.toExternalForm());

	// The finally block closes whatever byte stream the source holds at that point. If a second
	// pass ran, that is the reopened stream; the first one was already closed before reopening.
	try {
	    return load(inputSource, url, loadOptions, console,
			loadErrors, loadWarnings);
	} finally {
	    // Close the stream even if load() throws an exception.
	    inputSource.getByteStream().close();
	}
    }

    /**
     * Loads the XML document, as specified by the <tt>source</tt> InputSource,
     * into a newly created Document.
     *
     * @param source the InputSource from which the XML document should be
     *   loaded
     * @param loadOptions bitwise-OR of individual options
     * @param console the Console used for displaying messages;
     *   may be null
     * @param loadErrors a list where LoadErrors are added; may be null
     * @param loadWarnings a list where LoadError warnings are added;
     *   may be null
     * @exception SAXException if an error was thrown during the parsing
     */
    public static Document load(InputSource source,
				int loadOptions, Console console,
				List<LoadError> loadErrors, List<LoadError> loadWarnings)
	throws SAXException, IOException 
    {
	return load(source, null, loadOptions, console,
		    loadErrors, loadWarnings);
    }

    /**
     * Loads the XML document, as specified by the <tt>source</tt> InputSource,
     * into a newly created Document.
     *
     * @param source the InputSource from which the XML document should be
     *   loaded
     * @param documentURL the absolute URL of the XML document, or null. If not
     *   null and the source has a byte stream, the document may be reopened
     *   from this URL and parsed a second time, with its DTD.
     * @param loadOptions bitwise-OR of individual options
     * @param console the Console used for displaying messages;
     *   may be null
     * @param loadErrors a list where LoadErrors are added; may be null
     * @param loadWarnings a list where LoadError warnings are added;
     *   may be null
     * @exception SAXException if an error was thrown during the parsing
     */
    public static Document load(InputSource source, URL documentURL,
				int loadOptions, Console console,
				List<LoadError> loadErrors, List<LoadError> loadWarnings)
	throws SAXException, IOException 
    {
	Document document;
	InputStream stream = null;
	// Two passes are possible only when a URL is given and the source carries a byte stream,
	// because the second pass reopens the document from that URL. Because of short-circuit
	// evaluation, stream stays null whenever documentURL is null.
	boolean twoPasses = (documentURL != null) && 
	    (stream = source.getByteStream()) != null;

	// A single LoadDocumentStep serves both passes. Its firstPass flag and detectedDocTypeSpec carry over
	// from the first parse into the second, so do not create a new one for the retry.
	LoadDocumentStep step =
	    createLoadDocumentStep(twoPasses, loadOptions, console);

	if (twoPasses) {
	    long t0 = System.currentTimeMillis();

	    try {
		// Parse the document instance and detect its document type...
		document = step.load(source);
	    } catch (LoadDocumentStep.StopLoadingException e) {
		try {
		    stream.close(); 
		} catch (IOException e1) {}

		source.setByteStream(
		    new BufferedInputStream(
			URLUtil.openStreamNoCache(documentURL),
			65535));

		// The elapsed time includes the aborted first pass.
		reportVerbose(console, 
		    Msg.msg("reloadingDocumentWithDTD",
			documentURL, 
			Long.valueOf(System.currentTimeMillis() - t0)));

		// ...and, if a DTD is needed, parse it again.
		document = step.load(source);
	    }

	    reportVerbose(console, 
		Msg.msg("loadedDocument",
		    documentURL, 
		    Long.valueOf(System.currentTimeMillis() - t0)));
	} else {
	    document = step.load(source);
	}

	process(document, step.detectedDocTypeSpec, 
	    loadOptions, console, loadErrors, loadWarnings);
	step.documentLoaded(document);

	return document;
    }

    /*-----------------------------------------------------------------------
     * Process the just loaded document
     *-----------------------------------------------------------------------*/

    public static void process(Document document, DocumentTypeSpec docTypeSpec, 
	    int loadOptions,
	    Console console, List<LoadError> loadErrors, List<LoadError> loadWarnings)
	throws IOException
    {
	// Add the detected document type and related properties...
	DocumentType documentType =
	    addDocumentType(document, docTypeSpec,
		loadOptions, console, loadErrors, loadWarnings);

	// Schemes may already have been set by addDocumentType() from the detected spec. Option 0x2000
	// only binds the default scheme when none are set.
	XInclusionScheme[] xincludeSchemes = (XInclusionScheme[])
	    document.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

	// ...and bind XInclusionSchemes if requested.
	if ((loadOptions & 0x2000) != 0 && xincludeSchemes == null) {
	    // The scheme class is loaded by reflection once, and the instance array is shared by all
	    // later documents. If loading fails, the stack trace is printed and the field stays null,
	    // so the attempt is repeated on each later load.
	    if (xincludeScheme == null) {
		try {
		    Class<?> xincludeSchemeClass =
			Class.forName("com.obdelio.xml.xinclude.XIncludeScheme");

		    XInclusionScheme scheme =
			(XInclusionScheme) xincludeSchemeClass.newInstance();
		    xincludeScheme = new XInclusionScheme[] { scheme };
		} catch (Throwable e) {
		    e.printStackTrace();
		}
	    }

	    xincludeSchemes = xincludeScheme;

	    if (xincludeSchemes != null) {
		document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY, xincludeSchemes);
	    }
	}

	// Process XInclusions if possible/necessary.
	if ((loadOptions & 0x1000) == 0 && xincludeSchemes != null) {
	    reportInfo(console, 
		Msg.msg("processingXInclusions", document.getSourceURL()));

	    XIncluder xincluder = new XIncluder(xincludeSchemes);
	    xincluder.process(document, null, console, loadErrors, loadWarnings);
	}

	// Strip out ignorable whitespace if necessary.
	if ((loadOptions & 0x400) == 0) {
	    SpaceProcessor spaceProcessor = null;

	    // An automatic document type is no grammar: its whitespace is guessed like a document having none.
	    if (DocumentTypeUtil.isActualDocumentType(documentType)) {
		spaceProcessor = new SpaceNormalizer(documentType);
	    } else {
		if ((loadOptions & 0x800) != 0) {
		    spaceProcessor = new SpaceTrimmer();
		}
	    }

	    if (spaceProcessor != null) {
		reportInfo(console, 
		    Msg.msg("strippingWhitespace", document.getSourceURL()));
		
		spaceProcessor.processSpace(document);
	    }
	}
    }

    /**
     * Returns the DocumentType which applies to the specified Document, or
     * null if none applies, after storing it in the document-type property
     * of the Document.
     *
     * <p>If a document type was detected, it is loaded and its errors and
     * warnings are added to the specified lists. Otherwise a built-in
     * document type matching the namespace of the root element is used,
     * or, depending on the options, an automatic or an "any" document type.
     */
    private static DocumentType addDocumentType(Document document, 
	    DocumentTypeSpec docTypeSpec,
	    int loadOptions,
	    Console console, List<LoadError> loadErrors, List<LoadError> loadWarnings)
	throws IOException
    {
	DocumentType dc = null;

	DocumentTypeLoader loader;
	LoadError[] errorsAndWarnings;

	// Errors and warnings are copied only into lists that are non-null. Prefixes are added only
	// when a DocumentType was actually loaded.
	if (docTypeSpec != null) {
	    // 1. A document type has been detected.
	    ElementMatcher preserveSpaceElements = 
		docTypeSpec.getPreserveSpaceElements();
	    if (preserveSpaceElements != null) {
		document.putProperty(
		    Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY,
		    preserveSpaceElements);
	    }

	    XInclusionScheme[] xincludeSchemes =
		docTypeSpec.getXInclusionSchemes();
	    if (xincludeSchemes != null) {
		document.putProperty(Constants.XINCLUSION_SCHEMES_PROPERTY, 
		    xincludeSchemes);
	    }

	    loader = new DocumentTypeLoader();

	    dc = loader.loadDocumentType(docTypeSpec, console);

	    if (loadErrors != null) {
		errorsAndWarnings = loader.getLoadErrors();
		if (errorsAndWarnings.length > 0) {
		    loadErrors.addAll(Arrays.asList(errorsAndWarnings));
		}
	    }

	    if (loadWarnings != null) {
		errorsAndWarnings = loader.getLoadWarnings();
		if (errorsAndWarnings.length > 0) {
		    loadWarnings.addAll(Arrays.asList(errorsAndWarnings));
		}
	    }

	    if (dc != null) {
		addPrefixes(dc, document);
	    }
	} else {
	    // 2.1. Is the namespace of the root element the one of a built-in
	    // SubDocumentType?
	    dc = getBuiltInDocumentType(document, console);

	    // Branch order matters: a built-in type wins over option 0x200, and 0x200 wins over 0x100.
	    // With none of these, no document-type property is set and null is returned.
	    if (dc != null) {
		addPrefixes(dc, document);
	    } else if ((loadOptions & 0x200) != 0) {
		// 2.2. No document type is available: use an automatic one.
		dc = new AutoDocumentType(document);
	    } else if ((loadOptions & 0x100) != 0) {
		// 3. No document type is available: accept anything.
		dc = AnyDocumentType.INSTANCE;
	    }
	}

	if (dc != null) {
	    document.putProperty(
		Constants.DOCUMENT_TYPE_PROPERTY, dc);
	}

	return dc;
    }

    /**
     * Adds the prefixes declared by the schema of the specified DocumentType
     * to the namespace prefix map of the specified Document, and the xsi
     * prefix if the schema is a W3C XML Schema.
     *
     * <p>If this DocumentType is a DTD, the DTD-declared prefixes are added
     * first, then the previously defined prefixes.
     */
    private static void addPrefixes(DocumentType dc, Document document)
    {
	Object obj = document.getProperty(
	    Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

	// Without a prefix map there is nothing to extend. A map of any other class is also left
	// untouched.
	if (obj == null) {
	    return;
	} else if (obj instanceof PrefixPreferences) {
	    PrefixPreferences map = (PrefixPreferences) obj;

	    SchemaKind schemaKind = dc.getSchemaKind();
	    PrefixEntry[] declaredPrefixes =
		dc.getSchemaDeclaredPrefixes();

	    if (declaredPrefixes != null && declaredPrefixes.length > 0) {
		// For a DTD, the map is rebuilt so that the DTD-declared prefixes are added first.
		// Existing prefixes, including the default namespace, are then added back after them.
		if (schemaKind == SchemaKind.DTD) {
		    PrefixEntry[] prevPrefixes = getAll(map);

		    // Erase all currently defined prefixes.
		    map.clear();

		    // Add the DTD-declared prefixes.
		    map.add(declaredPrefixes, true);

		    // Add back the previously defined prefixes.
		    if (prevPrefixes != null && prevPrefixes.length > 0) {
			map.add(prevPrefixes, true);
		    }
		} else {
		    map.add(declaredPrefixes, true);
		}
	    }

	    // The xsi prefix is added for every W3C XML Schema, even when the schema declares no
	    // prefixes.
	    if (schemaKind == SchemaKind.WXS) {
		map.add(Namespace.XSI, "xsi");
	    }
	}
    }

    private static PrefixEntry[] getAll(PrefixPreferences map)
    {
	// The default namespace is appended as an entry with an empty prefix so that map.clear() does
	// not lose it. For example, 3 prefix entries plus a default namespace give a 4-element array
	// with the default entry last.
	PrefixEntry[] all = map.getAll();

	Namespace defaultNamespace = map.getDefaultNamespace();
	if (defaultNamespace != null) {
	    PrefixEntry[] tmp = new PrefixEntry[all.length + 1];
	    System.arraycopy(all, 0, tmp, 0, all.length);
	    tmp[all.length] =
		new PrefixEntry("", defaultNamespace);

	    all = tmp;
	}

	return all;
    }

    /**
     * @see #getBuiltInSubDocumentType
     */
    private static DocumentType getBuiltInDocumentType(Document document, Console console)
    {
	// Assumes the Document has a root element. The namespace is looked up by identity in
	// builtInSubDocumentTypes.
	Namespace namespace = document.getRootElement().getNamespace();

	SubDocumentType type = getBuiltInSubDocumentType(namespace);
	if (type == null) {
	    return null;
	}

	reportInfo(console, Msg.msg("usingBuiltInSchema",
		namespace.uri));
	return new SingleDocumentType(type);
    }

    /*-----------------------------------------------------------------------
     * Failsafe reporting
     *-----------------------------------------------------------------------*/

    private static void reportInfo(Console console, String msg)
    {
	// A null console silently drops messages, so reporting never fails.
	if (console != null) console.showMessage(msg, Console.MessageType.INFO);
    }

    private static void reportVerbose(Console console, String msg)
    {
	if (console != null) console.showMessage(msg, Console.MessageType.VERBOSE);
    }
}
