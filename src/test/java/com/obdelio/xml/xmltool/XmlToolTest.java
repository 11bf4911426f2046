/*
 * Drives the xmltool command line through Main.main with argument arrays, as a shell would pass
 * them, over files written to a temporary folder, and reads the outputs back as UTF-8 text. The
 * validate command is also used through the Validate class, whose methods return counts and
 * collect the loaded documents. A last test checks a Schematron schema against the grammar used
 * for Schematron itself.
 */
package com.obdelio.xml.xmltool;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.schematron.SchematronForSchematron;
import com.obdelio.xml.schematron.SchematronLoader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the xmltool commands as the command line does, on their successful
 * paths (a failure ends the process).
 */
public class XmlToolTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A notes root holding one or more note elements, each a positive integer.
     */
    private static final String XSD =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" +
        "  <xs:element name='notes'><xs:complexType><xs:sequence>\n" +
        "    <xs:element name='note' type='xs:positiveInteger'" +
        "                maxOccurs='unbounded'/>\n" +
        "  </xs:sequence></xs:complexType></xs:element>\n" +
        "</xs:schema>";

    /**
     * The names are fixed, so each test relies on getting a new, empty temporary folder.
     */
    private File write(String name, String content)
        throws IOException
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file)
        throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), 
                          StandardCharsets.UTF_8);
    }

    @Test
    public void validate()
        throws Exception
    {
        File xsd = write("notes.xsd", XSD);
        File ok = write("ok.xml", "<notes><note>1</note><note>2</note></notes>");
        // The value 0 is not a positive integer and other is not declared, so this document is
        // invalid.
        File bad = write("bad.xml", "<notes><note>0</note><other/></notes>");

        Main.main(new String[] { "validate", "-s", xsd.getPath(), 
                                 ok.getPath() });

        Validate validate = new Validate();
        assertEquals(0, validate.parseOptions(
                         new String[] { "-s", xsd.getPath() }).length);
        // validate fills this list with each document it loads.
        ArrayList<Document> documents = new ArrayList<Document>();
        assertEquals(12, validate.validate(
                         new String[] { bad.getPath() }, documents));
        // Invalid documents are still loaded.
        assertEquals(1, documents.size());
        // Without documents, the schemas are checked.
        assertEquals(0, validate.validate(new String[0], null));
    }

    @Test
    public void indent()
        throws Exception
    {
        File in = write("in.xml", "<a><b>x</b><c/></a>");
        File out = new File(folder.getRoot(), "out.xml");

        // With -o the indented output goes to out.xml, and the input file is left as it was.
        Main.main(new String[] { "indent", "-indent", "2", 
                                 "-o", out.getPath(), in.getPath() });
        String saved = read(out);
        // The newline followed by two spaces shows the indent width of 2.
        assertTrue(saved, saved.contains("<a>\n  <b>x</b>"));
        assertEquals("<a><b>x</b><c/></a>", read(in));

        // Without -o, the document is saved in place after a backup.
        Main.main(new String[] { "indent", "-indent", "2", in.getPath() });
        // Saving in place produces exactly the text the -o run wrote, while the .BAK file keeps
        // the input as it was.
        assertEquals(saved, read(in));
        assertEquals("<a><b>x</b><c/></a>", 
                     read(new File(in.getPath() + ".BAK")));
    }

    @Test
    public void indentXMLVersion()
        throws Exception
    {
        File in = write("in.xml", "<a><b>x</b></a>");
        File out = new File(folder.getRoot(), "out.xml");

        // The declaration of the output carries the requested XML version and standalone value.
        Main.main(new String[] { "indent", "-xmlversion", "1.1", "-standalone", "yes",
                                 "-o", out.getPath(), in.getPath() });
        String saved = read(out);
        assertTrue(saved, saved.startsWith("<?xml version=\"1.1\""));
        assertTrue(saved, saved.contains("standalone=\"yes\""));
    }

    @Test
    public void schemadoc()
        throws Exception
    {
        File xsd = write("notes.xsd", XSD);
        File dir = new File(folder.getRoot(), "doc");

        // The arguments are the schema and the output folder; the folder is not created
        // beforehand, so the command makes it itself.
        Main.main(new String[] { "schemadoc", xsd.getPath(), dir.getPath() });
        String index = read(new File(dir, "index.html"));
        // The index links both notes and note by name.
        assertTrue(index.contains(">notes</a>"));
        assertTrue(index.contains(">note</a>"));
    }

    @Test
    public void schematron()
        throws Exception
    {
        // Phase basic activates only p1, whose rule requires a b child; p2, which requires c, is
        // left out.
        File sch = write("s.sch",
            "<schema xmlns='http://purl.oclc.org/dsdl/schematron'" +
            "        defaultPhase='basic'>\n" +
            "  <phase id='basic'><active pattern='p1'/></phase>\n" +
            "  <pattern id='p1'><rule context='a'>\n" +
            "    <assert test='b'>no b</assert></rule></pattern>\n" +
            "  <pattern id='p2'><rule context='a'>\n" +
            "    <assert test='c'>no c</assert></rule></pattern>\n" +
            "</schema>");
        // Valid for phase basic only.
        File doc = write("doc.xml", "<a><b/></a>");
        File out = new File(folder.getRoot(), "out.sch");

        Main.main(new String[] { "schematron", "-iso", "-phase", "basic", 
                                 "-o", out.getPath(), 
                                 sch.getPath(), doc.getPath() });

        SchematronLoader loader = new SchematronLoader();
        // Loading the -o output as Schematron shows that the command wrote a schema that keeps the
        // default phase id.
        com.obdelio.xml.schematron.Schematron saved = loader.load(out);
        assertNotNull(saved);
        assertEquals("basic", saved.getDefaultPhaseId());
    }

    @Test
    public void schematronGrammar()
        throws Exception
    {
        // The grammar used by "schematron -iso" and by "validate" for the
        // Schematron namespace.
        File sch = write("bad.sch",
            "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>\n" +
            "  <pattern><rule context='a'><assert>x</assert></rule></pattern>\n" +
            "</schema>");
        com.obdelio.xml.load.DocumentLoader loader = 
            new com.obdelio.xml.load.DocumentLoader();
        Document doc = loader.load(sch);

        // The assert has no test attribute, which gives exactly one diagnostic, and its message
        // names the missing attribute.
        com.obdelio.xml.validate.Diagnostic[] diagnostics =
            SchematronForSchematron.getGrammar().checkDocument(
                doc.getRootElement());
        assertEquals(1, diagnostics.length);
        assertTrue(diagnostics[0].getDiagnosticMessage().contains("test"));
    }
}
