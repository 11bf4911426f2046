/*
 * Turns a DTD into a validation grammar. It feeds the DOCTYPE to the XML parser inside a small
 * in-memory document, takes the parsed declarations at the end of the prolog, and converts
 * notations, content models and attribute lists into a DTD of element declarations, complex types
 * and typed attribute declarations. The default values of xmlns and xmlns:p attributes put element
 * and attribute names in namespaces, and external entities are looked up in the XML catalogs
 * before being opened. Each load keeps its working state in instance fields that are set at the
 * start and cleared at the end. Any error makes the load return null, while warnings do not.
 */
package com.obdelio.xml.dtd;

import com.jclark.xml.parse.AttributeDefinition;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.EntityManagerImpl;
import com.jclark.xml.parse.NotWellFormedException;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.load.DTDLoader;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.NMTOKENSType;
import com.obdelio.xml.wxs.datatype.NMTOKENType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AllParticle;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.AttributeUse;
import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.ParticleParser;
import com.obdelio.xml.wxs.validate.SequenceParticle;
import com.obdelio.xml.wxs.validate.Wildcard;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Builds a {@link DTD} object given a DTD: the implementation of
 * {@link DTDLoader}, created by name by the DocumentTypeLoader.
 */
public final class DTDLoaderImpl implements DTDLoader {
    public DTDLoaderImpl() {
	// One ParticleParser per loader, reused by every load for all content specs of all element
	// types.
	particleParser = new ParticleParser(true);
    }

    public DTD load(File file) throws IOException {
	return load(FileUtil.fileToURL(file));
    }

    public DTD load(URL grammarURL) throws IOException {
	// With a null console no loading message is shown. A not-well-formed DTD or an unreadable file
	// surfaces here as an exception instead of as load errors.
	com.jclark.xml.parse.DTD dtd = parse(
	    new DTDSpec("dummy", null, grammarURL.toExternalForm(), null), null);

	// A file holding only entity or notation declarations gives null, with no message recorded
	// anywhere.
	if (! isGrammar(dtd)) {
	    return null;
	}

	// Messages from this conversion are read afterwards through getErrors and getWarnings, not
	// through getLoadErrors.
	return load(dtd);
    }

    // DTDLoader ------------------------------------------------------

    /**
     * Parses the DOCTYPE described by <code>dtdSpec</code> (external subset
     * inlined when its declarations are known, otherwise read from its
     * system ID, resolved using the XML catalogs) and builds a {@link DTD}
     * from its declarations. A DTD declaring no element is no grammar: it
     * gives null and a warning.
     */
    public SubDocumentType loadSubDocumentType(DTDSpec dtdSpec,
					       Console console) {
	// Reset first so that an early return below never leaves the errors or warnings of a previous
	// load visible through the getters.
	loadErrors = NO_LOAD_ERRORS;
	loadWarnings = NO_LOAD_ERRORS;

	DTDSpec spec = dtdSpec;
	if (spec.name == null) {
	    // A DTD specified by its URL alone: any document type name does.
	    spec = new DTDSpec("dummy", dtdSpec.publicId, dtdSpec.systemId,
			       dtdSpec.baseURL);
	}

	// Used only as the location attached to load errors; it stays null when there is no system ID
	// or the URL is malformed.
	URL dtdURL = null;
	if (spec.systemId != null) {
	    try {
		dtdURL = new URL(spec.baseURL, spec.systemId);
	    } catch (MalformedURLException ignored) {}
	}

	com.jclark.xml.parse.DTD dtd;
	try {
	    dtd = parse(spec, console);
	} catch (NotWellFormedException e) {
	    // A well-formedness error carries its own entity location, line and column, so it is
	    // reported where it occurs rather than at dtdURL; the column given to LoadErrorImpl is one
	    // more than the parser's.
	    loadErrors = new LoadError[] {
		new LoadErrorImpl(toURL(e.getEntityLocation()),
				  e.getLineNumber(), e.getColumnNumber() + 1,
				  e.getMessageWithoutLocation())
	    };
	    return null;
	} catch (IOException e) {
	    loadErrors = new LoadError[] {
		new LoadErrorImpl(dtdURL, -1, -1,
				  Msg.msg("cannotParseDTD", spec.systemId,
					  ThrowableUtil.reason(e)))
	    };
	    return null;
	}

	if (! isGrammar(dtd)) {
	    loadWarnings = new LoadError[] {
		new LoadErrorImpl(dtdURL, -1, -1, Msg.msg("noElementTypes"))
	    };
	    return null;
	}

	// The public and system IDs come from the spec here, not from the parsed "#DOCTYPE" entity as
	// in the public load(com.jclark.xml.parse.DTD).
	DTD result = load(dtd, spec.publicId, spec.systemId, spec.baseURL);
	// Both lists were just set by load, even when it returned null. Each message becomes a
	// LoadError located at the DTD URL with line and column -1.
	loadErrors = toLoadErrors(errorList, dtdURL);
	loadWarnings = toLoadErrors(warningList, dtdURL);
	return result;
    }

