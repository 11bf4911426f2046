/*
 * Converts a DTD file into an XML Schema document, plus an xml.xsd file for the xml:* attributes
 * and, when present, a .ent file of general entities. run parses the command line and calls
 * loadDTD, which makes the James Clark parser read the DTD. convertDTD turns that result into a
 * DTD model, and writeDTD serialises the model. writeDTD writes notations, then element
 * declarations, each sorted by name. Each element declaration is turned into a complexType by
 * recursing through writeParticle, writeOccurs and writeAttributeDeclaration, and all output goes
 * to one shared Writer. Each failure stage ends the process with its own exit status, from 1 to 9.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import com.jclark.xml.parse.EndPrologEvent;
import com.jclark.xml.parse.EntityManagerImpl;
import com.jclark.xml.parse.OpenEntity;
import com.jclark.xml.parse.io.ApplicationImpl;
import com.jclark.xml.parse.io.Parser;
import com.jclark.xml.parse.io.ParserImpl;
import com.obdelio.util.FileUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.dtd.DTD;
import com.obdelio.xml.dtd.DTDLoaderImpl;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.ENTITIESType;
import com.obdelio.xml.wxs.datatype.ENTITYType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.NMTOKENSType;
import com.obdelio.xml.wxs.datatype.NMTOKENType;
import com.obdelio.xml.wxs.datatype.NOTATIONType;
import com.obdelio.xml.wxs.datatype.QNameValue;
import com.obdelio.xml.wxs.datatype.StringType;
import com.obdelio.xml.wxs.datatype.Value;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ChoiceParticle;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.ElementParticle;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Particle;
import com.obdelio.xml.wxs.validate.SequenceParticle;
import com.obdelio.xml.wxs.validate.WildcardParticle;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * <code>DTDToXSD</code> is a DTD to XML-Schema converter.
 *
 * <blockquote><pre>
 * usage: java com.obdelio.xmledit.xsd.dtdtoxsd.DTDToXSD ?options? in_dtd_file out_xsd_file
 * Options are:
 *   -t &lt;namespace&gt; Use &lt;namespace&gt; as the target namespace
 *       of the generated XML-Schema.
 *       Default: none (generated schema has no target namespace).
 * </pre></blockquote>
 *
 * <p>Besides the generated XML-Schema, an <code>xml.xsd</code> file
 * defining the <code>xml:*</code> attributes is written in the same
 * directory and, if the DTD declares general entities, these are
 * written to a <code>.ent</code> file.</p>
 */

public final class DTDToXSD
{
//
// `writeDTD ...' function.
//

    private static class NotationCompare implements Comparator
    {
	public int compare (Object obj1, Object obj2)
	{
	    return ((Notation) obj1).getName().compareTo(
		((Notation) obj2).getName());
	}
    };

    /**
     * Stateless comparator instances shared by every writeDTD call; each one orders by
     * Name.compareTo, so output order does not follow the DTD's iteration order.
     */
    private static NotationCompare notationCompare =
	new NotationCompare();

    private static class ElementDeclarationCompare implements Comparator
    {
	public int compare (Object obj1, Object obj2)
	{
	    return ((ElementDeclaration) obj1).getName().compareTo(
		((ElementDeclaration) obj2).getName());
	}
    };

    private static ElementDeclarationCompare elementDeclarationCompare =
	new ElementDeclarationCompare();

    private static class AttributeDeclarationCompare implements Comparator
    {
	public int compare (Object obj1, Object obj2)
	{
	    return ((AttributeDeclaration) obj1).getName().compareTo(
		((AttributeDeclaration) obj2).getName());
	}
    };

    private static AttributeDeclarationCompare attributeDeclarationCompare =
	new AttributeDeclarationCompare();

