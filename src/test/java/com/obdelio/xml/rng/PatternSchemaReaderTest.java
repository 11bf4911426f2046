/*
 * Checks that RELAX NG schemas read in XML syntax by SAXSchemaReader and in compact syntax by
 * CompactSchemaReader produce PatternSchema trees, and that the bundled schema for RELAX NG
 * accepts and rejects sample schemas. Each test writes its inputs into a temporary folder and
 * reads them through read(), which installs the shared error handler. It then walks the start
 * pattern with casts, using deref to step past RefPattern wrappers and name to print names as
 * {uri}local. The errors list is the shared state: reading adds to it, validate clears it before
 * each document, and tests assert whether it is empty.
 */
package com.obdelio.xml.rng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thaiopensource.relaxng.impl.AttributePattern;
import com.thaiopensource.relaxng.impl.BinaryPattern;
import com.thaiopensource.relaxng.impl.ChoicePattern;
import com.thaiopensource.relaxng.impl.CompactSchemaReader;
import com.thaiopensource.relaxng.impl.ElementPattern;
import com.thaiopensource.relaxng.impl.GroupPattern;
import com.thaiopensource.relaxng.impl.InterleavePattern;
import com.thaiopensource.relaxng.impl.OneOrMorePattern;
import com.thaiopensource.relaxng.impl.Pattern;
import com.thaiopensource.relaxng.impl.PatternSchema;
import com.thaiopensource.relaxng.impl.RefPattern;
import com.thaiopensource.relaxng.impl.SAXSchemaReader;
import com.thaiopensource.relaxng.impl.SimpleNameClass;
import com.thaiopensource.relaxng.impl.TokenDatatype;
import com.thaiopensource.relaxng.impl.ValuePattern;
import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.IncorrectSchemaException;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.Validator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * The pattern trees built by the replacement of Jing's pattern API (stubs/), and the RELAX NG
 * schema for RELAX NG schemas used by RNGSchemaForRNGSchema.
 */
public class PatternSchemaReaderTest
{
    /**
     * JUnit creates and deletes this folder around each test, so files written with the same name
     * never leak between tests, and relative hrefs such as inc.rng resolve next to main.rng.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds every error and fatal error reported while reading or validating; warnings are
     * dropped. JUnit 4 builds a new test instance per method, so each test starts with an empty
     * list.
     */
    private final List<SAXParseException> errors =
        new ArrayList<SAXParseException>();

    private final ErrorHandler errorHandler = new ErrorHandler() {
        public void warning(SAXParseException e) { }
        public void error(SAXParseException e) { errors.add(e); }
        // Records the error and then rethrows it, so processing stops and the exception leaves
        // read or validate and fails the test unless caught.
        public void fatalError(SAXParseException e) throws SAXParseException
        {
            errors.add(e);
            throw e;
        }
    };