    public LoadError[] getLoadErrors() {
	return loadErrors;
    }

    public LoadError[] getLoadWarnings() {
	return loadWarnings;
    }

    /**
     * Shared empty array returned whenever a load found nothing, so callers never receive null
     * from getLoadErrors or getLoadWarnings.
     */
    private static final LoadError[] NO_LOAD_ERRORS = new LoadError[0];

    private LoadError[] loadErrors = NO_LOAD_ERRORS;
    private LoadError[] loadWarnings = NO_LOAD_ERRORS;

    private static LoadError[] toLoadErrors(String[] messages, URL url) {
	// An empty message list gives an empty array.
	LoadError[] errors = new LoadError[messages.length];
	for (int i = 0; i < messages.length; ++i) {
	    errors[i] = new LoadErrorImpl(url, -1, -1, messages[i]);
	}
	return errors;
    }

    /**
     * Gives null for a null or malformed location, which LoadErrorImpl then receives as an unknown
     * location.
     */
    private static URL toURL(String location) {
	if (location != null) {
	    try {
		return new URL(location);
	    } catch (MalformedURLException ignored) {}
	}
	return null;
    }

    /**
     * True if <code>dtd</code> declares at least one element type, that
     * is, is a grammar and not only entity and notation declarations.
     */
    private static boolean isGrammar(com.jclark.xml.parse.DTD dtd) {
	return dtd.elementTypeNames().hasMoreElements();
    }

    /**
     * Parses the DOCTYPE of <code>spec</code> followed by an empty root
     * element and returns the DTD reported at the end of the prolog.
     */
    private static com.jclark.xml.parse.DTD parse(DTDSpec spec,
						  final Console console)
	throws IOException {
	// A one-element array lets the anonymous application below hand the DTD back, since a local
	// variable cannot be assigned from inside it.
	final com.jclark.xml.parse.DTD[] dtdHolder =
	    new com.jclark.xml.parse.DTD[1];

	com.jclark.xml.parse.io.ParserImpl parser =
	    new com.jclark.xml.parse.io.ParserImpl();
	// Only endProlog is overridden: the DTD is complete once the prolog ends, and the empty root
	// element that follows carries nothing to record.
	parser.setApplication(new com.jclark.xml.parse.io.ApplicationImpl() {
		public void endProlog(EndPrologEvent event) throws IOException {
		    dtdHolder[0] = event.getDTD();
		}
	    });
	parser.setEntityManager(new EntityManagerImpl() {
		public OpenEntity open(String systemId, URL base,
				       String publicId) throws IOException {
		    // A catalog hit is opened directly from the resolved URL; otherwise the default entity
		    // manager opens the system ID against its base.
		    URL url = resolveEntity(publicId, systemId, base);
		    if (url == null) {
			return super.open(systemId, base, publicId);
		    }
		    // The console is optional; with null no progress message is shown.
		    if (console != null) {
			console.showMessage(Msg.msg("loadingEntity", url),
					    Console.MessageType.VERBOSE);
		    }
		    return new OpenEntity(url.openStream(), url.toExternalForm(),
					  url);
		}
	    });

	// The DTD is not parsed on its own. It is pulled in through a tiny document made of the
	// DOCTYPE (external subset inlined when known) and an empty root element, so that the
	// synthetic document is well formed.
	StringBuilder buffer = new StringBuilder();
	// The declared encoding matches the UTF-8 bytes produced below, so the parser decodes the
	// buffer correctly.
	buffer.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
	buffer.append(spec.getDocumentTypeDeclaration(true));
	buffer.append('<');
	// The root element must carry the DOCTYPE name for the document to be consistent, which is why
	// specs without a name receive one before this call.
	buffer.append(spec.name);
	buffer.append("/>\n");

	ByteArrayInputStream in = new ByteArrayInputStream(
	    buffer.toString().getBytes(StandardCharsets.UTF_8));

	// Base URL of the in-memory document: that of the document containing the DOCTYPE, against
	// which the relative system IDs of the internal subset are resolved.
	URL baseURL = spec.baseURL;
	if (baseURL == null) {
	    // With no base URL, the URL of a file named bytes is used, so relative system IDs resolve
	    // against that file's location.
	    baseURL = FileUtil.fileToURL(new File("bytes"));
	}

	parser.parseDocument(
	    new OpenEntity(in, baseURL.toExternalForm(), baseURL));

	// Null if the parser never reached the end of the prolog.
	return dtdHolder[0];
    }

