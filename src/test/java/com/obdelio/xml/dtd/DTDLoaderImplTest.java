/*
 * Checks DTD validation end to end: each test writes a DTD and XML files into a fresh temporary
 * folder, loads the document through LoadDocument, and runs the DocumentType attached to it over
 * the tree. The validate helper is the shared path: load, assert a clean load, fetch the DTD-kind
 * DocumentType property, return its diagnostics. describe reduces diagnostics to a sorted set of
 * element names for compact assertions. One test installs a global catalog list and must clear it
 * afterwards, and one drives DocumentTypeLoader directly to inspect the errors and warnings it
 * collects for faulty DTDs.
 */
package com.obdelio.xml.dtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;

import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents validated against their DTD (external subset + internal subset),
 * loaded the way <tt>xmltool validate</tt> loads them.
 */
public class DTDLoaderImplTest
{
    /**
     * Each test gets its own directory, so relative system IDs such as "book.dtd" in a DOCTYPE
     * resolve to files written beside the document.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * chapter needs an ID and restricts kind to intro or body with body as default, so documents
     * can break both rules; para has mixed content allowing only emph.
     */
    private static final String BOOK_DTD =
        "<!ELEMENT book (title, chapter+)>\n" +
        "<!ATTLIST book id ID #IMPLIED>\n" +
        "<!ELEMENT title (#PCDATA)>\n" +
        "<!ELEMENT chapter (title, para*)>\n" +
        "<!ATTLIST chapter id ID #REQUIRED\n" +
        "                  kind (intro|body) \"body\">\n" +
        "<!ELEMENT para (#PCDATA|emph)*>\n" +
        "<!ELEMENT emph (#PCDATA)>\n";

    // The internal subset declares an entity and adds an attribute.
    private static final String DOCTYPE =
        "<!DOCTYPE book SYSTEM \"book.dtd\" [\n" +
        "<!ENTITY product \"ObdeLio\">\n" +
        "<!ATTLIST para ref IDREF #IMPLIED>\n" +
        "]>\n";

