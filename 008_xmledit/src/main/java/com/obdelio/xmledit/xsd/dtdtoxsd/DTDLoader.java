package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.jclark.xml.parse.AttributeDefinition;
import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.Entity;
import com.jclark.xml.parse.OpenEntity;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.ENTITIESType;
import com.obdelio.xmledit.xsd.datatype.ENTITYType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.InvalidTypeException;
import com.obdelio.xmledit.xsd.datatype.NMTOKENSType;
import com.obdelio.xmledit.xsd.datatype.NMTOKENType;
import com.obdelio.xmledit.xsd.datatype.NOTATIONType;
import com.obdelio.xmledit.xsd.datatype.Restriction;
import com.obdelio.xmledit.xsd.datatype.StringType;
import com.obdelio.xmledit.xsd.datatype.Value;
import com.obdelio.xmledit.xsd.validate.AllParticle;
import com.obdelio.xmledit.xsd.validate.AttributeDeclaration;
import com.obdelio.xmledit.xsd.validate.AttributeUse;
import com.obdelio.xmledit.xsd.validate.ChoiceParticle;
import com.obdelio.xmledit.xsd.validate.ComplexType;
import com.obdelio.xmledit.xsd.validate.ElementDeclaration;
import com.obdelio.xmledit.xsd.validate.ElementParticle;
import com.obdelio.xmledit.xsd.validate.Notation;
import com.obdelio.xmledit.xsd.validate.Particle;
import com.obdelio.xmledit.xsd.validate.ParticleParser;
import com.obdelio.xmledit.xsd.validate.SequenceParticle;
import com.obdelio.xmledit.xsd.validate.Wildcard;
import com.obdelio.xmledit.xsd.validate.WildcardParticle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Builds a {@link DTD} object given a DTD. */
public final class DTDLoader {
    /**
     * The particle parser is created once and reused by every load call.
     */
    public DTDLoader() {
	particleParser = new ParticleParser(true);
    }

    public DTD load(File file) throws IOException {
	return load(FileUtil.fileToURL(file));
    }

    /**
     * Returns null when the URL yields no grammar. Parse and I/O failures surface as IOException.
     */
    public DTD load(URL grammarURL) throws IOException {
	// A one-slot array, because the anonymous listener can only write to a final local.
	final com.jclark.xml.parse.DTD[] dtdHolder =
	    new com.jclark.xml.parse.DTD[1];

	com.jclark.xml.parse.io.Parser parser =
	    new com.jclark.xml.parse.io.ParserImpl();
	parser.setApplication(new com.jclark.xml.parse.io.ApplicationImpl() {
		// endProlog fires once the DOCTYPE, including the external subset, has been read. That is
		// the only event needed here.
		public void endProlog(EndPrologEvent event) throws IOException {
		    dtdHolder[0] = event.getDTD();
		}
	    });

	// The DTD is not parsed on its own. It is pulled in through a tiny document whose DOCTYPE
	// names the grammar URL as its system identifier.
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version='1.0' encoding='UTF-8' ?>\n");  
	buffer.append("<!DOCTYPE dummy SYSTEM ");

	String url = grammarURL.toExternalForm();
	// The system literal is delimited by double quotes unless the URL itself contains one. In that
	// case single quotes are used, so a URL like a"b.dtd becomes 'a"b.dtd'.
	int quote = url.indexOf('"') < 0 ? '"' : '\'';

	buffer.append((char) quote);
	buffer.append(url);
	buffer.append((char) quote);
	buffer.append(">\n");
	// A root element is needed so that the synthetic document is well formed.
	buffer.append("<dummy/>\n");

	ByteArrayInputStream in = null;

	// UTF8 is an encoding every Java platform must support, so in is set whenever this returns
	// normally.
	try {
	    in = new ByteArrayInputStream(
		buffer.toString().getBytes("UTF8"));
	} catch (UnsupportedEncodingException ex) {
	    // Nothing.
	}

	// Base URL of the in-memory document. Only the DTD's own URL, which is absolute, is resolved
	// against it.
	URL baseURL = FileUtil.fileToURL("bytes");

	parser.parseDocument(
	    new OpenEntity(in, baseURL.toExternalForm(), baseURL));

	// The prolog event may have supplied a DTD that is not a grammar, in which case there is
	// nothing to convert.
	if (! DTDUtil.isGrammar(dtdHolder[0])) {
	    return null;
	}

	return load(dtdHolder[0]);
    }