    /**
     * Resolves an external entity using the XML catalogs: its system ID as
     * written, then made absolute. Returns null if the catalogs do not
     * resolve it.
     */
    private static URL resolveEntity(String publicId, String systemId,
				     URL base) {
	// First lookup with the system ID exactly as written in the DTD.
	String resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(
	    publicId, systemId);

	if (resolved == null && systemId != null && base != null) {
	    try {
		// Example: system ID x.dtd with a base whose directory is d becomes d/x.dtd and is looked
		// up again. An already absolute system ID gives the same string, so the second lookup is
		// skipped.
		String absolute = new URL(base, systemId).toExternalForm();
		if (!absolute.equals(systemId)) {
		    resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(
			publicId, absolute);
		}
	    } catch (MalformedURLException ignored) {}
	}

	// A resolved string that is not a valid URL also gives null, sending the caller to the default
	// opening.
	return (resolved == null) ? null : toURL(resolved);
    }

    public DTD load(com.jclark.xml.parse.DTD dtd) {
	// The external subset is the parameter entity "#DOCTYPE".
	Entity doctype = dtd.getEntity(com.jclark.xml.parse.DTD.PARAMETER_ENTITY,
				       "#DOCTYPE");
	if (doctype == null) {
	    return load(dtd, null, null, null);
	}
	return load(dtd, doctype.getPublicId(), doctype.getSystemId(),
		    doctype.getBase());
    }

    private DTD load(com.jclark.xml.parse.DTD dtd, String publicId,
		     String systemId, URL baseURL) {
	// Every working field below is created here and cleared before returning, so an instance runs
	// one load at a time and keeps nothing between loads except errorList and warningList.
	schema = new DTD(publicId, systemId, baseURL);
	schema.setURLs(getSourceURLs(dtd, publicId, systemId, baseURL));
	// Built before any name is converted, because element and attribute names are mapped through
	// it in addElementTypes and getAttributeEntry.
	prefixMap = new PrefixMap(dtd);
	if (!prefixMap.prefixes.isEmpty()) {
	    // Only a DTD binding at least one prefix, the empty default prefix included, records its
	    // bindings on the schema.
	    schema.setDeclaredPrefixes(prefixMap.getPrefixEntries());
	}

	attributeEntries = new Hashtable();
	attributeProbe = new AttributeEntry();
	undeclaredElementNames = new Hashtable();

	errors = new Vector();
	errorList = null;
	warnings = new Vector();
	warningList = null;

	// Notations must be added first: NOTATION attribute values are checked against the notations
	// already in the schema.
	addNotations(dtd);
	addElementTypes(dtd);

	// Runs after every element type has been added, so only names referenced in a content model
	// and never declared are reported.
	checkUndeclaredElements();

	int n = errors.size();
	DTD result;

	// Any error discards the schema; warnings alone still give a result.
	if (n == 0) {
	    result = schema;
	    errorList = NO_MESSAGES;
	} else {
	    result = null;

	    errorList = new String[n];
	    errors.copyInto(errorList);
	}

	n = warnings.size();

	if (n == 0) {
	    warningList = NO_MESSAGES;
	} else {
	    warningList = new String[n];
	    warnings.copyInto(warningList);
	}

	// Releases the per-load state; errorList and warningList stay readable after return.
	schema = null;
	prefixMap = null;
	attributeEntries = null;
	attributeProbe = null;
	undeclaredElementNames = null;
	errors = null;
	warnings = null;

	return result;
    }

    public String[] getErrors() {
	// Null until the first load has run; afterwards never null.
	return errorList;
    }

    public String[] getWarnings() {
	return warningList;
    }

    //-----------------------------------------------------------------

    private static final class AttributeEntry {
	/**
	 * name through required form the lookup key compared by equals; declaration and use are the
	 * cached results built for that key and take no part in equality.
	 */
	public String name;
	public int type;
	public String enumValues[];
	public String defaultValue;
	public boolean isFixedValue;
	public boolean required;

	public AttributeDeclaration declaration;
	public AttributeUse use;

	/**
	 * Used only for the reusable probe, whose fields are set by init before each lookup.
	 */
	public AttributeEntry() {
	}

	public AttributeEntry(String name, int type,
	    String[] enumValues, String defaultValue,
	    boolean isFixedValue, boolean required) {
	    init(name, type, enumValues, defaultValue, isFixedValue, required);
	}

	public void init(String name, int type,
	    String[] enumValues, String defaultValue,
	    boolean isFixedValue, boolean required) {
	    this.name = name;
	    this.type = type;
	    this.enumValues = enumValues;
	    this.defaultValue = defaultValue;
	    this.isFixedValue = isFixedValue;
	    this.required = required;
	}

	public int hashCode() {
	    // Hashes on the name alone, so entries with the same name and different definitions share
	    // a bucket and are told apart by equals.
	    return name.hashCode();
	}