    /**
     * Fixed schema text that run writes to xml.xsd, declaring space (default or preserve), lang
     * and base in the XML namespace. The xs:attribute ref="xml:..." entries that
     * writeAttributeDeclaration emits resolve against it through the xs:import.
     */
    private static final String xmlAttributesSchema =
	"<?xml version='1.0' encoding='UTF-8'?>\n"+
	"<xs:schema targetNamespace='http://www.w3.org/XML/1998/namespace'\n"+
	"           xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n"+
	"  <xs:attribute name='space'>\n"+
	"    <xs:simpleType>\n"+
	"      <xs:restriction base='xs:NMTOKEN'>\n"+
	"       <xs:enumeration value='default'/>\n"+
	"       <xs:enumeration value='preserve'/>\n"+
	"      </xs:restriction>\n"+
	"    </xs:simpleType>\n"+
	"  </xs:attribute>\n"+
	"  <xs:attribute name='lang' type='xs:language'/>\n"+
	"  <xs:attribute name='base' type='xs:anyURI'/>\n"+
	"</xs:schema>\n";

    /**
     * run uses this relative name both as the schemaLocation of the xs:import and as the file name
     * written beside the .xsd, so the import resolves relative to the generated schema.
     */
    private static final String xmlAttributesSchemaDefaultLocation = "xml.xsd";

