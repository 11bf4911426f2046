/*
 * Writes a DITA map and one topic, both with OASIS DOCTYPEs and no class attributes, into a
 * temporary folder. It points the XML catalogs at the DITA add-on's catalog and compiles the map
 * with TopicSetCompiler. Compilation is expected to fail with exactly one error, about
 * missing.dita, which shows that the existing topic loaded through the DTD.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Check Map over a map as authors write it: an OASIS DOCTYPE and no class attributes, which the
 * DTD, found through the DITA add-on's catalog (target/addon/config/dita/), gives as defaults.
 */
public class CheckDoctypeMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void missingTopicOfAMapWithoutClassAttributesIsReported() throws Exception {
        // The global catalogs are restored in finally, so the DITA catalog does not stay in effect
        // for later tests.
        URL[] saved = XMLCatalogs.get();
        XMLCatalogs.set(new URL[] {
            new File("target/addon/config/dita/catalog.xml").toURI().toURL() });
        try {
            File dir = tmp.getRoot();
            CheckMapTest.write(dir, "intro.dita",
                               "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\""
                               + " \"topic.dtd\">\n<topic id=\"intro\"><title>Intro</title>"
                               + "</topic>");
            // The map references intro.dita, which exists, and missing.dita, which does not.
            File map = CheckMapTest.write(dir, "guide.ditamap",
                                          "<!DOCTYPE map PUBLIC \"-//OASIS//DTD DITA Map//EN\""
                                          + " \"map.dtd\">\n<map><topicref href=\"intro.dita\"/>"
                                          + "<topicref href=\"missing.dita\"/></map>");

            // Collects the compiler's messages so the errors can be counted afterwards.
            CheckMapTest.Messages console = new CheckMapTest.Messages();
            Ditac.initResolve();
            // compile returns false when the map has errors. The empty key map, URL set and toc
            // element are fresh inputs for this one compilation.
            assertFalse(new TopicSetCompiler(console).compile(
                map.toURI().toURL(), new HashMap<String, KeyDef>(), new HashSet<URL>(),
                new Element(Name.get("toc"))));
            // Exactly one error, because intro.dita loads and only missing.dita fails; on failure
            // the whole error list is shown.
            assertEquals(console.errors.toString(), 1, console.errors.size());
            String error = console.errors.get(0);
            assertTrue(error, error.contains("cannot load"));
            assertTrue(error, error.contains("missing.dita"));
        } finally {
            XMLCatalogs.set(saved);
        }
    }
}