	public boolean equals(Object object) {
	    if (object == null || !(object instanceof AttributeEntry)) {
		return false;
	    }

	    AttributeEntry other = (AttributeEntry) object;
	    if (this.type != other.type) {
		return false;
	    }
	    if (this.isFixedValue != other.isFixedValue) {
		return false;
	    }
	    if (this.required != other.required) {
		return false;
	    }
	    if (!this.name.equals(other.name)) {
		return false;
	    }

	    if ((this.defaultValue == null && other.defaultValue != null) ||
		(this.defaultValue != null &&
		 ! this.defaultValue.equals(other.defaultValue))) {
		return false;
	    }

	    // Null and non-null enumerations differ, as do lists of different lengths; lists of equal
	    // length are then compared element by element, in order.
	    if ((this.enumValues == null && other.enumValues != null) ||
		(this.enumValues != null && 
		 (other.enumValues == null ||
		  other.enumValues.length != this.enumValues.length))) {
		return false;
	    }

	    if (this.enumValues != null) {
		for (int i = 0; i < this.enumValues.length; ++i) {
		    if (! this.enumValues[i].equals(other.enumValues[i])) {
			return false;
		    }
		}
	    }

	    return true;
	}
    }

    private static final String NO_MESSAGES[] = new String[0];

    /**
     * One sequence holding a single any-element wildcard, shared as the content of every element
     * type declared ANY.
     */
    private static final SequenceParticle ANY_SEQUENCE =
	new SequenceParticle(
	    new Particle[] {
		new WildcardParticle(Wildcard.ANY, 1, 1)
	    },
	    0, -1);

    /**
     * schema through warnings exist only during a call to the private load; they are null between
     * loads.
     */
    private DTD                    schema;
    private ParticleParser         particleParser;
    private PrefixMap              prefixMap;

    /**
     * Cache from attribute definition to its declaration and use, so identical definitions on
     * different element types share the same objects.
     */
    private Hashtable              attributeEntries;
    /**
     * Reused key for lookups in attributeEntries, so a lookup allocates nothing when the
     * definition is already cached.
     */
    private AttributeEntry         attributeProbe;

    /**
     * Key and value are the same Name, so the value lookup in traverseParticle acts as a key
     * lookup.
     */
    private Hashtable              undeclaredElementNames;

    private Vector                 errors;
    /**
     * Result of the last load: an empty array when there were no errors, null before any load.
     */
    private String                 errorList[];
    private Vector                 warnings;
    private String                 warningList[];

    private void addNotations(com.jclark.xml.parse.DTD dtd) {
	// 2 = notations.
	Enumeration e = dtd.entityNames((byte) 2);
	while (e.hasMoreElements()) {
	    // Notation names are never namespace-mapped, unlike element and attribute names.
	    String notationNameStr = (String)e.nextElement();

	    Entity notationEntity = dtd.getEntity((byte) 2, notationNameStr);

	    Name notationName = Name.get(notationNameStr);

	    // Only the first declaration of a name is kept; each later one adds an error and is
	    // skipped.
	    if (schema.getNotation(notationName) != null) {
		errors.addElement(
		    Msg.msg("notationAlreadyDeclared", notationNameStr));
		continue;
	    }

	    Notation notation = new Notation(notationName, 
		notationEntity.getPublicId(),
		notationEntity.getSystemId(), notationEntity.getBase());

	    schema.addNotation(notation);
	}
    }

