/*
 * Scans the build's target folder once for add-ons, puts their XML catalogs and a detector over
 * their configurations in place of the global ones, and restores both after the class. Each test
 * writes a document to a temporary folder and loads it through LoadDocument, so the detector picks
 * a configuration; the test then checks that configuration's name, that the valid document gets a
 * real document type with no errors, and that a broken one gets some. DOCTYPE checks first require
 * the catalog to resolve the IDs to a file: URL, and the MathML test asks the loaded document type
 * which children an msqrt allows.
 */
package com.obdelio.xmleditapp.kit;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmleditapp.app.ScanFiles;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditext.mathml.Constants;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents as their authors write them, opened with the add-ons of the build (target/addon/, as
 * the editor scans it): their DTDs and schemas come from the copies that the add-ons' catalogs
 * name, never from the network, and each configuration names its document type's schema.
 */
public class AddonSchemasTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The global catalog list and detector in force before the class ran, put back by restore so
     * other test classes see them unchanged.
     */
    private static URL[] savedCatalogs;
    private static DocumentTypeDetector savedDetector;
    /**
     * Shared by every test; after each reset it records the configuration of the next top-level
     * load.
     */
    private static AppDocumentTypeDetector detector;

    @BeforeClass
    public static void scanAddons() throws Exception
    {
        Map<String, Object> specs = new HashMap<String, Object>();
        // Fills specs with what the scan finds; xmlCatalogURLs and configurationURLs are the two
        // keys read below.
        new ScanFiles().scanFiles(new File("target"), null, false, specs);

        savedCatalogs = XMLCatalogs.get();
        XMLCatalogs.set((URL[]) specs.get("xmlCatalogURLs"));

        List<Configuration> configs = new ArrayList<Configuration>();
        for (URL url : (URL[]) specs.get("configurationURLs")) {
            configs.add(new Loader().load(url));
        }
        // The lambda hands the detector the same fixed array on every call.
        final Configuration[] array = configs.toArray(new Configuration[configs.size()]);
        detector = new AppDocumentTypeDetector(() -> array);
        savedDetector = LoadDocument.getDocumentTypeDetector();
        // From here on every LoadDocument.load in this JVM goes through this detector until
        // restore runs.
        LoadDocument.setDocumentTypeDetector(detector);
    }

    @AfterClass
    public static void restore()
    {
        XMLCatalogs.set(savedCatalogs);
        LoadDocument.setDocumentTypeDetector(savedDetector);
    }

    private static Document load(String name, String doctype, String body) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), ("<?xml version='1.0' encoding='UTF-8'?>\n" + doctype + "\n"
                                    + body).getBytes(StandardCharsets.UTF_8));
        // Reset before each load so the detector records this document as the top-level one;
        // without it getDetectedConfiguration would keep the configuration of an earlier document.
        detector.resetDetectedConfiguration(null);
        return LoadDocument.load(file, LoadDocument.getDefaultOptions(), null, null, null);
    }

    private static int errors(Document doc)
    {
        DocumentType docType = DocumentTypeUtil.getDocumentType(doc);
        // Fails when the document got no actual document type, so a count of zero cannot come from
        // a missing grammar.
        assertTrue(DocumentTypeUtil.isActualDocumentType(docType));
        // The number of problems checkDocument reports; zero for a valid document.
        return docType.checkDocument(doc).length;
    }

    /**
     * Opens the valid and the invalid document of a DOCTYPE whose DTD resolves to a local copy,
     * with the named configuration; returns the root of the valid one.
     */
    private static Element check(String config, String publicId, String systemId, String root,
                                 String valid, String invalid) throws Exception
    {
        // The catalog has to map the IDs to a file: URL, which shows the DTD is read from a local
        // copy rather than from the given system ID.
        String resolved = XMLCatalogs.getCatalogResolver().getResolvedEntity(publicId, systemId);
        assertTrue(resolved, resolved.startsWith("file:"));

        // For example, root topic gives <!DOCTYPE topic PUBLIC '-//OASIS//DTD DITA Topic//EN'
        // 'topic.dtd'>, shared by the valid and the invalid document.
        String doctype = "<!DOCTYPE " + root + " PUBLIC '" + publicId + "' '" + systemId + "'>";
        Document doc = load(root + ".xml", doctype, valid);
        // Read right after the valid load, since loading the invalid document resets the detector.
        assertEquals(config, detector.getDetectedConfiguration().getName());
        assertEquals(0, errors(doc));
        assertTrue(errors(load(root + "_bad.xml", doctype, invalid)) > 0);
        return doc.getRootElement();
    }

    private static String classOf(Element element)
    {
        // Reads the attribute through the document type, so a default value given by the DTD
        // counts even when the element has none.
        return DocumentTypeUtil.getElementAttribute(element, Name.get("class"), null);
    }

    @Test
    public void standardDoctypesLoadOfflineWithTheirDTDDefaults() throws Exception
    {
        Element html = check("XHTML", "-//W3C//DTD XHTML 1.0 Strict//EN",
              "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd", "html",
              "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>T</title></head>"
              + "<body><p>One.</p><form action='o'><p><textarea name='n' rows='2' cols='9'>"
              + "Deliver Monday\n  noon</textarea></p></form></body></html>",
              "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>T</title></head>"
              + "<body><blink>One.</blink></body></html>");
        // A textarea's value keeps its lines and spaces (the configuration's preserveSpace).
        Element form = html.getChildElement(1).getChildElement(1);
        // Child 1 of html is body, child 1 of body is the form, then its p and the textarea; the
        // text keeps the newline and the two leading spaces.
        assertEquals("Deliver Monday\n  noon", form.getChildElement(0).getChildElement(0).getText());

        // DITA classes find elements by the class attributes that the DTD gives as defaults,
        // through the document type: the document itself keeps only its own attributes.
        Element topic = check("DITA Topic", "-//OASIS//DTD DITA Topic//EN", "topic.dtd", "topic",
              "<topic id='t'><title>T</title><body><p>One.</p></body></topic>",
              "<topic><body><p>No id, no title.</p></body></topic>");
        // Compared exactly, including the trailing space of the expected value.
        assertEquals("- topic/topic ", classOf(topic));
        assertEquals("- topic/title ", classOf(topic.getChildElements()[0]));
        // The source wrote no class attribute, so the element itself has none.
        assertNull(topic.getAttribute(Name.get("class")));

        Element map = check("DITA Map", "-//OASIS//DTD DITA Map//EN", "map.dtd", "map",
              "<map><topicref href='t.dita'/></map>", "<map><bogus/></map>");
        assertEquals("- map/topicref ", classOf(map.getChildElements()[0]));

        // DocBook 4.5 as the Word converter writes it; its character entities too.
        check("DocBook", "-//OASIS//DTD DocBook XML V4.5//EN",
              "http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd", "article",
              "<article><articleinfo><title>Caf&eacute;</title></articleinfo>"
              + "<para>One &mdash; two.</para></article>",
              "<article><para>One.</para><bogus/></article>");
    }

    @Test
    public void docBook5ArticleIsValidatedAgainstTheSchemaOfItsConfiguration() throws Exception
    {
        // Loaded with an empty DOCTYPE, so the grammar can come only from the configuration, named
        // DocBook 5.
        String ns = "xmlns='http://docbook.org/ns/docbook' version='5.0'";
        Document doc = load("db5.xml", "",
                            "<article " + ns + "><title>T</title><para>One.</para></article>");
        assertEquals("DocBook 5", detector.getDetectedConfiguration().getName());
        assertEquals(0, errors(doc));
        // Putting para before title in the article gives two reported errors.
        assertEquals(2, errors(load("db5_bad.xml", "",
                                    "<article " + ns + "><para>One.</para><title>T</title>"
                                    + "</article>")));
    }

    /**
     * The wrap of the MathML pane keeps the wrapped element where the document type says which
     * elements an msqrt holds (MathMLPane.ReplaceOrWrapCmd.getPlaceholderCompatible): a formula
     * without DOCTYPE gets the DTD of its configuration.
     */
    @Test
    public void formulaGetsTheDTDThatTheMathMLPaneReads() throws Exception
    {
        // No DOCTYPE either: the real document type that errors() requires has to come from the
        // MathML configuration.
        Document doc = load("formula.xml", "",
                            "<math xmlns='http://www.w3.org/1998/Math/MathML'><mrow><mi>x</mi>"
                            + "<mo>+</mo><mn>2</mn></mrow></math>");
        assertEquals("MathML", detector.getDetectedConfiguration().getName());
        assertEquals(0, errors(doc));

        Element mi = doc.getRootElement().getChildElements()[0].getChildElements()[0];
        // The document type is reached from an element of the loaded formula and then asked about
        // an msqrt outside that document.
        DocumentType docType = DocumentTypeUtil.getDocumentType(mi);
        // A separate math, msqrt, mi tree supplies an msqrt element to look up; it is never
        // validated.
        Document scratch = new Document();
        Element math = new Element(Constants.MATH);
        scratch.appendChild(math);
        Element msqrt = new Element(Constants.MSQRT);
        math.appendChild(msqrt);
        Element child = new Element(Constants.MI);
        msqrt.appendChild(child);
        child.appendChild(new Text());

        ElementType msqrtType = docType.getElementType(msqrt);
        List<Name> children = new ArrayList<Name>();
        // Collects the names of the child element fields that the type lists for msqrt; finding
        // both mi and mfrac shows it accepts more than one kind of child.
        for (Field field : msqrtType.getChildElementFields()) {
            children.add(field.getFieldName());
        }
        assertTrue(children.toString(), children.contains(Constants.MI));
        assertTrue(children.toString(), children.contains(Constants.MFRAC));
    }
}
