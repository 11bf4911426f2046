/*
 * Tests the DTD-to-schema converter from start to finish. Each test writes a DTD into a temporary
 * folder, runs DTDToXSD.run on it and loads the written schema through WXSLoaderImpl. It then
 * validates small instance documents against that schema and compares the sorted "element
 * constraint" strings of the diagnostics. The error-exit test instead starts a child JVM with the
 * test's class path, so the converter's exit code and combined output can be read without ending
 * the test JVM. The instances, the schema and the entity file that the test reads back all live in
 * the rule's temporary folder, which is also the child process's working directory.
 */
package com.obdelio.xmledit.xsd.dtdtoxsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.load.WXSLoaderImpl;
import com.obdelio.xml.wxs.validate.ValidationError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converts a DTD to an XML Schema as the command line does, then validates
 * instances against the schema written. The error exits run in a separate
 * JVM (they end with System.exit).
 */
public class DTDToXSDTest
{
    /**
     * The folder is created fresh for each test and deleted after it, so every test can reuse the
     * names lib.dtd and lib.xsd.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The DTD covers a parameter entity used in a mixed content model, general entities with
     * character references, sequence, choice, optional and repeated particles, EMPTY and ANY
     * elements, and ID, IDREF, IDREFS, NMTOKEN, enumerated and fixed attributes; the instances
     * below exercise each of these.
     */
    private static final String DTD =
        "<!ENTITY % inline '#PCDATA|em|ref'>\n" +
        "<!ENTITY product 'ObdeLio'>\n" +
        "<!ENTITY quoted '&#169; &quot;Us&quot; 100&#37;'>\n" +
        "<!ELEMENT library (title, (book | magazine)+, note?)>\n" +
        "<!ATTLIST library xml:lang NMTOKEN #IMPLIED\n" +
        "                  version CDATA #FIXED '1.0'>\n" +
        "<!ELEMENT title (#PCDATA)>\n" +
        "<!ELEMENT book (title, author*, para*)>\n" +
        "<!ATTLIST book id ID #REQUIRED\n" +
        "               kind (novel|essay) 'novel'>\n" +
        "<!ELEMENT magazine (title, issue)>\n" +
        "<!ATTLIST magazine id ID #REQUIRED related IDREFS #IMPLIED>\n" +
        "<!ELEMENT author (#PCDATA)>\n" +
        "<!ELEMENT issue EMPTY>\n" +
        "<!ATTLIST issue number NMTOKEN #REQUIRED>\n" +
        "<!ELEMENT para (%inline;)*>\n" +
        "<!ELEMENT em (#PCDATA)>\n" +
        "<!ELEMENT ref EMPTY>\n" +
        "<!ATTLIST ref to IDREF #REQUIRED>\n" +
        "<!ELEMENT note ANY>\n";