    private void addElementTypes(com.jclark.xml.parse.DTD dtd) {
	Enumeration e = dtd.elementTypeNames();
	while (e.hasMoreElements()) {
	    String elementTypeNameStr = (String)e.nextElement();
	    // Converted before the content type is inspected, so undeclared names are recorded under
	    // the same mapped Name that traverseParticle later looks up.
	    Name elementTypeName = prefixMap.elementName(elementTypeNameStr);

	    com.jclark.xml.parse.ElementType docElementType = 
		dtd.getElementType(elementTypeNameStr);

	    // Starts as an ANY type; each case below replaces its content, while EMPTY leaves it
	    // untouched.
	    ComplexType elementTypeContent = new ComplexType(
		null, ComplexType.ANY, 1, false, 0, 0);

	    boolean mixed = false;

	    switch (docElementType.getContentType()) {
	      case 0:
		// ANY content.
		elementTypeContent.setContentType(ANY_SEQUENCE, true);
		break;

	      case 2:
		// EMPTY content: nothing to do.
		break;

	      case 1:
		// Mixed content.
		mixed = true;
		// Fall through.

	      case 3:
		// Element content.
		String contentSpec = docElementType.getContentSpec();
		try {
		    Particle particle;

		    if (mixed) {
			particle = particleParser.parseMixedContent(contentSpec);
		    } else {
			particle = particleParser.parseElementContent(contentSpec);
		    }
		    // The particle parser yields names in no namespace; they are put in their namespaces
		    // here so content models match mapped element names.
		    particle = prefixMap.mapElementNames(particle);

		    elementTypeContent.setContentType(particle, mixed);

		} catch (ParticleParser.ParseException ex) {
		    // The element type is still declared, with its initial content, after this error; the
		    // whole load returns null anyway.
		    errors.addElement(
			Msg.msg("invalidContentSpec",
				contentSpec,
				elementTypeNameStr,
				ex.getMessage()));
		}
		break;

	      case -1:
		// Undeclared element type.
		undeclaredElementNames.put(elementTypeName, elementTypeName);
		warnings.addElement(
		    Msg.msg(
			"undeclaredElementType", elementTypeNameStr));
		// Skips attributes and the declaration entirely, so the undeclared element type gets no
		// ElementDeclaration.
		continue;

	      default:
		// Cannot happen.
		throw new RuntimeException("internal error: unknown content type " +
		    docElementType.getContentType());
	    }

	    Vector attributeUses = new Vector();
	    // Counters filled by declareAttribute: index 0 counts ID attributes, index 1 counts
	    // NOTATION attributes.
	    int idAndNotation[] = new int[2];

	    Enumeration a = docElementType.attributeNames();
	    while (a.hasMoreElements()) {
		String attributeNameStr = (String)a.nextElement();
		// Namespace declarations are no attributes of the elements of a
		// namespace-aware document.
		if (PrefixMap.namespacePrefix(attributeNameStr) != null) {
		    continue;
		}

		declareAttribute(elementTypeNameStr, attributeNameStr,
		    docElementType.getAttributeDefinition(attributeNameStr),
		    elementTypeContent, attributeUses, idAndNotation);
	    }

	    // Each count is checked after all attributes of this element type are processed, giving at
	    // most one error of each kind per element type.
	    if (idAndNotation[0] > 1) {
		errors.addElement(
		    Msg.msg("elementTypeWithSeveralIds", elementTypeNameStr));
	    }

	    if (idAndNotation[1] > 1) {
		errors.addElement(
		    Msg.msg("elementTypeWithSeveralNotations", elementTypeNameStr));
	    }

	    int n = attributeUses.size();
	    if (n > 0) {
		AttributeUse[] uses = new AttributeUse[n];
		attributeUses.copyInto(uses);

		elementTypeContent.setAttributeUses(uses);
	    }

	    // Two spellings can map to one Name, for example a and p:a when p and the default
	    // namespace are bound to the same URI; the second is then reported and dropped.
	    if (schema.getElementDeclaration(elementTypeName) != null) {
		errors.addElement(Msg.msg("elementTypeAlreadyDeclared",
				elementTypeNameStr));
		continue;
	    }

	    ElementDeclaration elementTypeDecl = new ElementDeclaration(
		elementTypeName, elementTypeContent, null, false, false, 0, false);

	    schema.addElementDeclaration(elementTypeDecl);
	}
    }

    private void declareAttribute(String elementTypeNameStr,
	String attributeNameStr, AttributeDefinition docAttribute,
	ComplexType elementTypeContent, Vector attributeUses,
	int idAndNotation[]) {

	// --- Get information about the attribute being declared
	//     and check it quite complete.

	int type = docAttribute.getType();

	// An attribute with no default value in the DTD gives null here.
	String defaultValue = docAttribute.getDefaultValue();
	// Default value of the attribute, or null if none.

	boolean isFixedValue;
	boolean required;

	// isRequired() is true for both #REQUIRED and #FIXED; the presence of a default value tells
	// them apart, so required and isFixedValue are never both true.
	if (docAttribute.isRequired()) {
	    if (defaultValue == null) {
		// #REQUIRED attribute.
		required = true;
		isFixedValue = false;
	    } else {
		// #FIXED attribute.
		required = false;
		isFixedValue = true;
	    }
	} else {
	    // Optional attribute.
	    required = false;
	    isFixedValue = false;
	}

	String enumValues[];
	Enumeration e = docAttribute.allowedValues();
	// Returns a non-null value if the attribute is an enumerated type; 
	// null otherwise. 

	if (e != null) {
	    Vector values = new Vector();
	    while (e.hasMoreElements()) {
		String value = (String)e.nextElement();

		// 9 = NOTATION.
		if (type == 9) {
		    // Each listed notation must already be in the schema, which holds because addNotations
		    // ran before any element type.
		    Name notationName = Name.get(value);
		    if (schema.getNotation(notationName) == null) {
			errors.addElement(Msg.msg(
			    "undeclaredNotationInAttribute",
				value,
				attributeNameStr,
				elementTypeNameStr));
			// The undeclared value is dropped from the enumeration; if all are dropped, enumValues
			// becomes null and getAttributeEntry declares nothing.
			continue;
		    }
		}

		values.addElement(value);
	    }

	    int n = values.size();
	    if (n > 0) {
		enumValues = new String[n];
		values.copyInto(enumValues);
	    } else {
		enumValues = null;
	    }
	} else {
	    enumValues = null;
	}

	switch (type) {
	  case 1:
	    // ID.
	    if (defaultValue != null) {
		errors.addElement(Msg.msg("idAttributeWithDefault",
				attributeNameStr, elementTypeNameStr));
	    }

	    // Counted even when a default makes it an error, so a second ID attribute is reported as
	    // well.
	    ++idAndNotation[0];
	    break;

	  case 9:
	    // NOTATION; content type 0 is empty content.
	    if (elementTypeContent.getContentType() == 0) {
		errors.addElement(Msg.msg("emptyContentWithNotationAttribute",
				    elementTypeNameStr, attributeNameStr));
	    }

	    ++idAndNotation[1];
	    break;
	}

	AttributeEntry entry = getAttributeEntry(
	    elementTypeNameStr, attributeNameStr, type, enumValues,
	    defaultValue, isFixedValue, required);
	// Null means an error has already been recorded for this definition; the attribute is left out
	// of the element type.
	if (entry == null) {
	    return;
	}

	AttributeDeclaration decl = entry.declaration;
	AttributeUse use = entry.use;

	// Compared by mapped Name, so only the first of two definitions with the same mapped name is
	// kept, and the later one only adds a warning.
	if (elementTypeContent.getAttributeDeclaration(decl.getName()) != null) {
	    warnings.addElement(Msg.msg("attributeAlreadyDeclared",
			    attributeNameStr, elementTypeNameStr));
	    return;
	}

	elementTypeContent.addAttributeDeclaration(decl);
	// The declaration and its use are added together, keeping the type's declarations and the
	// collected uses in step.
	attributeUses.addElement(use);
    }

