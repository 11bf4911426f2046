/*
 * Tests Schematron support: SchematronLoader reads a schema file and validate checks a loaded
 * Document against it. validate takes a phase id (null meaning the default, or all patterns
 * without one) and name/value pairs that override let variables, and returns Diagnostic objects
 * whose messages the tests compare as arrays. Covers phases and their variables, abstract rules
 * and patterns, diagnostics, writing the schema back as XML, load errors, includes, Schematron 1.5
 * embedded in RELAX NG, and the schema that checks Schematron schemas. BOOKS and SCHEMA are shared
 * fixtures, written to temporary files and loaded afresh in each test.
 */
package com.obdelio.xml.schematron;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SchematronTest
{
    /**
     * b1 costs 20, b2 costs 150, above the max of 100, b3 has no price, b4 costs 0, and the second
     * ref points to b9, which no book has; the title "It" is shorter than 3.
     */
    private static final String BOOKS =
        "<library xmlns='urn:books'>\n" +
        "<book id='b1'><title>Dune</title><price>20</price></book>\n" +
        "<book id='b2'><title>It</title><price>150</price></book>\n" +
        "<book id='b3'><title>Emma</title></book>\n" +
        "<book id='b4'><title>Free</title><price>0</price></book>\n" +
        "<ref to='b1'/>\n" +
        "<ref to='b9'/>\n" +
        "</library>";

    /**
     * The default phase basic activates only prices; phase references binds what and activates
     * refs; titles instantiates the abstract minLength with element b:title and min 3.
     */
    private static final String SCHEMA =
        "<schema xmlns='http://purl.oclc.org/dsdl/schematron'" +
        "        defaultPhase='basic'>\n" +
        "  <ns prefix='b' uri='urn:books'/>\n" +
        "  <xsl:key xmlns:xsl='http://www.w3.org/1999/XSL/Transform'\n" +
        "           name='book' match='b:book' use='@id'/>\n" +
        "  <let name='max' value='100'/>\n" +
        "  <phase id='basic'><active pattern='prices'/></phase>\n" +
        "  <phase id='references'>\n" +
        "    <let name='what' value=\"'book'\"/>\n" +
        "    <active pattern='refs'/>\n" +
        "  </phase>\n" +
        "  <pattern id='prices'>\n" +
        "    <rule abstract='true' id='hasPrice'>\n" +
        "      <assert test='b:price'>The <name/> has no price.</assert>\n" +
        "    </rule>\n" +
        "    <rule context='b:book'>\n" +
        "      <let name='price' value='number(b:price)'/>\n" +
        "      <extends rule='hasPrice'/>\n" +
        "      <assert test='not(b:price) or $price &lt;= $max'" +
        "              role='warning'>Book <value-of select='@id'/>\n" +
        "        costs <value-of select='$price'/>.</assert>\n" +
        "      <report test='$price = 0' diagnostics='free'>Free.</report>\n" +
        "    </rule>\n" +
        "    <rule context='b:book'>\n" +
        "      <report test='true()'>Never fired.</report>\n" +
        "    </rule>\n" +
        "  </pattern>\n" +
        "  <pattern id='refs'>\n" +
        "    <rule context='b:ref'>\n" +
        "      <assert test='key(\"book\", @to)'>No <value-of select='$what'/>\n" +
        "        <value-of select='@to'/>.</assert>\n" +
        "    </rule>\n" +
        "  </pattern>\n" +
        "  <pattern abstract='true' id='minLength'>\n" +
        "    <rule context='$element'>\n" +
        "      <assert test='string-length(.) &gt;= $min'>Short:\n" +
        "        <value-of select='.'/>.</assert>\n" +
        "    </rule>\n" +
        "  </pattern>\n" +
        "  <pattern id='titles' is-a='minLength'>\n" +
        "    <param name='element' value='b:title'/>\n" +
        "    <param name='min' value='3'/>\n" +
        "  </pattern>\n" +
        "  <diagnostics>\n" +
        "    <diagnostic id='free'>(<value-of select='b:price'/>)</diagnostic>\n" +
        "  </diagnostics>\n" +
        "</schema>";

    /**
     * Temp file names are random apart from the suffix, so includes must refer to files by
     * getName(); each file is removed when the JVM exits.
     */
    private static File write(String name, String content)
        throws IOException
    {
        File file = File.createTempFile("schematron", name);
        file.deleteOnExit();
        Writer out = new OutputStreamWriter(new FileOutputStream(file),
                                            StandardCharsets.UTF_8);
        out.write(content);
        // The writer is closed before the file is loaded, so all content is on disk.
        out.close();
        return file;
    }

    private static Schematron loadSchema(String content)
        throws IOException
    {
        SchematronLoader loader = new SchematronLoader();
        Schematron schematron = loader.load(write(".sch", content));
        // On failure the message lists the load errors.
        assertEquals(Arrays.toString(loader.getErrors()), 
                     0, loader.getErrors().length);
        return schematron;
    }

    private static Document loadDocument(String content)
        throws Exception
    {
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(2);
        return loader.load(write(".xml", content));
    }

    /**
     * Maps diagnostics to their messages in order, so whole results can be compared with
     * assertArrayEquals.
     */
    private static String[] messages(Diagnostic[] diagnostics)
    {
        String[] messages = new String[diagnostics.length];
        for (int i = 0; i < diagnostics.length; ++i) {
            messages[i] = diagnostics[i].getDiagnosticMessage();
        }
        return messages;
    }

    @Test
    public void assertsReportsAndLetVariables()
        throws Exception
    {
        Schematron schematron = loadSchema(SCHEMA);
        Document doc = loadDocument(BOOKS);

        // Default phase "basic": only the "prices" pattern. For a book, the
        // first matching rule fires, never the second b:book one.
        Diagnostic[] diagnostics = 
            schematron.validate(doc, (String) null, null);
        // b1 passes; b2 fails the price limit; b3 fails the extended hasPrice assert, where name
        // gives "book"; b4's report gets its diagnostic text appended after a space.
        assertArrayEquals(new String[] {
                "Book b2 costs 150.",
                "The book has no price.",
                "Free. (0)",
            }, messages(diagnostics));

        // role="warning" gives a warning; the diagnosed element is the book
        // (line 3).
        assertEquals(Diagnostic.Severity.SEMANTIC_WARNING,
                     diagnostics[0].getDiagnosticSeverity());
        // An assert without a role gives an error.
        assertEquals(Diagnostic.Severity.SEMANTIC_ERROR,
                     diagnostics[1].getDiagnosticSeverity());
        // The diagnosed element is the rule's context node, the book whose id is b2.
        assertEquals("b2", diagnostics[0].getDiagnosedElement().getAttribute(
                         com.obdelio.xml.name.Name.get("id")));

        // Overriding let variable "max" (an XPath expression): the expensive
        // book passes; unknown names are ignored.
        diagnostics = schematron.validate(doc, "basic", 
                                          new String[] { "max", "100 + 100",
                                                         "unknown", "1" });
        // With max now 200, b2 at 150 passes and only the other two messages remain.
        assertArrayEquals(new String[] {
                "The book has no price.",
                "Free. (0)",
            }, messages(diagnostics));

        try {
            // "1 +" is not a complete expression, so evaluating the override throws.
            schematron.validate(doc, "basic", new String[] { "max", "1 +" });
            fail();
        } catch (EvalException expected) {
        }
    }

    @Test
    public void phases()
        throws Exception
    {
        Schematron schematron = loadSchema(SCHEMA);
        Document doc = loadDocument(BOOKS);

        // Phase ids come in document order.
        assertArrayEquals(new String[] { "basic", "references" }, 
                          schematron.getPhaseIds());
        assertEquals("basic", schematron.getDefaultPhaseId());

        // The let variable of phase "references" is seen by its patterns;
        // the key finds the books by id.
        assertArrayEquals(new String[] { "No book b9." },
                          messages(schematron.validate(doc, "references", null)));

        // #ALL: all the concrete patterns, the abstract one instantiated
        // ("$what" is not defined outside phase "references").
        try {
            // #ALL also runs refs, where $what has no value, and the error message names the
            // variable.
            schematron.validate(doc, "#ALL", null);
            fail();
        } catch (EvalException expected) {
            assertTrue(expected.getMessage().contains("what"));
        }

        try {
            // An unknown phase id throws instead of falling back to a default.
            schematron.validate(doc, "nope", null);
            fail();
        } catch (EvalException expected) {
        }

        // Without a default phase, null means #ALL.
        Schematron noDefault = loadSchema(
            SCHEMA.replace("defaultPhase='basic'", "")
            .replace("<value-of select='$what'/>", "book"));
        // Removing the defaultPhase attribute leaves no default phase id.
        assertNull(noDefault.getDefaultPhaseId());
        // All three concrete patterns run in order: three messages from prices, one from refs, and
        // one from titles.
        String[] all = messages(noDefault.validate(doc, (String) null, null));
        assertEquals(5, all.length);
        assertEquals("No book b9.", all[3]);
        // Whitespace in the assert text collapses to single spaces, so the value-of result "It"
        // gives "Short: It.".
        assertEquals("Short: It.", all[4]);
    }

    @Test
    public void writeXMLGivesEquivalentMinimalSchema()
        throws Exception
    {
        Schematron schematron = loadSchema(SCHEMA);
        StringWriter out = new StringWriter();
        // writeXML writes an equivalent schema in which abstract rules and patterns are already
        // expanded.
        schematron.writeXML(out);
        String written = out.toString();

        // Abstract rules and patterns are expanded.
        assertFalse(written.contains("abstract"));
        assertFalse(written.contains("is-a"));
        // The titles pattern turns into a rule whose context is the parameter value b:title,
        // written with the sch prefix.
        assertTrue(written.contains("<sch:rule context=\"b:title\">"));

        // The written schema must load without errors.
        Schematron reloaded = loadSchema(written);
        Document doc = loadDocument(BOOKS);
        assertEquals("basic", reloaded.getDefaultPhaseId());
        // Both schemas must give the same messages in each phase.
        assertArrayEquals(
            messages(schematron.validate(doc, "references", null)),
            messages(reloaded.validate(doc, "references", null)));
        assertArrayEquals(messages(schematron.validate(doc, "basic", null)),
                          messages(reloaded.validate(doc, "basic", null)));
    }

    @Test
    public void loaderErrors()
        throws Exception
    {
        SchematronLoader loader = new SchematronLoader();
        File file = write(".sch",
            "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>\n" +
            "<phase id='p'><active pattern='nope'/></phase>\n" +
            "<pattern><rule context='a['><assert test='1'/></rule>\n" +
            "<rule context='b'><assert/><extends rule='x'/></rule>" +
            "</pattern>\n" +
            "</schema>");

        // load returns null when any error occurred; the errors stay available from getErrors.
        assertNull(loader.load(file));
        SchematronError[] errors = loader.getErrors();
        assertEquals(4, errors.length);
        assertEquals(3, errors[0].line);
        // getMessageWithLocation starts with the file's URL, then the line, each followed by a
        // colon.
        assertTrue(errors[0].getMessageWithLocation().startsWith(
                       file.toURI().toURL() + ":3:"));
        assertTrue(errors[3].message.contains("nope"));

        // A document without Schematron elements.
        assertNull(loader.load(write(".xml", "<doc/>")));
        // getErrors now holds only the error from this load, not the four from the one before.
        assertEquals(1, loader.getErrors().length);
    }

    @Test
    public void includes()
        throws Exception
    {
        // A rule included in two patterns, and a schema that includes the
        // main schema back.
        String sch = "xmlns='http://purl.oclc.org/dsdl/schematron'";
        // An included file may hold a lone rule as its root element.
        File rule = write(".sch", "<rule " + sch + " context='b:book'>" +
                          "<assert test='b:price'>No price.</assert></rule>");
        // main is created empty first, so its name is known when back is written to include it;
        // its content is filled in below.
        File main = write(".sch", "");
        File back = write(".sch", "<schema " + sch + "><include href='" +
                          main.getName() + "'/></schema>");
        String pattern = "<pattern><include href='" + rule.getName() + "'/></pattern>";
        // main includes back, which includes main again, and uses the rule file in two patterns.
        Files.write(main.toPath(), ("<schema " + sch + "><ns prefix='b' uri='urn:books'/>" +
                                    "<include href='" + back.getName() + "'/>" + pattern +
                                    pattern + "</schema>").getBytes(StandardCharsets.UTF_8));

        // Loading must finish despite the cycle through back.
        Schematron schematron = new SchematronLoader().load(main);
        // Only b3 lacks a price, and each of the two patterns reports it once.
        assertArrayEquals(new String[] { "No price.", "No price." },
            messages(schematron.validate(loadDocument(BOOKS), (String) null, null)));
    }

    @Test
    public void embeddedSchematron1_5()
        throws Exception
    {
        // Schematron 1.5 patterns embedded in a RELAX NG grammar, with a
        // key defined in a rule.
        Schematron schematron = loadSchema(
            "<grammar xmlns='http://relaxng.org/ns/structure/1.0'\n" +
            "         xmlns:s='http://www.ascc.net/xml/schematron'>\n" +
            "  <s:ns prefix='b' uri='urn:books'/>\n" +
            "  <start><element name='library'><s:pattern name='p'>\n" +
            "    <s:rule context='b:book'><s:key name='k' path='@id'/>\n" +
            "    </s:rule>\n" +
            "    <s:rule context='b:ref'>\n" +
            "      <s:assert test='key(\"k\", @to)'>Bad <s:name/>.</s:assert>\n" +
            "    </s:rule>\n" +
            "  </s:pattern><empty/></element></start>\n" +
            "</grammar>");

        // The key k indexes books by id, so the ref to b1 passes and the ref to b9 fails; name
        // gives the local name ref.
        assertArrayEquals(new String[] { "Bad ref." },
            messages(schematron.validate(loadDocument(BOOKS), 
                                         (String) null, null)));
    }

    @Test
    public void schematronForSchematronChecksReferences()
        throws Exception
    {
        // Faults: defaultPhase zz names no phase, active names no pattern, diagnostic d2 is
        // missing, and the id p is used by both a phase and a pattern; extends a1 resolves to the
        // abstract rule in pattern q.
        Document doc = loadDocument(
            "<sch:schema xmlns:sch='http://purl.oclc.org/dsdl/schematron'\n" +
            "            defaultPhase='zz'>\n" +
            "  <sch:phase id='p'><sch:active pattern='nope'/></sch:phase>\n" +
            "  <sch:pattern id='p'><sch:rule context='a'>\n" +
            "    <sch:assert test='b' diagnostics='d1 d2'>x</sch:assert>\n" +
            "    <sch:extends rule='a1'/>\n" +
            "  </sch:rule></sch:pattern>\n" +
            "  <sch:pattern id='q'><sch:rule abstract='true' id='a1'>\n" +
            "    <sch:assert test='c'>y</sch:assert>\n" +
            "  </sch:rule></sch:pattern>\n" +
            "  <sch:diagnostics><sch:diagnostic id='d1'>d</sch:diagnostic>\n" +
            "  </sch:diagnostics>\n" +
            "</sch:schema>");

        // The duplicate id p is reported once for the phases and once for the patterns.
        assertArrayEquals(new String[] {
                "There is no phase having ID \"zz\".",
                "There is no pattern having ID \"nope\".",
                "There is no diagnostic having ID \"d2\".",
                "Several sch:phase elements have ID \"p\".",
                "Several sch:pattern elements have ID \"p\".",
            }, messages(SchematronForSchematron.getSchematron().validate(
                            doc, (String) null, null)));

        // The schema used by the other tests has no faults, so it gets no messages.
        Document books = loadDocument(SCHEMA);
        assertEquals(0, SchematronForSchematron.getSchematron().validate(
                         books, (String) null, null).length);
    }
}