    /**
     * Writes text as UTF-8 under the temporary root and returns the file, whose URI the caller
     * passes as a system id.
     */
    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // try-with-resources closes the writer before the method returns, so all text is flushed
        // to disk before a reader opens the file.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
                                                 "UTF-8")) {
            out.write(text);
        }
        return file;
    }

    /**
     * Only a system id is passed, so the reader opens the URI itself and can resolve includes
     * relative to it; the error handler reaches the reader through the property map.
     */
    private Schema read(SchemaReader reader, String systemId) throws Exception
    {
        PropertyMapBuilder b = new PropertyMapBuilder();
        ValidateProperty.ERROR_HANDLER.put(b, errorHandler);
        return reader.createSchema(new InputSource(systemId), b.toPropertyMap());
    }

    /**
     * Follows RefPattern links until the pattern is not a reference, so assertions see the defined
     * content; a pattern that is not a RefPattern is returned unchanged.
     */
    private static Pattern deref(Pattern p)
    {
        while (p instanceof RefPattern) {
            p = ((RefPattern) p).getPattern();
        }
        return p;
    }

    /**
     * Works only for element or attribute patterns with a SimpleNameClass; any other pattern makes
     * a cast throw and the test fail. Example: element item2 in namespace urn:x gives
     * "{urn:x}item2", attribute k without namespace gives "{}k".
     */
    private static String name(Pattern p)
    {
        // Any pattern that is not an ElementPattern is cast to AttributePattern.
        com.thaiopensource.xml.util.Name name = ((SimpleNameClass)
            ((p instanceof ElementPattern)?
             ((ElementPattern) p).getNameClass() :
             ((AttributePattern) p).getNameClass())).getName();
        return "{" + name.getNamespaceUri() + "}" + name.getLocalName();
    }

    @Test
    public void includeOverridesAndCombinesDefinitions() throws Exception
    {
        // inc.rng defines item as an empty item element and inline, with combine='choice', as a b
        // element holding text.
        write("inc.rng",
              "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>" +
              "<start><element name='doc'><ref name='item'/>" +
              "<ref name='inline'/></element></start>" +
              "<define name='item'><element name='item'><empty/></element>" +
              "</define>" +
              "<define name='inline' combine='choice'><element name='b'>" +
              "<text/></element></define></grammar>");
        // main.rng overrides item inside the include element and adds a second inline definition
        // that combines with the included one by choice.
        File main = write("main.rng",
              "<grammar xmlns='http://relaxng.org/ns/structure/1.0'" +
              " xmlns:a='http://relaxng.org/ns/compatibility/annotations/1.0'" +
              " ns='urn:x'>" +
              "<include href='inc.rng'><define name='item'>" +
              "<element name='item2'><attribute name='k' a:defaultValue='z'/>" +
              "</element></define></include>" +
              "<define name='inline' combine='choice'><element name='em'>" +
              "<text/></element></define></grammar>");

        // inc.rng is found because both files sit in the same temporary folder and href is
        // resolved against main's URI.
        PatternSchema schema = (PatternSchema)
            read(SAXSchemaReader.getInstance(), main.toURI().toString());
        ElementPattern doc = (ElementPattern) schema.getStartPattern();
        // Names of the included grammar inherit the ns of the include.
        assertEquals("{urn:x}doc", name(doc));

        // The content of doc is a group of its two refs: item first, then inline.
        GroupPattern content = (GroupPattern) doc.getContent();
        ElementPattern item =
            (ElementPattern) deref(content.getOperand1());
        // The define inside include replaces the included one, so the element is item2, not item.
        assertEquals("{urn:x}item2", name(item));
        AttributePattern k = (AttributePattern) item.getContent();
        // The grammar's ns attribute does not reach attribute names, so k keeps the empty
        // namespace.
        assertEquals("{}k", name(k));
        assertEquals("z", k.getDefaultValue());

        // Both combine='choice' definitions of inline merge into one choice: the included b as
        // first operand, main's em as second.
        ChoicePattern inline = (ChoicePattern) deref(content.getOperand2());
        assertEquals("{urn:x}b", name(inline.getOperand1()));
        assertEquals("{urn:x}em", name(inline.getOperand2()));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void readsCompactSyntax() throws Exception
    {
        File rnc = write("c.rnc",
              "namespace a = " +
              "\"http://relaxng.org/ns/compatibility/annotations/1.0\"\n" +
              "start = element doc { [ a:defaultValue = \"1\" ]" +
              " attribute n { \"  x \" }?, p+ }\n" +
              "p = element p { mixed { empty } }\n");

        // The compact syntax declares the annotations namespace with prefix a, so the bracketed
        // annotation becomes a default value.
        PatternSchema schema = (PatternSchema)
            read(CompactSchemaReader.getInstance(), rnc.toURI().toString());
        ElementPattern doc = (ElementPattern) schema.getStartPattern();
        // Content of doc is a group: the optional attribute n, then p+.
        GroupPattern content = (GroupPattern) doc.getContent();

        // optional = choice(p, empty)
        AttributePattern n = (AttributePattern)
            ((ChoicePattern) content.getOperand1()).getOperand1();
        // The annotation placed before the attribute sets its default value.
        assertEquals("1", n.getDefaultValue());
        // A quoted value with no datatype uses the built-in token type, which collapses
        // whitespace, so "  x " is stored as "x".
        ValuePattern value = (ValuePattern) n.getContent();
        assertSame(TokenDatatype.class, value.getDatatype().getClass());
        assertEquals("x", value.getValue());

        // p+ becomes a OneOrMorePattern whose operand refers to the p define, hence the deref.
        ElementPattern p = (ElementPattern) deref(
            ((OneOrMorePattern) content.getOperand2()).getOperand());
        // mixed { empty } is an interleave of the content with text.
        assertTrue(p.getContent() instanceof InterleavePattern);
    }

    @Test
    public void reportsIncorrectSchema() throws Exception
    {
        // The start refers to a define that does not exist, which makes the schema incorrect.
        File bad = write("bad.rng",
              "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>" +
              "<start><ref name='undefined'/></start></grammar>");
        // The reader reports the problem to the error handler and then throws
        // IncorrectSchemaException, which is why errors is non-empty in the catch block.
        try {
            read(SAXSchemaReader.getInstance(), bad.toURI().toString());
            fail("incorrect schema accepted");
        } catch (IncorrectSchemaException e) {
            assertFalse(errors.isEmpty());
        }
    }

    /**
     * Returns true when the document raised no errors: the list is cleared, the validator's
     * content handler receives the SAX events, and any reported error leaves an entry behind.
     */
    private boolean validate(Schema schema, String xml) throws Exception
    {
        errors.clear();
        PropertyMapBuilder b = new PropertyMapBuilder();
        ValidateProperty.ERROR_HANDLER.put(b, errorHandler);
        Validator validator = schema.createValidator(b.toPropertyMap());
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed because the schema matches elements by namespace URI;
        // without it no RELAX NG element would match.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(validator.getContentHandler());
        reader.parse(new InputSource(new java.io.StringReader(xml)));
        return errors.isEmpty();
    }

    @Test
    public void schemaForRelaxNGValidates() throws Exception
    {
        // The schema for RELAX NG schemas is read from the classpath and used like any other
        // schema.
        URL url = getClass().getResource(
            "/com/obdelio/xml/rng/validate/relaxng.rng");
        PatternSchema schema = (PatternSchema)
            read(SAXSchemaReader.getInstance(), url.toExternalForm());
        // The start pattern of that schema, once dereferenced, is a binary pattern such as a
        // choice between its top-level forms.
        assertTrue(deref(schema.getStartPattern()) instanceof BinaryPattern);

        String ns = " xmlns='http://relaxng.org/ns/structure/1.0'";
        // An element with a wildcard attribute name inside zeroOrMore, followed by text, is a
        // valid RELAX NG schema.
        assertTrue(validate(schema,
            "<element name='a'" + ns + "><zeroOrMore><attribute>" +
            "<anyName/></attribute></zeroOrMore><text/></element>"));
        // Foreign attributes and elements in another namespace are allowed, as are
        // combine='choice' on start and a param on data.
        assertTrue(validate(schema,
            "<grammar" + ns + " xmlns:x='urn:x' x:foo='1'>" +
            "<x:doc/><start combine='choice'><ref name='a'/></start>" +
            "<define name='a'><data type='int'><param name='minInclusive'>" +
            "0</param></data></define></grammar>"));
        // Wrong combine value, element without name, unknown element.
        assertFalse(validate(schema,
            "<grammar" + ns + "><start combine='group'><empty/></start>" +
            "</grammar>"));
        // An element pattern needs a name attribute or a name class child, so this one is
        // rejected.
        assertFalse(validate(schema, "<element" + ns + "><text/></element>"));
        // sequence is not an element of the RELAX NG namespace.
        assertFalse(validate(schema, "<sequence" + ns + "/>"));
    }
}