    private AttributeEntry getAttributeEntry(
	String elementTypeNameStr, String attributeNameStr, int type,
	String enumValues[], String defaultValue,
	boolean isFixedValue, boolean required) {

	attributeProbe.init(attributeNameStr, type, enumValues,
	    defaultValue, isFixedValue, required);
	// A hit returns the declaration and use built for an earlier element type with the same name
	// and definition.
	AttributeEntry entry = (AttributeEntry)
	    attributeEntries.get(attributeProbe);

	// Every error path below returns before the cache is filled, so each further element type with
	// the same faulty definition reports its own error.
	if (entry == null) {
	    DataType dataType;

	    switch (type) {
	      case 1:
		// ID.
		dataType = IDType.BASE;
		break;

	      case 2:
		// IDREF.
		dataType = IDREFType.BASE;
		break;

	      case 3:
		// IDREFS.
		dataType = IDREFSType.BASE;
		break;

	      case 4:
		// ENTITY.
		dataType = ENTITYType.BASE;
		break;

	      case 5:
		// ENTITIES.
		dataType = ENTITIESType.BASE;
		break;

	      case 9:
		// NOTATION. Enumeration is mandatory.
		// ---

		if (enumValues == null) {
		    // Every listed notation was undeclared and has been reported.
		    return null;
		}
		// Every listed value must parse as a NOTATION; the first failure rejects the whole
		// attribute.
		Value anyValue[] = new Value[enumValues.length];
		for (int i = 0; i < enumValues.length; ++i) {
		    try {
			anyValue[i] = NOTATIONType.BASE.valueOf(
			    enumValues[i], null);
		    } catch (InvalidDataException ex) {
			errors.addElement(Msg.msg("invalidEnumValue",
					enumValues[i], attributeNameStr,
					elementTypeNameStr, ex.getMessage()));
			return null;
		    }
		}

		Restriction r = new Restriction(
		    NOTATIONType.BASE);
		try {
		    r.setEnumeration(anyValue);

		    // The derived type accepts only the listed values.
		    dataType = r.derive();
		} catch (InvalidTypeException ex) {
		    // Cannot happen.
		    ex.printStackTrace();
		    return null;
		}
		break;

	      case 8:
		// Enumeration. Enumeration is mandatory.
		// ---

		anyValue = new Value[enumValues.length];
		for (int i = 0; i < enumValues.length; ++i) {
		    try {
			// Enumerated values are parsed as NMTOKENs, so a value that is not a valid name token
			// rejects the attribute.
			anyValue[i] = NMTOKENType.BASE.valueOf(enumValues[i], null);
		    } catch (InvalidDataException ex) {
			errors.addElement(Msg.msg("invalidEnumValue",
					enumValues[i], attributeNameStr,
					elementTypeNameStr, ex.getMessage()));
			return null;
		    }
		}

		r = new Restriction(
		    NMTOKENType.BASE);
		try {
		    r.setEnumeration(anyValue);

		    dataType = r.derive();
		} catch (InvalidTypeException ex) {
		    // Cannot happen.
		    ex.printStackTrace();
		    return null;
		}
		break;

	      case 6:
		// NMTOKEN.
		dataType = NMTOKENType.BASE;
		break;

	      case 7:
		// NMTOKENS.
		dataType = NMTOKENSType.BASE;
		break;

	      default:
		// Any other type.
		dataType = StringType.BASE;
		break;
	    }

	    Value constraint;
	    if (defaultValue == null) {
		constraint = null;
	    } else {
		try {
		    // The default is checked against the chosen type, including a derived enumeration, so
		    // a default outside the listed values is an error here.
		    constraint = dataType.valueOf(defaultValue, null);

		} catch (InvalidDataException ex) {
		    errors.addElement(Msg.msg(
			"invalidDefaultValue",
			    defaultValue,
			    attributeNameStr,
			    elementTypeNameStr,
			    ex.getMessage()));
		    return null;
		}
	    }

	    entry = new AttributeEntry(attributeNameStr, type, enumValues,
			defaultValue, isFixedValue, required);

	    // Name.parse with the DTD's bindings; a prefix bound by none of them gives null, and the
	    // name is then kept as written in no namespace.
	    Name attributeName = Name.parse(attributeNameStr, true, prefixMap);
	    if (attributeName == null) {
		attributeName = Name.get(attributeNameStr);
	    }

	    entry.declaration = new AttributeDeclaration(
		attributeName, dataType, constraint, isFixedValue);

	    entry.use = new AttributeUse(
		attributeName, required);

	    // The new entry is its own key, so later lookups through the probe find it by the
	    // definition it was built from.
	    attributeEntries.put(entry, entry);
	}

	return entry;
    }