    /**
     * Each call rebuilds all per-load state, so a loader can be reused but not shared across
     * threads. Returns null if any error was recorded. The messages stay available through
     * getErrors and getWarnings until the next call.
     */
    public DTD load(com.jclark.xml.parse.DTD dtd) {
	schema = new DTD(DTDUtil.getDocumentTypeName(dtd),
	    DTDUtil.getPublicId(dtd), DTDUtil.getSystemId(dtd),
	    DTDUtil.getExternalSubsetURL(dtd));
	schema.setSourceURLs(DTDUtil.getSourceURLs(dtd));

	attributeEntries = new Hashtable();
	attributeProbe = new AttributeEntry();
	undeclaredElementNames = new Hashtable();

	errors = new Vector();
	errorList = null;
	warnings = new Vector();
	warningList = null;

	// Notations are added before element types, because NOTATION attributes are checked against
	// the declared notations.
	addNotations(dtd);
	addElementTypes(dtd);

	// This must run after every element type has been declared, so that only names declared
	// nowhere are reported.
	checkUndeclaredElements();

	int n = errors.size();
	DTD result;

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

	// Working state is dropped so that the loader does not keep the schema or the tables alive
	// between calls.
	schema = null;
	attributeEntries = null;
	attributeProbe = null;
	undeclaredElementNames = null;
	errors = null;
	warnings = null;

	return result;
    }

    /**
     * Returns null before the first load. After a load it is never null, and it is empty when
     * there were no errors.
     */
    public String[] getErrors() {
	return errorList;
    }

    public String[] getWarnings() {
	return warningList;
    }

    //-----------------------------------------------------------------

    private static final class AttributeEntry {
	public String name;
	public int type;
	public String enumValues[];
	public String defaultValue;
	public boolean isFixedValue;
	public boolean required;

	public AttributeDeclaration declaration;
	public AttributeUse use;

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

