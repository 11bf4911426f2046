/*
 * Tests RELAX NG schemas loaded as DocumentType objects by DocumentTypeLoader and applied to
 * documents read by LoadDocument. Covers checking instances (count, message and severity of each
 * diagnostic), load errors from incorrect schemas, and the element types found for elements.
 * Element types are examined through their Structure of Field and TextItem items, ID and IDREF
 * lookups, content types and new instances created for insertion, and the HTML pages of
 * DocumentationGenerator. SCHEMA and COMPACT_SCHEMA describe the same vocabulary in the two
 * syntaxes, and VALID and INVALID are instances of it, so the same expectations hold for either
 * schema file.
 */
package com.obdelio.xml.rng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.rng.validate.DocumentationGenerator;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentationGeneratorBase.PageInfo;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SingleDocumentType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.validate.TextItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RELAX NG schemas loaded by name through DocumentTypeLoader: validation of
 * instances, load errors, element types and their structure, documentation.
 */
public class RNGValidationTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * doc needs a decimal version, may have an ID, then needs title, then any number of para
     * (mixed text and b, with an optional IDREF), then an optional int count.
     */
    private static final String SCHEMA =
        "<grammar xmlns='http://relaxng.org/ns/structure/1.0'\n" +
        "  datatypeLibrary='http://www.w3.org/2001/XMLSchema-datatypes'>\n" +
        "  <start>\n" +
        "    <element name='doc'>\n" +
        "      <attribute name='version'><data type='decimal'/></attribute>\n" +
        "      <optional><attribute name='id'><data type='ID'/></attribute></optional>\n" +
        "      <element name='title'><text/></element>\n" +
        "      <zeroOrMore>\n" +
        "        <element name='para'>\n" +
        "          <optional><attribute name='ref'><data type='IDREF'/></attribute></optional>\n" +
        "          <mixed><zeroOrMore><element name='b'><text/></element></zeroOrMore></mixed>\n" +
        "        </element>\n" +
        "      </zeroOrMore>\n" +
        "      <optional><element name='count'><data type='int'/></element></optional>\n" +
        "    </element>\n" +
        "  </start>\n" +
        "</grammar>\n";

    /**
     * The same grammar as SCHEMA in compact syntax; validAndInvalidInstances expects identical
     * diagnostics from both.
     */
    private static final String COMPACT_SCHEMA =
        "datatypes xsd = 'http://www.w3.org/2001/XMLSchema-datatypes'\n" +
        "start = element doc {\n" +
        "  attribute version { xsd:decimal },\n" +
        "  attribute id { xsd:ID }?,\n" +
        "  element title { text },\n" +
        "  element para { attribute ref { xsd:IDREF }?, mixed { element b { text }* } }*,\n" +
        "  element count { xsd:int }?\n" +
        "}\n";

    /**
     * para's ref names d1, the id of doc, so the IDREF resolves.
     */
    private static final String VALID =
        "<doc version='1.0' id='d1'><title>T</title>" +
        "<para ref='d1'>Hello <b>world</b></para><count>3</count></doc>";

    /**
     * Five faults: version is not a decimal, title is missing before para, i is not allowed in
     * para, count is not an int, and ref names an ID that no element has.
     */
    private static final String INVALID =
        "<doc version='x'><para ref='nope'>Hello <i>world</i></para>" +
        "<count>three</count></doc>";

    /**
     * Writes text as UTF-8 into the temporary folder under the given name, so each test chooses
     * the file extension that goes with its schema text.
     */
    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file),
                                                 "UTF-8")) {
            out.write(text);
        }
        return file;
    }

    /**
     * Loads a document type from the single written file and fails the test on any load error or a
     * null result.
     */
    private DocumentType loadSchema(String name, String text) throws Exception
    {
        DocumentTypeLoader loader = new DocumentTypeLoader();
        DocumentType type = loader.loadDocumentType(
            new java.net.URL[] { write(name, text).toURI().toURL() }, null);
        // Load errors are collected in the loader rather than thrown, so they must be checked
        // here.
        assertEquals(0, loader.getLoadErrors().length);
        assertNotNull(type);
        return type;
    }

    private Document load(String name, String text) throws Exception
    {
        return LoadDocument.load(write(name, text));
    }

    @Test
    public void validAndInvalidInstances() throws Exception
    {
        // Each row pairs a file name with schema text; the same assertions then run against the
        // XML and the compact form.
        for (String[] schema : new String[][] {
                 { "s.rng", SCHEMA }, { "s.rnc", COMPACT_SCHEMA } }) {
            DocumentType type = loadSchema(schema[0], schema[1]);
            assertSame(SchemaKind.RNG, type.getSchemaKind());

            assertEquals(0, type.checkDocument(load("ok.xml", VALID)).length);

            Document doc = load("bad.xml", INVALID);
            Diagnostic[] diagnostics = type.checkDocument(doc);
            assertEquals(5, diagnostics.length);

            // Keys are the local name of the diagnosed element, with "-ref" added when the message
            // mentions IDREF, so the two diagnostics on para stay apart: the content error under
            // "para" and the dangling ref='nope' under "para-ref".
            HashMap<String, Diagnostic> byElement =
                new HashMap<String, Diagnostic>();
            for (Diagnostic d : diagnostics) {
                String key = d.getDiagnosedElement().getLocalName() + 
                    (d.getDiagnosticMessage().contains("IDREF")? "-ref" : "");
                byElement.put(key, d);
            }
            assertTrue(byElement.get("doc").getDiagnosticMessage()
                       .contains("version"));
            // para's diagnostic names title because title is required where para appears.
            assertTrue(byElement.get("para").getDiagnosticMessage()
                       .contains("title"));
            assertTrue(byElement.get("i").getDiagnosticMessage()
                       .contains("\"i\""));
            assertTrue(byElement.get("count").getDiagnosticMessage()
                       .contains("three"));
            // A dangling IDREF gets its own severity, not that of a content error.
            assertSame(Severity.INVALID_REFERENCE,
                       byElement.get("para-ref").getDiagnosticSeverity());

            // The same checks again: the validator is reset after each check.
            assertEquals(5, type.checkDocument(doc).length);
        }
    }

    @Test
    public void schemaErrorsAreLoadErrors() throws Exception
    {
        File file = write("bad.rng",
            "<grammar xmlns='http://relaxng.org/ns/structure/1.0'>\n" +
            "  <start><ref name='missing'/></start>\n" +
            "</grammar>\n");

        DocumentTypeLoader loader = new DocumentTypeLoader();
        // The type is null when the schema is incorrect; the reason is available from
        // getLoadErrors.
        SubDocumentType type = 
            loader.loadSubDocumentType(file.toURI().toURL(), null);

        assertNull(type);
        LoadError[] errors = loader.getLoadErrors();
        assertEquals(1, errors.length);
        // The reported line is that of the start element holding the bad ref.
        assertEquals(2, errors[0].getErrorLineNumber());
        assertTrue(errors[0].getErrorMessage().contains("missing"));
    }

    @Test
    public void elementTypesAndStructure() throws Exception
    {
        DocumentType type = loadSchema("s.rng", SCHEMA);
        Document doc = load("ok.xml", VALID);
        Element root = doc.getRootElement();
        // Child 0 of doc is title, so child 1 is the para.
        Element para = root.getChildElement(1);
        Element b = para.getFirstChildElement();

        ElementType paraType = type.getElementType(para);
        assertNotNull(paraType);
        assertNotNull(type.getElementType(b));

        // The structure of para: its attribute and its child nodes, in order.
        Structure structure = new Structure();
        // getStructure fills the given Structure and returns true when it could describe the
        // element.
        assertTrue(paraType.getStructure(para, false, structure));
        // para has a single attribute field, the optional ref.
        assertEquals(1, structure.attributeFieldCount);
        assertEquals(Name.get("ref"), structure.attributeNames[0]);
        // The mixed zeroOrMore b gives two child items: the text item, then the field for b.
        assertEquals(2, structure.childNodeItemCount);
        assertSame(TextItem.INSTANCE, structure.childNodeItems[0]);
        Field bField = (Field) structure.childNodeItems[1];
        assertEquals(Name.get("b"), bField.getFieldName());

        // Mixed content: text and b in any order, but no title.
        Field[] noFields = new Field[0];
        // Mixed content accepts b, text, b in that order, with no attribute fields.
        assertTrue(paraType.checkElementStructure(
            noFields, 0, new Item[] { bField, TextItem.INSTANCE, bField }, 3));
        // The same Structure object is refilled for doc, replacing para's items.
        ElementType rootType = type.getElementType(root);
        assertTrue(rootType.getStructure(root, false, structure));
        // The first child item of doc is the field for title.
        Field titleField = (Field) structure.childNodeItems[0];
        // title is not in para's content model, so the check fails.
        assertFalse(paraType.checkElementStructure(
            noFields, 0, new Item[] { titleField }, 1));

        // doc requires its version attribute and its title, in this order.
        Field version = structure.attributeFields[
            structure.attributeNames[0] == Name.get("version")? 0 : 1];
        // title followed by the next child item of doc.
        Item[] content = { titleField, structure.childNodeItems[1] };
        // With version present and title first the structure is accepted.
        assertTrue(rootType.checkStructure(
            new Field[] { version }, 1, content, 2));
        // Without the required version attribute the same children are rejected.
        assertFalse(rootType.checkStructure(noFields, 0, content, 2));
        // Swapping the two child items breaks the required order.
        assertFalse(rootType.checkStructure(
            new Field[] { version }, 1, new Item[] { content[1], content[0] }, 2));

        // An element not allowed there has no type.
        Element wrong = load("bad.xml", INVALID).getRootElement()
            .getFirstChildElement().getFirstChildElement();
        // In INVALID, doc's first child is para (title is missing) and para's first child is i,
        // which the schema does not allow there.
        assertNull(type.getElementType(wrong));

        // IDs.
        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        // Only doc carries an ID attribute in VALID, so the map gets one entry, keyed by the value
        // d1.
        type.collectIds(root, ids);
        assertEquals(1, ids.size());
        assertSame(root, ids.get("d1").elements[0]);
        // findElementById returns an array of matches, or null when no element has that ID.
        assertSame(root, type.findElementById(root, "d1", true)[0]);
        assertNull(type.findElementById(root, "d2", true));
        List<com.obdelio.xml.validate.IdRefItem> refs =
            new ArrayList<com.obdelio.xml.validate.IdRefItem>();
        // The one IDREF in VALID is on para, which is reported as the referring element.
        type.collectIdRefs(root, refs);
        assertEquals(1, refs.size());
        assertSame(para, refs.get(0).element);
    }

    @Test
    public void sameNameFieldsAreToldApartByTheirContent() throws Exception
    {
        // Two item alternatives share a name and are told apart only by the kind value and their
        // child element.
        DocumentType type = loadSchema("items.rnc",
            "start = element list {\n" +
            "  (element item { attribute kind { 'a' }, element x { empty } } |\n" +
            "   element item { attribute kind { 'b' }, element y { empty } })*\n" +
            "}\n");
        Element root = load("items.xml",
            "<list><item kind='b'><y/></item><item kind='a'><x/></item></list>")
            .getRootElement();

        // The second item is looked up before the first, so each answer depends on its own
        // element's content, not on an earlier lookup.
        ElementType second = type.getElementType(root.getChildElement(1));
        ElementType first = type.getElementType(root.getChildElement(0));
        assertNotNull(first);
        assertNotNull(second);
        // The first item has kind='b' and child y, so it matches the second alternative, whose
        // child field is y.
        assertEquals(Name.get("y"), first.getChildElementFields()[0].getFieldName());
        assertEquals(Name.get("x"), second.getChildElementFields()[0].getFieldName());
    }

    /**
     * A DocBook 5 para: a choice of link attributes and an optional info before its mixed
     * content. It is mixed, and an inserted one holds the text node that the caret goes into.
     */
    @Test
    public void contentAfterAttributeChoiceAndOptionalElementIsMixed() throws Exception
    {
        // para may start with one of two attributes and an optional info, then any mix of text and
        // b.
        DocumentType type = loadSchema("para.rnc",
            "start = element doc { para* }\n" +
            "para = element para {\n" +
            "  (attribute linkend { text } | attribute href { text })?,\n" +
            "  element info { empty }?,\n" +
            "  (text | element b { attribute linkend { text }?, text })*\n" +
            "}\n");
        Element para = load("para.xml", "<doc><para>One <b>two</b></para></doc>")
            .getRootElement().getFirstChildElement();

        ElementType paraType = type.getElementType(para);
        // Despite the attribute choice and optional info before it, para's content type is MIXED2.
        assertSame(ContentType.MIXED2, paraType.getElementContentType());
        // The created element holds a single text node and no other child.
        Element inserted = paraType.createInstance(para.getName(), 29);
        assertEquals(1, inserted.getChildCount());
        assertSame(Node.Type.TEXT, inserted.getFirstChild().getType());
    }

    /** Edit > Insert After a DocBook 5 listitem: its para holds the text node for the caret. */
    @Test
    public void insertedElementsMixedChildHoldsText() throws Exception
    {
        // listitem needs at least one para, and para is mixed.
        DocumentType type = loadSchema("list.rnc",
            "start = element list {\n" +
            "  element listitem { element para { (text | element b { text })* }+ }+\n" +
            "}\n");
        Element item = load("list.xml", "<list><listitem><para>One</para></listitem></list>")
            .getRootElement().getFirstChildElement();

        // The new listitem is created with its required para, which in turn holds a text node.
        Element inserted = type.getElementType(item).createInstance(item.getName(), 29);
        Element para = inserted.getFirstChildElement();
        assertEquals(1, para.getChildCount());
        assertSame(Node.Type.TEXT, para.getFirstChild().getType());
    }

    @Test
    public void attributeDefaultValueBesideChoiceOfNames() throws Exception
    {
        // An attribute with a default value annotation sits beside an element whose name class is
        // the choice a | b.
        DocumentType type = loadSchema("names.rnc",
            "namespace a = 'http://relaxng.org/ns/compatibility/annotations/1.0'\n" +
            "start = element doc { [ a:defaultValue = 'x' ] attribute kind { text }?,\n" +
            "  element a | b { text }* }\n");
        // Both b and a match the name class choice, so the document gets no diagnostics.
        assertEquals(0, type.checkDocument(load("names.xml", "<doc><b/><a/></doc>")).length);
    }

    @Test
    public void documentation() throws Exception
    {
        DocumentType type = loadSchema("s.rng", SCHEMA);
        Document doc = load("ok.xml", VALID);

        DocumentationGenerator generator = new DocumentationGenerator();
        // Annotated output is turned on before the generator is initialised with the schema.
        generator.setAnnotated(true);
        // The cast fails unless the loader returned a SingleDocumentType; its subDocumentType is
        // what the generator reads.
        generator.initSubDocumentType(
            ((SingleDocumentType) type).subDocumentType);

        PageInfo info = new PageInfo();
        // The index page links to each element page, para among them.
        generator.generateIndexPage(info);
        assertTrue(info.html.contains(">para</a>"));

        // generateElementPage fills info with the title and HTML and returns true for a known
        // element type.
        assertTrue(generator.generateElementPage(
            type.getElementType(doc.getRootElement().getChildElement(1)), info));
        assertEquals("Element para", info.title);
        // Parent and child links, and the element created by the editor.
        assertTrue(info.html.matches("(?s).*<a href='doc__[0-9a-z]+\\.html'>doc</a>.*"));
        assertTrue(info.html.matches("(?s).*<a href='b__[0-9a-z]+\\.html'>b</a>.*"));
        // The example instance is shown as escaped markup: a para holding one text node.
        assertTrue(info.html.contains("&lt;para&gt;#text&lt;/para&gt;"));

        assertTrue(generator.generateElementPage(
            type.getElementType(doc.getRootElement()), info));
        // version is required (bold), id is not.
        assertTrue(info.html.contains("<b>version</b>"));
        // An optional attribute is printed in a plain cell.
        assertTrue(info.html.contains("<td>id</td>"));
    }
}