    private void checkUndeclaredElements() {
	Iterator<ElementDeclaration> e = schema.getElementDeclarations();
	while (e.hasNext()) {
	    // Every declaration here was built in addElementTypes with a ComplexType, so the cast
	    // holds.
	    ComplexType content = (ComplexType) e.next().getType();

	    Particle particle = content.getParticle();
	    // Types without a particle hold no element references to check.
	    if (particle != null) {
		traverseParticle(particle);
	    }
	}
    }

    private void traverseParticle(Particle particle) {
	switch (particle.getType()) {
	  case SEQUENCE:
	    traverseParticles(((SequenceParticle) particle).getParticles());
	    break;

	  case CHOICE:
	    traverseParticles(((ChoiceParticle) particle).getParticles());
	    break;

	  case ALL:
	    traverseParticles(((AllParticle) particle).getParticles());
	    break;

	  case ELEMENT:
	    Name elementTypeName = ((ElementParticle) particle).getElementName();

	    // Only names with no declaration are reported, once each, whether they first appear here
	    // or were already found undeclared in addElementTypes.
	    if (schema.getElementDeclaration(elementTypeName) == null) {
		if (!undeclaredElementNames.contains(elementTypeName)) {
		    undeclaredElementNames.put(elementTypeName, elementTypeName);

		    // The warning shows the local part of the mapped Name.
		    warnings.addElement(Msg.msg("undeclaredElementType",
			    elementTypeName.localPart));
		}
	    }
	    break;

	  default:
	    // No nested particles.
	    break;
	}
    }

    private void traverseParticles(Particle children[]) {
	for (int i = 0; i < children.length; ++i) {
	    traverseParticle(children[i]);
	}
    }

    /**
     * Returns the URLs of the files of the DTD: its external subset, then
     * its external parameter entities, resolved using the XML catalogs. Only
     * URLs which exist are returned.
     */
    private static URL[] getSourceURLs(com.jclark.xml.parse.DTD dtd,
				       String publicId, String systemId,
				       URL baseURL) {
	ArrayList<URL> urls = new ArrayList<URL>();

	// The external subset comes first, so it leads the URL list when present.
	if (systemId != null) {
	    addSourceURL(publicId, systemId, baseURL, urls);
	}

	Enumeration<String> names =
	    dtd.entityNames(com.jclark.xml.parse.DTD.PARAMETER_ENTITY);
	while (names.hasMoreElements()) {
	    Entity entity = dtd.getEntity(
		com.jclark.xml.parse.DTD.PARAMETER_ENTITY, names.nextElement());
	    // Select only external entities.
	    if (entity.getReplacementText() == null) {
		addSourceURL(entity.getPublicId(), entity.getSystemId(),
			     entity.getBase(), urls);
	    }
	}

	return urls.toArray(new URL[urls.size()]);
    }

    private static void addSourceURL(String publicId, String systemId,
				     URL base, ArrayList<URL> urls) {
	// A catalog hit is preferred; otherwise the system ID is resolved against its base.
	URL url = resolveEntity(publicId, systemId, base);
	if (url == null) {
	    try {
		// With a null base, only an absolute system ID succeeds; a relative one throws and is
		// skipped.
		url = new URL(base, systemId);
	    } catch (MalformedURLException ignored) {
		return;
	    }
	}

	// Duplicates are dropped, as when several entities name the same file, and URLs that cannot be
	// reached are left out.
	if (!urls.contains(url) && URLUtil.exists(url)) {
	    urls.add(url);
	}
    }

    /**
     * The namespaces declared in the DTD by the default values of its
     * <tt>xmlns</tt> and <tt>xmlns:<i>prefix</i></tt> attributes (e.g.
     * <tt>&lt;!ATTLIST html xmlns CDATA #FIXED
     * "http://www.w3.org/1999/xhtml"&gt;</tt>), which the elements of a
     * namespace-aware document are in: a name <tt>p:local</tt> is in the
     * namespace bound to <tt>p</tt> by any element type of the DTD (the first
     * found); an unprefixed element name is in the default namespace
     * declared by this element type, or else by any element type. A DTD
     * declaring no namespace leaves all names in no namespace.
     */
    private static final class PrefixMap implements PrefixToNamespace {
	/**
	 * Prefix to namespace bindings in discovery order; for a prefix declared by several element
	 * types the first one wins.
	 */
	final LinkedHashMap<String, Namespace> prefixes =
	    new LinkedHashMap<String, Namespace>();
	/**
	 * Default namespace of each element type declaring xmlns. Every entry here also puts the ""
	 * prefix into prefixes, so an empty prefixes implies an empty map here.
	 */
	private final HashMap<String, Namespace> defaultNamespaces =
	    new HashMap<String, Namespace>();