	/**
	 * Only the name is hashed. equals also compares type, flags, default and enumerated values, so
	 * equal entries always hash alike.
	 */
	public int hashCode() {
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

	    // Enumerated values compare in order, so (a|b) and (b|a) give separate entries.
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
     * Content used for ANY. It is a sequence repeated from 0 to unbounded times (-1) of one
     * wildcard matching a single element. The one static instance is shared by all ANY element
     * types.
     */
    private static final SequenceParticle ANY_SEQUENCE =
	new SequenceParticle(
	    new Particle[] {
		new WildcardParticle(Wildcard.ANY, 1, 1)
	    },
	    0, -1);

    private DTD                    schema;
    private ParticleParser         particleParser;

    private Hashtable              attributeEntries;
    /**
     * A reusable lookup key, so that probing the table does not allocate an entry per attribute.
     */
    private AttributeEntry         attributeProbe;

    /**
     * Keys and values are the same Name. This is why contains, which checks values, acts like
     * containsKey in traverseParticle.
     */
    private Hashtable              undeclaredElementNames;

    private Vector                 errors;
    private String                 errorList[];
    private Vector                 warnings;
    private String                 warningList[];

    private void addNotations(com.jclark.xml.parse.DTD dtd) {
	// 2 = notations.
	Enumeration e = dtd.entityNames((byte) 2);
	while (e.hasMoreElements()) {
	    String notationNameStr = (String)e.nextElement();

	    Entity notationEntity = dtd.getEntity((byte) 2, notationNameStr);

	    Name notationName = Name.get(notationNameStr);

	    // A repeated notation is reported as an error and the first declaration is kept.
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
	    Name elementTypeName = Name.get(elementTypeNameStr);

	    com.jclark.xml.parse.ElementType docElementType = 
		dtd.getElementType(elementTypeNameStr);

	    // Starts with no particle. EMPTY content leaves it this way.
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

		    elementTypeContent.setContentType(particle, mixed);

		} catch (ParticleParser.ParseException ex) {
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
		// Undeclared element types get no attributes and no declaration. They are only remembered
		// so that traverseParticle does not warn about them a second time.
		continue;

	      default:
		// Cannot happen.
		throw new RuntimeException("internal error: unknown content type " +
		    docElementType.getContentType());
	    }

	    Vector attributeUses = new Vector();
	    // Slot 0 counts ID attributes and slot 1 counts NOTATION attributes. At most one of each
	    // is allowed per element type.
	    int idAndNotation[] = new int[2];

	    Enumeration a = docElementType.attributeNames();
	    while (a.hasMoreElements()) {
		String attributeNameStr = (String)a.nextElement();

		declareAttribute(elementTypeNameStr, attributeNameStr,
		    docElementType.getAttributeDefinition(attributeNameStr),
		    elementTypeContent, attributeUses, idAndNotation);
	    }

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

	    // The check comes after the attributes were processed, so a duplicate's attribute errors
	    // are still reported.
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

	String defaultValue = docAttribute.getDefaultValue();
	// Default value of the attribute, or null if none.

	boolean isFixedValue;
	boolean required;

	// A mandatory attribute that also has a default value is #FIXED.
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
		    Name notationName = Name.get(value);
		    if (schema.getNotation(notationName) == null) {
			errors.addElement(Msg.msg(
			    "undeclaredNotationInAttribute",
				value,
				attributeNameStr,
				elementTypeNameStr));
			// A value naming an undeclared notation is reported and left out of the enumeration.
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
	if (entry == null) {
	    return;
	}

	AttributeDeclaration decl = entry.declaration;
	AttributeUse use = entry.use;

	// A repeated attribute on the same element type only draws a warning, and the first definition
	// wins.
	if (elementTypeContent.getAttributeDeclaration(decl.getName()) != null) {
	    warnings.addElement(Msg.msg("attributeAlreadyDeclared",
			    attributeNameStr, elementTypeNameStr));
	    return;
	}

	elementTypeContent.addAttributeDeclaration(decl);
	attributeUses.addElement(use);
    }

    /**
     * Returns the shared entry for this definition, creating it on first use. Returns null after
     * recording an error. Nothing is cached in that case, so the same faulty definition on another
     * element type is reported again.
     */
    private AttributeEntry getAttributeEntry(
	String elementTypeNameStr, String attributeNameStr, int type,
	String enumValues[], String defaultValue,
	boolean isFixedValue, boolean required) {

	// The probe takes on the caller's array without copying it. Only a newly built entry keeps
	// that array.
	attributeProbe.init(attributeNameStr, type, enumValues,
	    defaultValue, isFixedValue, required);
	AttributeEntry entry = (AttributeEntry)
	    attributeEntries.get(attributeProbe);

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
	    // The default value is checked against the derived type, so a default outside the
	    // enumeration is an error.
	    if (defaultValue == null) {
		constraint = null;
	    } else {
		try {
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

	    // Falls back to a plain name when the string cannot be parsed as a qualified name.
	    Name attributeName = Name.parse(attributeNameStr, true, null);
	    if (attributeName == null) {
		attributeName = Name.get(attributeNameStr);
	    }

	    entry.declaration = new AttributeDeclaration(
		attributeName, dataType, constraint, isFixedValue);

	    entry.use = new AttributeUse(
		attributeName, required);

	    attributeEntries.put(entry, entry);
	}

	return entry;
    }

    /**
     * Warns about element names used in content models but never declared, at most once per name.
     */
    private void checkUndeclaredElements() {
	Enumeration e = schema.getElementDeclarations();
	while (e.hasMoreElements()) {
	    ComplexType content = (ComplexType)
		((ElementDeclaration) e.nextElement()).getType();

	    Particle particle = content.getParticle();
	    if (particle != null) {
		traverseParticle(particle);
	    }
	}
    }

    private void traverseParticle(Particle particle) {
	switch (particle.getType()) {
	  case 0:
	    // Sequence.
	    traverseParticles(((SequenceParticle) particle).getParticles());
	    break;

	  case 1:
	    // Choice.
	    traverseParticles(((ChoiceParticle) particle).getParticles());
	    break;

	  case 2:
	    // All.
	    traverseParticles(((AllParticle) particle).getParticles());
	    break;

	  case 3:
	    // Element.
	    Name elementTypeName = ((ElementParticle) particle).getElementName();

	    if (schema.getElementDeclaration(elementTypeName) == null) {
		// The name is recorded before the warning, so later references to it stay silent.
		if (!undeclaredElementNames.contains(elementTypeName)) {
		    undeclaredElementNames.put(elementTypeName, elementTypeName);

		    warnings.addElement(Msg.msg("undeclaredElementType",
			    elementTypeName.getLocalPart()));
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
}