    /**
     * Writes the specified DTD as an XML-Schema.
     *
     * @param dtd
     *     The DTD which shall be written as an XML Schema.
     * @param namespace
     *     The target namespace of the XML-Schema which will be generated.
     *     <code>null</code> for no target namespace.
     * @param xmlAttributesSchemaLocation
     *     The <code>schemaLocation</code> of <code>&lt;xs:import
     *     namespace="http://www.w3.org/XML/1998/namespace" .../&gt;</code>
     *     which shall be generated within the XML-Schema.
     *     The namespace <code>http://www.w3.org/XML/1998/namespace</code>
     *     is referenced when the specified DTD contains attributes named
     *     <code>xml:*</code>.
     *     <code>null</code>, if the import of the XML-Attributes schema should
     *     not be generated.
     * @param out
     *     Where to write the XML-Schema.
     * @exception IOException
     *     If an input-output error occurred while writing
     *     <i>out</i>.
     */
    public static void writeDTD (DTD dtd,
	    Namespace namespace, String xmlAttributesSchemaLocation,
	    Writer out)
	throws IOException
    {
	out.write(
	    "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"");

	// With a namespace, the same URI is also made the default namespace, so the unprefixed names
	// in xs:element ref="..." resolve to the target namespace; with null, neither attribute is
	// written.
	if (namespace != null) {
	    String uri = namespace.uri;
	    out.write("\n    targetNamespace=\"" + uri + "\"");
	    out.write("\n    xmlns=\"" + uri + "\"");
	}

	out.write(">\n\n");

	if (xmlAttributesSchemaLocation != null) {
	    out.write(
		"<xs:import namespace=\"http://www.w3.org/XML/1998/namespace\"\n");
	    out.write(
		"    schemaLocation=\""+ xmlAttributesSchemaLocation +"\"/>\n\n");
	}

	// The array is sized from the count and filled from the iterator. More items than the count
	// would throw ArrayIndexOutOfBoundsException, and fewer would leave null slots that the sort
	// and writeNotation would dereference.
	Notation[] notations = new Notation[dtd.getNotationCount()];

	int count = 0;
        for (Iterator e = dtd.getNotations();
		e.hasNext(); ++count) {

	    notations[count] = (Notation) e.next();
	}

	// Arrays of zero or one entry are already ordered, so sorting only starts at two.
	if (notations.length > 1) {
	    Arrays.sort(notations, notationCompare);
	}

	for (int i = 0; i < notations.length; ++i) {
	    writeNotation(notations[i], out);
	    out.write('\n');
	}

	// Every element declaration becomes a top-level xs:element, which is what lets the particles
	// written later refer to it with ref.
	ElementDeclaration[] elementDeclarations =
	    new ElementDeclaration[dtd.getElementDeclarationCount()];

	count = 0;
        for (Iterator e = dtd.getElementDeclarations();
		e.hasNext(); ++count) {

	    elementDeclarations[count] = (ElementDeclaration) e.next();
	}

	if (elementDeclarations.length > 1) {
	    Arrays.sort(elementDeclarations, elementDeclarationCompare);
	}

	for (int i = 0; i < elementDeclarations.length; ++i) {
	    writeElementDeclaration(elementDeclarations[i], out);
	    out.write('\n');
	}

	out.write("</xs:schema>\n");
    }

    private static void writeNotation (Notation notation, Writer out)
	throws IOException
    {
	// Only the local part is written; any prefix of the notation name is dropped.
	String name = notation.getName().localPart;

	out.write("<xs:notation name=\"");
	out.write(name);
	out.write("\"");

	String publicId = notation.getPublicId();
	// Without a public identifier the notation's name is used, so public is always present; e.g. a
	// notation gif with system id viewer gives public="gif" system="viewer".
	if (publicId == null) {
	    publicId = name;
	}

	out.write("\n    public=\"");
	out.write(publicId);
	out.write("\"");

	String systemId = notation.getSystemId();
	if (systemId != null) {
	    out.write("\n    system=\"");
	    out.write(systemId);
	    out.write("\"");
	}

	out.write("/>\n");
    }

    private static void writeElementDeclaration (ElementDeclaration elemDecl,
	    Writer out)
	throws IOException
    {
	out.write("<xs:element name=\"");
	out.write(elemDecl.getName().localPart);
	out.write("\">\n");

	out.write("  <xs:complexType");

        // Element declarations from the loaded DTD must carry a ComplexType; any other type fails
        // here with ClassCastException.
        ComplexType cmplxType = (ComplexType) elemDecl.getType();

	int contentType = cmplxType.getContentType();

	// This first switch only decides the mixed attribute. An unknown content type aborts with a
	// RuntimeException after "<xs:complexType" has already been written.
	switch (contentType) {
	case ComplexType.EMPTY : // empty content
	case ComplexType.ELEMENT_ONLY : // element-only content
	    // Nothing.
	    break;

	case ComplexType.MIXED : // mixed content
	    out.write(" mixed=\"true\"");
	    break;

	default :
	    throw new RuntimeException(
		"internal error: unexpected content type "+ contentType);
	}

	out.write(">\n");

	int attDeclCount = cmplxType.getAttributeDeclarationCount();

	// EMPTY content writes no particle, only attributes; element-only and mixed content both write
	// their particle here.
	switch (contentType) {
	case ComplexType.ELEMENT_ONLY :
	case ComplexType.MIXED :
	    {
		Particle particle = cmplxType.getParticle();

		// A complexType's content must be a model group, so a single ELEMENT or WILDCARD particle
		// is wrapped in xs:sequence and indented to 6. Grouping particles are written directly at
		// indent 4.
		switch (particle.getType()) {
		case SEQUENCE :
		case CHOICE :
		case ALL :
		    // Written without an enclosing sequence.
		    writeParticle(particle, 4, out);
		    break;

		default :
		    out.write("    <xs:sequence>\n");
		    writeParticle(particle, 6, out);
		    out.write("    </xs:sequence>\n");
		    break;
		}

		// A blank line separates the content model from the attributes, and only when attributes
		// follow.
		if (attDeclCount > 0) {
		    out.write('\n');
		}
	    }
	    break;

	default :
	    break;
	}

	AttributeDeclaration[] attDecls = 
	    new AttributeDeclaration[attDeclCount];

	int count = 0;
        for (Iterator e = cmplxType.getAttributeDeclarations();
		e.hasNext(); ++count) {

	    attDecls[count] = (AttributeDeclaration) e.next();
	}

	if (attDecls.length > 1) {
	    Arrays.sort(attDecls, attributeDeclarationCompare);
	}

	for (int i = 0; i < attDecls.length; ++i) {
	    AttributeDeclaration attDecl = attDecls[i];

	    // Whether an attribute is required comes from the complex type's attribute use, looked up
	    // by the declaration's name, not from the declaration itself.
	    writeAttributeDeclaration(attDecl,
		cmplxType.getAttributeUse(attDecl.getName()).isRequired(), out);
	}

	out.write("  </xs:complexType>\n");
	out.write("</xs:element>\n");
    }

    /**
     * Dispatches by particle type; sequence and choice writers call back here for their children.
     * Any type other than the four listed throws a RuntimeException.
     */
    private static void writeParticle (Particle particle, int indent, Writer out)
	throws IOException
    {
        switch (particle.getType()) {
	case SEQUENCE :
	    writeSequenceParticle((SequenceParticle) particle, indent, out);
	    break;

	case CHOICE :
	    writeChoiceParticle((ChoiceParticle) particle, indent, out);
	    break;

	case ELEMENT :
	    writeElementParticle((ElementParticle) particle, indent, out);
	    break;

	case WILDCARD :
	    writeWildcardParticle((WildcardParticle) particle, indent, out);
	    break;

	default :
	    throw new RuntimeException(
		"internal error: unexpected particle "+ particle.getType());
	}
    }

    private static void writeSequenceParticle (SequenceParticle particle,
	    int indent, Writer out)
	throws IOException
    {
	writeIndent(indent, out);
	out.write("<xs:sequence");
	writeOccurs(particle, out);
	out.write(">\n");

	Particle[] particles = particle.getParticles();

	for (int i = 0; i < particles.length; ++i) {
	    // Children go two spaces deeper than their group: a sequence at 4 puts its children at 6
	    // and grandchildren at 8.
	    writeParticle(particles[i], indent+2, out);
	}

	writeIndent(indent, out);
	out.write("</xs:sequence>\n");
    }

    private static void writeChoiceParticle (ChoiceParticle particle,
	    int indent, Writer out)
	throws IOException
    {
	writeIndent(indent, out);
	out.write("<xs:choice");
	writeOccurs(particle, out);
	out.write(">\n");

	Particle[] particles = particle.getParticles();

	for (int i = 0; i < particles.length; ++i) {
	    writeParticle(particles[i], indent+2, out);
	}

	writeIndent(indent, out);
	out.write("</xs:choice>\n");
    }

    private static void writeElementParticle (ElementParticle particle,
	    int indent, Writer out)
	throws IOException
    {
	writeIndent(indent, out);
	out.write("<xs:element ref=\"");
	// Only the local name is written; with a target namespace it resolves through the default
	// xmlns set in writeDTD.
	out.write(particle.getElementName().localPart);
	out.write("\"");
	writeOccurs(particle, out);
	out.write("/>\n");
    }
    
    private static void writeWildcardParticle (WildcardParticle particle,
	    int indent, Writer out)
	throws IOException
    {
	// Inaccurate but that's the best we can do with DTD.
	writeIndent(indent, out);
	// Any namespace is allowed, and matched elements must still be declared because
	// processContents is strict.
	out.write("<xs:any namespace=\"##any\" processContents=\"strict\"");
	writeOccurs(particle, out);
	out.write("/>\n");
    }

    private static void writeIndent (int indent, Writer out)
	throws IOException
    {
	// Writes one space per unit of indent; zero or a negative value writes nothing.
	for ( ; indent > 0; --indent) {
	    out.write(' ');
	}
    }
    
    private static void writeOccurs (Particle particle, Writer out)
	throws IOException
    {
	int minOccurs = particle.getMinOccurs();
	int maxOccurs = particle.getMaxOccurs();

	// XML Schema defaults both minOccurs and maxOccurs to 1, so that case is left implicit.
	// Otherwise both are written: min 0 and max 1 give minOccurs="0" maxOccurs="1".
	if (minOccurs == 1 && maxOccurs == 1) {
	    return;
	}

	out.write(" minOccurs=\"");
	out.write(Integer.toString(minOccurs));
	out.write("\" maxOccurs=\"");

	// -1 marks an unbounded maximum: min 1 and max -1 give minOccurs="1" maxOccurs="unbounded".
	if (maxOccurs == -1) {
	    out.write("unbounded");
	} else {
	    out.write(Integer.toString(maxOccurs));
	}

	out.write("\"");
    }
    
    private static void writeAttributeDeclaration (AttributeDeclaration attDecl,
	    boolean required, Writer out)
	throws IOException
    {
	Name name = attDecl.getName();
	String attName = name.localPart;
       
	boolean useRef = false;

	// The name is compared by reference against the three xml:* constants; matching attributes are
	// written as references to declarations in the imported XML namespace schema.
	if (name == Name.XML_SPACE ||
		name == Name.XML_LANG ||
		name == Name.XML_BASE) {

	    out.write("    <xs:attribute ref=\"xml:");
	    useRef = true;
	} else if  ("xmlns".regionMatches(true, 0, attName, 0, "xmlns".length())) {

	    // Don't generate this kind of attribute. XMLNS attributes are
	    // implicit.
	    return;
	} else {
	    // The preceding branch returns for every name that starts with xmlns in any letter case,
	    // such as xmlns or XMLNS:a; all other attributes are declared by name here.
	    out.write("    <xs:attribute name=\"");
	}

	out.write(attName);
	out.write("\"");

        // A default value becomes fixed or default depending on isFixedValue. It is escaped with
        // XMLText.escapeXML because it goes inside a quoted attribute, so a default a<b is written
        // as escaped text.
        Value defaultValue = attDecl.getDefaultValue();
	if (defaultValue != null) {
	    if (attDecl.isFixedValue()) {
		out.write(" fixed=\"");
	    } else {
		out.write(" default=\"");
	    }

	    out.write(XMLText.escapeXML(defaultValue.toString()));
	    out.write("\"");
	}

	if (required) {
	    out.write(" use=\"required\"");
	}

	// xml:* references stop here without a type, since their types come from xml.xsd.
	if (useRef) {
	    // xml:* attributes are defined elsewhere. They're just REF-ed.
	    out.write("/>\n");
	    return;
	}

	DataType dataType = attDecl.getDataType();
	String dataTypeName;

	// Each DTD attribute type maps to the XML Schema built-in type of the same name, and
	// StringType maps to string. Any other DataType aborts with a RuntimeException.
	if (dataType instanceof IDType) {
	    dataTypeName = "ID";
	} else if (dataType instanceof IDREFType) {
	    dataTypeName = "IDREF";
	} else if (dataType instanceof IDREFSType) {
	    dataTypeName = "IDREFS";
	} else if (dataType instanceof ENTITYType) {
	    dataTypeName = "ENTITY";
	} else if (dataType instanceof ENTITIESType) {
	    dataTypeName = "ENTITIES";
	} else if (dataType instanceof NMTOKENType) {
	    dataTypeName = "NMTOKEN";
	} else if (dataType instanceof NMTOKENSType) {
	    dataTypeName = "NMTOKENS";
	} else if (dataType instanceof NOTATIONType) {
	    dataTypeName = "NOTATION";
	} else if (dataType instanceof StringType) {
	    dataTypeName = "string";
	} else {
	    throw new RuntimeException(
		"internal error: unexpected DataType "+
		dataType.getClass().getName());
	}

	// Without an enumeration the built-in type is referenced directly. With one, an anonymous
	// simpleType restricts that base type.
	Value[] enumeration = dataType.getEnumeration();

	if (enumeration == null) {
	    out.write(" type=\"xs:");
	    out.write(dataTypeName);
	    out.write("\"/>\n");
	} else {
	    out.write(">\n");
	    out.write("      <xs:simpleType>\n");
	    out.write("        <xs:restriction base=\"xs:");
	    out.write(dataTypeName);
	    out.write("\">\n");

	    // Enumeration entries are written for NMTOKEN and NOTATION types. NOTATION values are
	    // QNameValue objects written by local part, so (gif|png) gives two entries, gif and png.
	    if (dataType instanceof NMTOKENType) {
		for (int i = 0; i < enumeration.length; ++i) {
		    String value = enumeration[i].toString();
		    out.write("          <xs:enumeration value=\"");
		    out.write(value);
		    out.write("\"/>\n");
		}
	    } else if (dataType instanceof NOTATIONType) {
		for (int i = 0; i < enumeration.length; ++i) {
		    String value = ((QNameValue) enumeration[i]).
			getName().localPart;
		    out.write("          <xs:enumeration value=\"");
		    out.write(value);
		    out.write("\"/>\n");
		}
	    }

	    out.write("        </xs:restriction>\n");
	    out.write("      </xs:simpleType>\n");
	    out.write("    </xs:attribute>\n");
	}
    }

//
// `main ...' and related functions.
//

    public static void main (final String[] args)
    {
	// The conversion runs in a separate thread.
	Thread t = new Thread() {
	    // The thread body just delegates to run with the captured arguments.
	    public void run() {
		DTDToXSD.run(args);
	    }
	};

	// main returns at once; the conversion continues on the started thread, and any System.exit in
	// run ends the whole process.
	t.start();
    }

    static void run (String[] args)
    {
	String targetNamespace = null;

	int i;
	// Options are read until the first argument that does not start with '-'. With -t urn:x a.dtd
	// b.xsd, i ends at 2, so dtdFile is a.dtd and xsdFile is b.xsd.
	for (i = 0; i < args.length; ++i) {
	    String arg = args[i];

	    if ("-t".equals(arg)) {
		if (i + 1 >= args.length) {
		    usage();
		}
		++i;
		// The namespace is trimmed, and a blank value becomes null, meaning no target namespace.
		targetNamespace = args[i].trim();
		if (targetNamespace.length() == 0) {
		    targetNamespace = null;
		}
	    } else if (arg.indexOf('-') == 0) {
		// Any other dash argument is an unknown option; usage exits, so the loop never continues
		// past it.
		usage();
	    } else {
		break;
	    }
	}

	// Two positional arguments are needed from i on; any beyond the second are ignored.
	if (i + 1 >= args.length) {
	    usage();
	}

	String dtdFile = args[i];
	String xsdFile = args[i+1];
	String xmlXSDFile;

	// A null DTD from loading exits with 2, and a failed conversion exits with 3.
	com.jclark.xml.parse.DTD jclarkDTD = loadDTD(dtdFile);
	if (jclarkDTD == null) {
	    System.exit(2);
	}

	DTD dtd = convertDTD(jclarkDTD, dtdFile);
	if (dtd == null) {
	    System.exit(3);
	}

	Writer out = null;

	try {
	    // The file is encoded as UTF8, matching the encoding declared in the XML declaration
	    // written below.
	    out = new BufferedWriter(new OutputStreamWriter(
		new FileOutputStream(xsdFile), "UTF8"));
	} catch (IOException e) {
	    System.err.println(
		"cannot create '"+ xsdFile +"': "+ e.getMessage());
	    System.exit(4);
	}

	Namespace namespace = null;	
	if (targetNamespace != null) {
	    namespace = Namespace.get(targetNamespace);
	}
    
	try {
	    out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
	    writeDTD(dtd, namespace, xmlAttributesSchemaDefaultLocation, out);
	    out.flush();
	    out.close();
	} catch (IOException e) {
	    System.err.println(
		"error writing '"+ xsdFile +"': "+ e.getMessage());
	    System.exit(5);
	}

	// xml.xsd goes in the directory of the output's absolute path, where the relative
	// schemaLocation written into the schema points; an existing file there is replaced.
	xmlXSDFile =
	    new File(new File(xsdFile).getAbsoluteFile().getParentFile(),
		     xmlAttributesSchemaDefaultLocation).getPath();

	try {
	    out = new OutputStreamWriter(
		new FileOutputStream(xmlXSDFile), "UTF8");
	} catch (IOException e) {
	    System.err.println(
		"cannot create '"+ xmlXSDFile +"': "+ e.getMessage());
	    System.exit(6);
	}
    
	try {
	    out.write(xmlAttributesSchema);
	    out.flush();
	    out.close();
	} catch (IOException e) {
	    System.err.println(
		"error writing '"+ xmlXSDFile +"': "+ e.getMessage());
	    System.exit(7);
	}

	// A .ent file, named from the output path with the extension ent, is written only when the
	// parsed DTD yields general entities.
	String geEntities = DTDUtil.getGeneralEntities(jclarkDTD);
	if (geEntities != null) {
	    String geEntFile =	FileUtil.setExtension(xsdFile, "ent");
	    
	    try {
		out = new OutputStreamWriter(
		    new FileOutputStream(geEntFile), "UTF8");
	    } catch (IOException e) {
		System.err.println(
		    "cannot create '"+ geEntFile +"': "+ e.getMessage());
		System.exit(8);
	    }

	    try {
		// A text declaration rather than a full XML declaration, so the file can be used as an
		// external entity.
		out.write("<?xml encoding='UTF-8'?>\n");
		out.write(geEntities);
		out.flush();
		out.close();
	    } catch (IOException e) {
		System.err.println(
		    "error writing '"+ geEntFile +"': "+ e.getMessage());
		System.exit(9);
	    }
	}
    }

    private static void usage ()
    {
	System.out.println(
"usage: java com.obdelio.xmledit.xsd.dtdtoxsd.DTDToXSD ?options? in_dtd_file out_xsd_file\n"+
"Options are:\n"+
"  -t <namespace> Use <namespace> as the target namespace\n"+
"      of the generated XML-Schema.\n"+
"      Default: none (generated schema has no target\n"+
"      namespace).\n"
);

	// Exits with status 1, so callers of usage never continue past it.
	System.exit(1);
    }

    private static com.jclark.xml.parse.DTD loadDTD (String fileName)
    {
	// A one-element array lets the anonymous handler store the DTD, since captured locals must be
	// final.
	final com.jclark.xml.parse.DTD[] dtds =
	    new com.jclark.xml.parse.DTD[1];

	Parser parser = new ParserImpl();
	parser.setApplication(new ApplicationImpl() {
	    public void endProlog (EndPrologEvent event)
		throws IOException
	    {
		dtds[0] = event.getDTD();
	    }
	});

	// A tiny wrapper document whose DOCTYPE points at the DTD file's URL makes the parser read the
	// file as its external subset. The DTD then arrives in the endProlog event before the empty
	// root element.
	StringBuffer data = new StringBuffer();
	data.append("<?xml version='1.0' encoding='UTF-8' ?>\n");
	data.append("<!DOCTYPE dummy SYSTEM '"+
	    EntityManagerImpl.fileToURL(new File(fileName)) +
	    "' >\n");
	data.append("<dummy/>\n");

	ByteArrayInputStream in = null;
	try {
	    in = new ByteArrayInputStream(data.toString().getBytes("UTF8"));
	} catch (UnsupportedEncodingException e) {
	    // Not likely, never mind.
	}

	// The in-memory entity needs a location; a file named bytes in the current directory serves as
	// its base URL.
	URL url = FileUtil.fileToURL(new File("bytes"));

	OpenEntity entity = new OpenEntity(in, url.toExternalForm(), url);
	
	try {
	    parser.parseDocument(entity);
	} catch (IOException e) {
	    System.err.println("cannot load '"+
		fileName +"': "+ e.getMessage());
	    return null;
	}	

	// Null if parsing never reached endProlog; run then exits with status 2.
	return dtds[0];
    }

    private static DTD convertDTD (com.jclark.xml.parse.DTD jclarkDTD,
	    String dtdFile)
    {
	// A DTD without element declarations cannot become a schema; returning null makes run exit
	// with status 3.
	if (! DTDUtil.isGrammar(jclarkDTD)) {
	    System.err.println(
		"DTD '"+ dtdFile +"' does not declare any element");
	    return null;
	}

	DTDLoaderImpl loader = new DTDLoaderImpl();

	DTD dtd = loader.load(jclarkDTD);

	// Errors and warnings are printed, but the loaded DTD is returned whatever they contain.
	reportDTDErrors(loader, dtdFile);
	return dtd;
    }

    private static void reportDTDErrors (DTDLoaderImpl loader, String dtdFile)
    {
	String[] errors = loader.getErrors();
	// Each message is printed as the file name, then :E::: for errors or :W::: for warnings, then
	// the text.
	if (errors.length > 0) {
	    for (int i = 0; i < errors.length; ++i) {
		System.err.print(dtdFile);
		System.err.print(":E::: ");
		System.err.println(errors[i]);
	    }
	}

	String[] warnings = loader.getWarnings();
	if (warnings.length > 0) {
	    for (int i = 0; i < warnings.length; ++i) {
		System.err.print(dtdFile);
		System.err.print(":W::: ");
		System.err.println(warnings[i]);
	    }
	} else {
	    // The trailing blank line is printed only when there are warnings; errors alone end
	    // without it.
	    return;
	}

	System.err.println();
    }
}