	PrefixMap(com.jclark.xml.parse.DTD dtd) {
	    Enumeration<String> e = dtd.elementTypeNames();
	    while (e.hasMoreElements()) {
		String elementName = e.nextElement();
		com.jclark.xml.parse.ElementType type =
		    dtd.getElementType(elementName);

		Enumeration<String> a = type.attributeNames();
		while (a.hasMoreElements()) {
		    String attributeName = a.nextElement();
		    String prefix = namespacePrefix(attributeName);
		    // Any default value counts, fixed or not; a namespace attribute without a default
		    // binds nothing.
		    String uri =
			type.getAttributeDefinition(attributeName).getDefaultValue();
		    if (prefix == null || uri == null) {
			continue;
		    }

		    Namespace namespace = Namespace.get(uri);
		    if (prefix.length() == 0) {
			defaultNamespaces.put(elementName, namespace);
		    }
		    prefixes.putIfAbsent(prefix, namespace);
		}
	    }
	}

	/**
	 * Returns "" for <tt>xmlns</tt>, <tt>p</tt> for <tt>xmlns:p</tt>,
	 * null for any other attribute name.
	 */
	static String namespacePrefix(String attributeName) {
	    if (attributeName.equals("xmlns")) {
		return "";
	    }
	    if (attributeName.startsWith("xmlns:")) {
		// Example: "xmlns:svg" gives "svg"; six is the length of "xmlns:".
		return attributeName.substring(6);
	    }
	    return null;
	}

	PrefixEntry[] getPrefixEntries() {
	    // Entries follow discovery order, so the schema lists bindings in the order the DTD
	    // declares them.
	    PrefixEntry[] entries = new PrefixEntry[prefixes.size()];
	    int i = 0;
	    for (Map.Entry<String, Namespace> e : prefixes.entrySet()) {
		entries[i++] = new PrefixEntry(e.getKey(), e.getValue());
	    }
	    return entries;
	}

	public Namespace prefixToNamespace(String prefix) {
	    return prefixes.get(prefix);
	}

	Name elementName(String qName) {
	    // With no bindings every name stays in no namespace, which keeps DTDs without namespace
	    // attributes unchanged.
	    if (prefixes.isEmpty()) {
		return Name.get(qName);
	    }

	    Name name;
	    if (qName.indexOf(':') < 0) {
		// Example: an element type a whose own xmlns names N1 goes in N1, even if the first
		// default found elsewhere is N2; an element type b with no xmlns of its own goes in N2.
		Namespace namespace = defaultNamespaces.get(qName);
		if (namespace == null) {
		    namespace = prefixes.get("");
		}
		name = (namespace == null) ?
		    Name.get(qName) : Name.get(namespace, qName);
	    } else {
		// A prefixed name is resolved through prefixToNamespace, so only bindings in prefixes
		// apply.
		name = Name.parse(qName, true, this);
	    }

	    // A name whose prefix is bound by no declaration stays as is.
	    return (name == null) ? Name.get(qName) : name;
	}

	/**
	 * Returns <code>particle</code> where the element names (parsed as
	 * names in no namespace) are put in their namespace.
	 */
	Particle mapElementNames(Particle particle) {
	    // Without bindings the parsed particle is returned unchanged, not copied.
	    if (prefixes.isEmpty()) {
		return particle;
	    }

	    // Each group and element is rebuilt with the same occurrence bounds; only element names
	    // change.
	    int min = particle.getMinOccurs();
	    int max = particle.getMaxOccurs();
	    switch (particle.getType()) {
	    case SEQUENCE:
		return new SequenceParticle(
		    mapElementNames(((SequenceParticle) particle).getParticles()),
		    min, max);
	    case CHOICE:
		return new ChoiceParticle(
		    mapElementNames(((ChoiceParticle) particle).getParticles()),
		    min, max);
	    case ALL:
		return new AllParticle(
		    mapElementNames(((AllParticle) particle).getParticles()),
		    min, max);
	    case ELEMENT:
		// The local part holds the name as written in the content model, which elementName then
		// resolves exactly as for declared element types.
		return new ElementParticle(elementName(
		    ((ElementParticle) particle).getElementName().localPart),
		    min, max);
	    default:
		// Particles without element names, such as wildcards, are shared as they are.
		return particle;
	    }
	}

	private Particle[] mapElementNames(Particle[] particles) {
	    Particle[] mapped = new Particle[particles.length];
	    for (int i = 0; i < particles.length; ++i) {
		mapped[i] = mapElementNames(particles[i]);
	    }
	    return mapped;
	}
    }
}