    /**
     * Writes UTF-8 bytes, replacing any earlier file of that name, and returns the file so callers
     * can load it or turn it into a URL.
     */
    private File write(String name, String text)
        throws IOException
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Fails the test on any load error, then requires a DocumentType property of kind DTD, so a
     * document whose DTD did not load cannot pass as having zero diagnostics.
     */
    private Diagnostic[] validate(File file)
        throws Exception
    {
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(file, 2, null, errors, null);
        assertTrue(errors.toString(), errors.isEmpty());

        DocumentType docType = (DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        assertNotNull(docType);
        assertEquals(SchemaKind.DTD, docType.getSchemaKind());
        return docType.checkDocument(doc);
    }

    /**
     * A TreeSet drops duplicates and sorts, so three diagnostics on para, chapter and para give
     * "[chapter, para]"; the count is lost, which is why tests assert the length separately.
     */
    private static String describe(Diagnostic[] diagnostics)
    {
        TreeSet<String> set = new TreeSet<String>();
        for (Diagnostic d : diagnostics) {
            set.add(d.getDiagnosedElement().getLocalName());
        }
        return set.toString();
    }

    @Test
    public void validAndInvalidDocuments()
        throws Exception
    {
        write("book.dtd", BOOK_DTD);

        File valid = write("valid.xml",
            DOCTYPE +
            "<book><title>&product;</title>" +
            "<chapter id=\"c1\" kind=\"intro\"><title>T</title>" +
            "<para ref=\"c1\">Some <emph>text</emph>.</para></chapter>" +
            "</book>");
        Diagnostic[] diagnostics = validate(valid);
        // The message lists the diagnosed elements and the count, so a failure shows what was
        // reported instead of just a number.
        assertEquals(describe(diagnostics) + diagnostics.length,
                     0, diagnostics.length);

        // chapter: #REQUIRED id missing; para: title not allowed in
        // (#PCDATA|emph)*; emph: kind not declared for emph; the second
        // para: IDREF to no ID; book: chapter+ missing after title is fine
        // here since a chapter follows.
        File invalid = write("invalid.xml",
            DOCTYPE +
            "<book><title>T</title>" +
            "<chapter kind=\"other\"><title>T</title>" +
            "<para><title>no</title></para>" +
            "<para ref=\"nowhere\"><emph kind=\"x\">e</emph></para>" +
            "</chapter></book>");
        diagnostics = validate(invalid);
        // Only the set of names is compared, so several diagnostics on the same element, such as
        // the missing id and the kind outside (intro|body) on chapter, count once.
        assertEquals("[chapter, emph, para]", describe(diagnostics));
    }

    @Test
    public void externalSubsetFoundThroughCatalogs()
        throws Exception
    {
        File dtd = write("local.dtd", BOOK_DTD);
        File catalog = write("catalog.xml",
            "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>\n" +
            "<public publicId='-//Test//DTD Book//EN' uri='local.dtd'/>\n" +
            "</catalog>\n");
        // The catalog list is static, shared state; the finally block resets it so later tests do
        // not resolve through this catalog.
        XMLCatalogs.set(new URL[] { FileUtil.fileToURL(catalog) });
        try {
            // The system ID cannot be opened: the DTD comes from the catalog.
            File doc = write("doc.xml",
                "<!DOCTYPE book PUBLIC '-//Test//DTD Book//EN'" +
                " 'http://example.invalid/book.dtd'>\n" +
                "<book><title>T</title></book>");
            Diagnostic[] diagnostics = validate(doc);
            // book holds a title but no chapter, while its model requires chapter+.
            assertEquals(1, diagnostics.length); // chapter+ missing
            assertEquals("book",
                         diagnostics[0].getDiagnosedElement().getLocalName());
        } finally {
            XMLCatalogs.set(null);
        }
    }

    @Test
    public void dtdErrorsAndWarnings()
        throws Exception
    {
        // The same loader serves four DTDs; the counts asserted after each load show the error and
        // warning lists are expected to hold only the latest load's problems.
        DocumentTypeLoader loader = new DocumentTypeLoader();

        // An ID attribute cannot have a default; b is used, never declared.
        File dtd = write("errors.dtd",
            "<!ELEMENT a (b)>\n<!ATTLIST a i ID 'x'>\n");
        // Null is returned when the DTD has errors; the undeclared b only draws a warning.
        assertNull(loader.loadSubDocumentType(FileUtil.fileToURL(dtd), null));
        assertEquals(1, loader.getLoadErrors().length);
        assertTrue(loader.getLoadErrors()[0].getErrorMessage().contains("\"i\""));
        assertEquals(1, loader.getLoadWarnings().length);
        assertTrue(loader.getLoadWarnings()[0].getErrorMessage().contains("\"b\""));

        // Not well-formed: the location of the error is reported.
        dtd = write("syntax.dtd", "<!ELEMENT a EMPTY>\n<!ELEMENT b (a>\n");
        assertNull(loader.loadSubDocumentType(FileUtil.fileToURL(dtd), null));
        LoadError error = loader.getLoadErrors()[0];
        // The error points at the DTD's own URL, the file being parsed.
        assertEquals(FileUtil.fileToURL(dtd), error.getErrorLocation());
        // The group "(a" opened on the second line is never closed.
        assertEquals(2, error.getErrorLineNumber());

        // A NOTATION attribute whose notations are all undeclared.
        dtd = write("notation.dtd",
            "<!ELEMENT a (#PCDATA)>\n<!ATTLIST a n NOTATION (gif) #IMPLIED>\n");
        assertNull(loader.loadSubDocumentType(FileUtil.fileToURL(dtd), null));
        assertEquals(1, loader.getLoadErrors().length);
        assertTrue(loader.getLoadErrors()[0].getErrorMessage().contains("gif"));

        // Only entities: no grammar.
        dtd = write("entities.dtd", "<!ENTITY e 'x'>\n");
        // Null comes back here without any error: a DTD declaring no element has no grammar, which
        // is only warned about.
        assertNull(loader.loadSubDocumentType(FileUtil.fileToURL(dtd), null));
        assertEquals(0, loader.getLoadErrors().length);
        assertEquals(1, loader.getLoadWarnings().length);
    }

    @Test
    public void namespacesDeclaredByFixedAttributes()
        throws Exception
    {
        // No namespace is declared in the document itself; the #FIXED xmlns attributes that the
        // DTD defaults on html supply the XHTML and MathML namespaces.
        write("x.dtd",
            "<!ELEMENT html (body)>\n" +
            "<!ATTLIST html xmlns CDATA #FIXED 'http://www.w3.org/1999/xhtml'\n" +
            "  xmlns:m CDATA #FIXED 'http://www.w3.org/1998/Math/MathML'\n" +
            "  xml:lang NMTOKEN #IMPLIED>\n" +
            "<!ELEMENT body (p|m:math)*>\n" +
            "<!ELEMENT p (#PCDATA)>\n" +
            "<!ELEMENT m:math (#PCDATA)>\n");
        File doc = write("x.xml",
            "<!DOCTYPE html SYSTEM 'x.dtd'>\n" +
            "<html xml:lang='en'><body><p>a</p><m:math>x</m:math>" +
            "<p><p/></p></body></html>");

        Diagnostic[] diagnostics = validate(doc);
        assertEquals(2, diagnostics.length);
        // The diagnosed element lies in the XHTML namespace, which it can only get from the DTD's
        // fixed default.
        assertEquals(Namespace.XHTML,
                     diagnostics[0].getDiagnosedElement().getNamespace());
        // Stripping the brackets turns "[p]" into "p": both diagnostics name a p element, from the
        // p nested in another p whose content is #PCDATA only.
        assertEquals("p", describe(diagnostics).replaceAll("[\\[\\]]", ""));
    }
}
