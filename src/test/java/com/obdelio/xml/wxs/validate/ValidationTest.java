/*
 * Tests the XML Schema checker by writing schema and instance text to temporary files, loading the
 * schema through WXSLoaderImpl and checking documents against it, and tests the HTML documentation
 * generator on the same loaded schemas. The helpers form one chain: write gives each string its
 * own file, loadSchema fails the test at once on any load error, and check reduces the diagnostics
 * to sorted "element-label constraint" strings, so expected lists do not depend on report order.
 * JUnit makes a new instance per test, so the file counter and the temporary folder start afresh
 * in each test.
 */
package com.obdelio.xml.wxs.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest
{
    /**
     * JUnit creates this folder before each test and deletes it, with everything written by write,
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An order needs one or more item elements followed by an optional note, plus a required id of
     * type ID. Each item needs a sku matching three upper-case letters, a hyphen and three digits
     * ("ABC-123" matches, "abc" does not), may have a qty that must be a positive integer (so "0"
     * fails), and may have an order attribute that must name an existing ID.
     */
    private static final String ORDER_SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" +
        "  <xs:element name='order'>\n" +
        "    <xs:complexType>\n" +
        "      <xs:sequence>\n" +
        "        <xs:element name='item' type='itemType' maxOccurs='unbounded'/>\n" +
        "        <xs:element name='note' type='xs:string' minOccurs='0'/>\n" +
        "      </xs:sequence>\n" +
        "      <xs:attribute name='id' type='xs:ID' use='required'/>\n" +
        "    </xs:complexType>\n" +
        "  </xs:element>\n" +
        "  <xs:complexType name='itemType'>\n" +
        "    <xs:attribute name='sku' type='skuType' use='required'/>\n" +
        "    <xs:attribute name='qty' type='xs:positiveInteger'/>\n" +
        "    <xs:attribute name='order' type='xs:IDREF'/>\n" +
        "  </xs:complexType>\n" +
        "  <xs:simpleType name='skuType'>\n" +
        "    <xs:restriction base='xs:string'>\n" +
        "      <xs:pattern value='[A-Z]{3}-[0-9]{3}'/>\n" +
        "    </xs:restriction>\n" +
        "  </xs:simpleType>\n" +
        "</xs:schema>\n";

    /**
     * Numbers the files of the current test: the first call writes file1.xml, the next file2.xml,
     * so newFile never meets an existing name.
     */
    private int count;

    private File write(String content)
        throws Exception
    {
        File file = tmp.newFile("file" + (++count) + ".xml");
        // The text is written as UTF-8, the encoding an XML parser assumes when a file has no
        // declaration.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        out.write(content);
        // Closing flushes the writer; the file must be complete before the loader reads it.
        out.close();
        return file;
    }

    /**
     * Each pair maps a target namespace, or null for none, to a schema URL. Asserting that there
     * are no load errors makes a faulty schema fail here rather than show up later as puzzling
     * diagnostics.
     */
    private SubDocumentType loadSchema(NamespaceURLPair... pairs)
    {
        WXSLoaderImpl loader = new WXSLoaderImpl();
        SubDocumentType schema = loader.loadSubDocumentType(pairs, null);
        assertEquals(0, loader.getLoadErrors().length);
        assertNotNull(schema);
        return schema;
    }

    private SubDocumentType loadSchema(String content)
        throws Exception
    {
        // The inline schemas declare no targetNamespace, hence the null namespace.
        return loadSchema(new NamespaceURLPair(null, write(content).toURI().toURL()));
    }

    /**
     * Returns "element-label constraint" for each diagnostic, sorted.
     */
    private List<String> check(SubDocumentType schema, String xml)
        throws Exception
    {
        Document doc = new DocumentLoader().load(write(xml));
        Diagnostic[] diagnostics = schema.checkDocument(doc.getRootElement());

        List<String> list = new ArrayList<String>();
        for (Diagnostic d : diagnostics) {
            // The cast assumes every diagnostic is a ValidationError; a test whose document gives
            // another kind of diagnostic reads the array directly instead, as the ID test does.
            ValidationError e = (ValidationError) d;
            list.add(e.getDiagnosedElement().getLabel() + " " + e.constraint);
        }
        // Sorting puts "/order cvc-complex-type" before "/order cvc-complex-type.2.4", and equal
        // strings stay in the list twice, as in the two cvc-attribute.3 entries below.
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void structureAndDataErrors()
        throws Exception
    {
        SubDocumentType schema = loadSchema(ORDER_SCHEMA);
        assertEquals(SchemaKind.WXS, schema.getSchemaKind());

        // A fully valid order gives an empty list: the sku matches the pattern, qty 2 is positive,
        // and order="o1" refers to the root's own id. In the third case below, the missing id on
        // order and the missing sku on item each give cvc-complex-type.4, and the foreign ns:a
        // attribute gives cvc-complex-type.3.
        assertEquals(new ArrayList<String>(), check(schema,
            "<order id='o1'><item sku='ABC-123' qty='2' order='o1'/>" +
            "<note>x</note></order>"));

        // A bad sequence (item after note), an unknown child, a value not
        // matching the pattern and a value below the minimum.
        assertEquals(Arrays.asList(
                         "/order cvc-complex-type",
                         "/order cvc-complex-type.2.4",
                         "/order/item cvc-attribute.3",
                         "/order/item cvc-attribute.3"),
                     check(schema,
            "<order id='o1'><item sku='abc' qty='0'/><note/>" +
            "<item sku='ABC-123'/><foo/></order>"));

        // Required attributes, a foreign attribute, child elements in a
        // simple type.
        assertEquals(Arrays.asList(
                         "/order cvc-complex-type.4",
                         "/order/item cvc-complex-type.3",
                         "/order/item cvc-complex-type.4",
                         "/order/note cvc-type.3.1.2"),
                     check(schema,
            "<order><item xmlns:ns='urn:x' ns:a='1'/>" +
            "<note><b/></note></order>"));

        // "other" is not declared as a global element, so the root itself is reported with
        // cvc-type.1.
        assertEquals(Arrays.asList("/other cvc-type.1"),
                     check(schema, "<other/>"));
    }

    @Test
    public void mixedIsKeptOverComplexContent()
        throws Exception
    {
        SubDocumentType schema = loadSchema(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:element name='p'><xs:complexType mixed='true'><xs:complexContent>" +
            "<xs:restriction base='xs:anyType'><xs:sequence>" +
            "<xs:element name='b' minOccurs='0'/></xs:sequence></xs:restriction>" +
            "</xs:complexContent></xs:complexType></xs:element></xs:schema>");
        // The mixed flag sits on the complexType while its complexContent restriction has none;
        // text around b is still accepted, so the flag must be kept when the restriction is built.
        assertEquals(new ArrayList<String>(), check(schema, "<p>text <b/> more</p>"));
    }

    @Test
    public void idsAreCheckedOnceTheStructureIsValid()
        throws Exception
    {
        SubDocumentType schema = loadSchema(ORDER_SCHEMA);

        // This document is structurally valid, but the first item refers to "o2", which no element
        // carries as an ID; the second item's "o1" resolves.
        Document doc = new DocumentLoader().load(write(
            "<order id='o1'><item sku='ABC-123' order='o2'/>" +
            "<item sku='ABC-124' order='o1'/></order>"));
        Diagnostic[] diagnostics = schema.checkDocument(doc.getRootElement());
        assertEquals(1, diagnostics.length);
        assertEquals(Diagnostic.BROKEN_IDREF,
                     diagnostics[0].getDiagnosticDetailId());
        // The detail values carry the unresolved reference itself.
        assertEquals(Arrays.asList("o2"), Arrays.asList(
                         diagnostics[0].getDiagnosticDetailValues()));

        // The same broken reference is not reported in an invalid document.
        assertEquals(Arrays.asList("/order/item cvc-attribute.3"),
                     check(schema,
            "<order id='o1'><item sku='ABC' order='o2'/></order>"));
    }

    @Test
    public void schemasOfSeveralNamespaces()
        throws Exception
    {
        // Schema a declares doc in urn:a; since elementFormDefault is qualified, doc is written
        // with a default namespace in the instance. Its content is a wildcard that accepts any
        // number of urn:b elements.
        File a = write(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'" +
            " targetNamespace='urn:a' elementFormDefault='qualified'>" +
            "<xs:element name='doc'><xs:complexType><xs:sequence>" +
            "<xs:any namespace='urn:b' maxOccurs='unbounded'/>" +
            "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        // Schema b declares para in urn:b as plain xs:string content.
        File b = write(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'" +
            " targetNamespace='urn:b'>" +
            "<xs:element name='para' type='xs:string'/></xs:schema>");

        SubDocumentType schema = loadSchema(
            new NamespaceURLPair(Namespace.get("urn:a"), a.toURI().toURL()),
            new NamespaceURLPair(Namespace.get("urn:b"), b.toURI().toURL()));
        // The target namespaces come back in the order in which the pairs were given.
        assertEquals(Arrays.asList(Namespace.get("urn:a"),
                                   Namespace.get("urn:b")),
                     Arrays.asList(schema.getTargetNamespaces()));

        // The %s slot lets one template produce both the valid document and the one with extra
        // content.
        String doc = "<doc xmlns='urn:a' xmlns:b='urn:b'>" +
            "<b:para>text</b:para>%s</doc>";
        // In the second document the nested b:para breaks the xs:string content of the outer one
        // (cvc-type.3.1.2), while the urn:c element matches no wildcard and is reported on doc.
        assertEquals(new ArrayList<String>(),
                     check(schema, String.format(doc, "")));
        // The wildcard is strict: the matched element is validated and an
        // element of another namespace is rejected.
        assertEquals(Arrays.asList("/doc cvc-complex-type",
                                   "/doc cvc-complex-type.2.4",
                                   "/doc/b:para cvc-type.3.1.2"),
                     check(schema, String.format(doc,
                         "<b:para><b:para/></b:para><x xmlns='urn:c'/>")));
    }

    @Test
    public void documentation()
        throws Exception
    {
        SubDocumentType schema = loadSchema(ORDER_SCHEMA);

        DocumentationGenerator generator = new DocumentationGenerator();
        generator.setContentMetaAdded(false);
        // The generator must be given the schema before generateAll writes the pages into the
        // folder.
        generator.initSubDocumentType(schema);
        File dir = tmp.newFolder("doc");
        generator.generateAll(dir);

        List<String> names = new ArrayList<String>(Arrays.asList(dir.list()));
        java.util.Collections.sort(names);
        // After sorting the five names, index.html comes first, namespaces.html third, and the
        // page of the order element, whose name starts with "order__", last.
        assertEquals(5, names.size());
        assertEquals("index.html", names.get(0));
        assertEquals("namespaces.html", names.get(2));
        assertTrue(names.get(4).startsWith("order__"));

        String page = new String(Files.readAllBytes(
                                     new File(dir, names.get(4)).toPath()),
                                 "UTF-8");
        // Stripping tags leaves the content model as plain text: maxOccurs unbounded with the
        // default minimum of 1 is shown as "+", and minOccurs 0 as "?". The page is passed as the
        // failure message so that it is printed when the check fails.
        assertTrue(page, page.replaceAll("<[^>]*>", "").contains(
                       "(item+ , note?)"));
    }

    @Test
    public void choicesWithEmptyOrPrefixBranches()
        throws Exception
    {
        // In r the second branch is an empty sequence, so an empty r is valid. In s the branch "a"
        // is a prefix of the branch "a b", so each a can only be resolved by the element that
        // follows it. Six children are three "a b" pairs, which uses up all three repetitions.
        SubDocumentType schema = loadSchema(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:element name='a'/><xs:element name='b'/>" +
            "<xs:element name='r'><xs:complexType><xs:choice>" +
            "<xs:element ref='a'/><xs:sequence/></xs:choice>" +
            "</xs:complexType></xs:element>" +
            "<xs:element name='s'><xs:complexType>" +
            "<xs:choice minOccurs='0' maxOccurs='3'><xs:element ref='a'/>" +
            "<xs:sequence><xs:element ref='a'/><xs:element ref='b'/>" +
            "</xs:sequence></xs:choice></xs:complexType></xs:element>" +
            "</xs:schema>");

        assertEquals(new ArrayList<String>(), check(schema, "<r/>"));
        assertEquals(new ArrayList<String>(),
                     check(schema, "<s><a/><b/><a/><b/><a/><b/></s>"));
    }

    @Test
    public void documentationShowsBoundedRange()
        throws Exception
    {
        DocumentationGenerator generator = new DocumentationGenerator();
        generator.setContentMetaAdded(false);
        generator.initSubDocumentType(loadSchema(
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:element name='r'><xs:complexType><xs:sequence>" +
            "<xs:element name='a' maxOccurs='3'/></xs:sequence>" +
            "</xs:complexType></xs:element></xs:schema>"));
        File dir = tmp.newFolder("doc");
        generator.generateAll(dir);

        // Every page is concatenated because the test does not depend on which file holds the
        // content model of r.
        String pages = "";
        for (File f : dir.listFiles())
            pages += new String(Files.readAllBytes(f.toPath()), "UTF-8");
        // With the default minOccurs of 1 and maxOccurs 3, the model reads a{1,3}.
        assertTrue(pages.replaceAll("<[^>]*>", "").contains("a{1,3}"));
    }
}