    /**
     * Writes the content as UTF-8 under the temporary folder, replacing any file of that name, and
     * returns the file so it can be passed on as a path or loaded.
     */
    private File write(String name, String content)
        throws IOException
    {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Reads the whole file as UTF-8, for checking generated text such as the entity file or the
     * schema.
     */
    private static String read(File file)
        throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()),
                          StandardCharsets.UTF_8);
    }

    /**
     * Loads one schema for the given namespace, with "" meaning no namespace, and fails the test
     * if the loader reports any error or returns no schema.
     */
    private static SubDocumentType loadSchema(String namespace, File xsd)
        throws Exception
    {
        WXSLoaderImpl loader = new WXSLoaderImpl();
        SubDocumentType schema = loader.loadSubDocumentType(
            new NamespaceURLPair[] {
                new NamespaceURLPair(Namespace.get(namespace),
                                     xsd.toURI().toURL())
            }, null);
        // Checking the errors first puts the loader's messages into the failure, rather than only
        // a null schema.
        assertEquals(Arrays.toString(loader.getLoadErrors()),
                     0, loader.getLoadErrors().length);
        assertNotNull(schema);
        return schema;
    }

    /**
     * Returns "element constraint" for each diagnostic, sorted.
     */
    private List<String> check(SubDocumentType schema, String name, String xml)
        throws Exception
    {
        // The instance is written to a file before it is loaded, so that relative references in
        // its DOCTYPE, such as lib.ent, resolve inside the temporary folder.
        Document doc = new DocumentLoader().load(write(name, xml));
        List<String> list = new ArrayList<String>();
        for (Diagnostic d : schema.checkDocument(doc.getRootElement())) {
            // Each diagnostic is cast to ValidationError; its constraint names the rule that was
            // broken, for example cvc-id.2 for a duplicate ID.
            list.add(d.getDiagnosedElement().getLocalName() + " " +
                     ((ValidationError) d).constraint);
        }
        // Sorting makes the comparison independent of the order in which the checker reports its
        // diagnostics.
        Collections.sort(list);
        return list;
    }

    @Test
    public void convertedSchemaValidatesInstances()
        throws Exception
    {
        File dtd = write("lib.dtd", DTD);
        File xsd = new File(tmp.getRoot(), "lib.xsd");
        // The arguments are the input DTD, then the output schema, as on the command line; this
        // in-process call is expected to succeed, because an error exit would end the test JVM.
        DTDToXSD.run(new String[] { dtd.getPath(), xsd.getPath() });

        // The general entities go to lib.ent, escaped so that they read
        // back to the same replacement text.
        String entities = read(new File(tmp.getRoot(), "lib.ent"));
        // The DTD's value for quoted has the replacement text "© &quot;Us&quot; 100%", because
        // character references expand at declaration and &quot; does not. Writing &#38;quot; keeps
        // that &quot; as text when it is read again, so the entity still expands to a quote
        // character; % stays escaped as &#37;.
        assertTrue(entities, entities.contains(
            "<!ENTITY quoted \"\u00a9 &#38;quot;Us&#38;quot; 100&#37;\">"));

        // The first schema was converted without -t, so it has no target namespace and is loaded
        // under the empty namespace.
        SubDocumentType schema = loadSchema("", xsd);

        // The internal subset brings in lib.ent through a parameter entity, so that &product; and
        // &quoted; in the instance are declared.
        String prolog =
            "<!DOCTYPE library [<!ENTITY % lib SYSTEM 'lib.ent'> %lib;]>\n";
        // A valid instance: version equals the fixed value, b2 leaves out kind, the IDREF and
        // IDREFS name existing IDs, and note holds mixed content as ANY allows.
        assertEquals(Collections.emptyList(), check(schema, "ok.xml",
            prolog +
            "<library xml:lang='en' version='1.0'><title>&product;</title>" +
            "<book id='b1' kind='essay'><title>&quoted;</title>" +
            "<author>A</author><para>See <em>this</em>, <ref to='m1'/>.</para>" +
            "</book>" +
            "<magazine id='m1' related='b1'><title>M</title>" +
            "<issue number='42'/></magazine>" +
            "<book id='b2'><title>B</title></book>" +
            "<note>any <em>thing</em></note></library>"));

        // Fixed value, enumeration, sequence (issue missing), choice (no
        // book or magazine), mixed content without its elements.
        assertEquals(Arrays.asList(
                         "book cvc-attribute.3",
                         "library cvc-attribute.4",
                         "magazine cvc-complex-type.2.4",
                         "para cvc-complex-type",
                         "para cvc-complex-type.2.4"),
                     check(schema, "bad.xml",
            "<library version='2.0'><title>T</title>" +
            "<book id='b1' kind='comic'><title>X</title>" +
            "<para><title>no</title></para></book>" +
            "<magazine id='m1'><title>Y</title></magazine></library>"));

        // ID and IDREF.
        assertEquals(Arrays.asList("book cvc-id.2", "ref cvc-id.1"),
                     check(schema, "ids.xml",
            "<library><title>T</title>" +
            "<book id='b1'><title>X</title><para><ref to='none'/></para></book>" +
            "<book id='b1'><title>Y</title></book></library>"));
    }

    /**
     * Both runs write the same lib.xsd, so the second run replaces the schema that the first one
     * wrote.
     */
    @Test
    public void targetNamespaceOption()
        throws Exception
    {
        File dtd = write("lib.dtd", DTD);
        File xsd = new File(tmp.getRoot(), "lib.xsd");

        // A blank namespace is no namespace.
        DTDToXSD.run(new String[] { "-t", " ", dtd.getPath(), xsd.getPath() });
        // The schema from the first run is checked as text: a value made only of whitespace must
        // leave no targetNamespace attribute at all.
        assertTrue(!read(xsd).contains("targetNamespace"));

        DTDToXSD.run(new String[] { "-t", "urn:lib", dtd.getPath(),
                                    xsd.getPath() });
        // The schema is now loaded under urn:lib, so the instance has to put its elements in that
        // namespace through its default namespace declaration.
        SubDocumentType schema = loadSchema("urn:lib", xsd);
        assertEquals(Collections.emptyList(), check(schema, "ns.xml",
            "<library xmlns='urn:lib' xml:lang='fr'><title>T</title>" +
            "<magazine id='m1'><title>M</title><issue number='1'/></magazine>" +
            "</library>"));
    }

    /**
     * Each case runs the converter in a child JVM and checks its exit code: 1 for usage errors, 2
     * when the DTD cannot be loaded, 3 when it declares no element or its loader reports messages,
     * and 4 when the output cannot be created.
     */
    @Test
    public void errorExits()
        throws Exception
    {
        File dtd = write("lib.dtd", DTD);
        String xsd = new File(tmp.getRoot(), "lib.xsd").getPath();

        // With no arguments the output begins with the usage text.
        Result r = run();
        assertEquals(1, r.code);
        assertTrue(r.output, r.output.startsWith("usage:"));
        // An unknown option is also a usage error, even when both files are given.
        assertEquals(1, run("-x", dtd.getPath(), xsd).code);

        r = run(new File(tmp.getRoot(), "none.dtd").getPath(), xsd);
        assertEquals(r.output, 2, r.code);
        assertTrue(r.output, r.output.startsWith("cannot load"));

        // A DTD holding only an entity declaration loads, but it gives no element to convert.
        r = run(write("e.dtd", "<!ENTITY e 'x'>\n").getPath(), xsd);
        assertEquals(r.output, 3, r.code);
        assertTrue(r.output, r.output.contains("does not declare any element"));

        // The loader's errors and warnings are reported, the DTD is not
        // converted.
        File bad = write("bad.dtd", "<!ELEMENT a (b)>\n<!ATTLIST a i ID 'x'>\n");
        // Each loader message is expected to begin with the DTD path and a severity letter, E for
        // errors or W for warnings.
        r = run(bad.getPath(), xsd);
        assertEquals(r.output, 3, r.code);
        assertTrue(r.output, r.output.contains(bad.getPath() + ":E::: "));
        assertTrue(r.output, r.output.contains(bad.getPath() + ":W::: "));

        // The folder "no" does not exist under the temporary root, so the schema file cannot be
        // created there.
        r = run(dtd.getPath(), new File(tmp.getRoot(), "no/lib.xsd").getPath());
        assertEquals(r.output, 4, r.code);
        assertTrue(r.output, r.output.startsWith("cannot create"));
    }

    /**
     * Holds the child's exit status and its standard output and error, read as one stream.
     */
    private static class Result
    {
        int code;
        String output;
    }

    /**
     * Starts the java launcher of the running JVM's home with the same class path in headless
     * mode, so the converter's main may call System.exit without ending the test JVM.
     */
    private Result run(String... args)
        throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            DTDToXSD.class.getName()));
        cmd.addAll(Arrays.asList(args));

        // Merging standard error into standard output lets one read drain both streams, so the
        // child cannot block on a full error pipe.
        Process process = new ProcessBuilder(cmd)
            .directory(tmp.getRoot()).redirectErrorStream(true).start();
        Result r = new Result();
        // The output is read to its end before waitFor, because a child whose output pipe is full
        // would never exit.
        r.output = new String(process.getInputStream().readAllBytes(),
                              StandardCharsets.UTF_8);
        // waitFor blocks until the child ends and returns its exit status.
        r.code = process.waitFor();
        return r;
    }
}
