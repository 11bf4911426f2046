/*
 * Checks that ProfileSet.load picks the subclass named by the class attribute of a profiles
 * document, and that createImplementations turns its profile into a DITAVAL document. The test
 * writes a set with one attribute and one profile to a temporary file. It loads the set, generates
 * the documents, checks the profile's implementation URL, and reads back the prop elements of the
 * one generated document in their document order.
 */
package com.obdelio.xmleditext.profiling.dita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.profiling.ProfileSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DITAProfileSetTest
{
    /**
     * The only style in this set is unselectedProfileStyle on the root, and hasStyles is still
     * expected to be true.
     */
    private static final String PROFILES =
        "<profiles xmlns='http://www.obdelio.com/xmleditor/schema/profiling'\n"
        + "  class='com.obdelio.xmleditext.profiling.dita.DITAProfileSet'\n"
        + "  unselectedProfileStyle='display: none;'>\n"
        + "  <attributes><attribute name='audience'>"
        + "<value>novice</value><value>expert</value></attribute></attributes>\n"
        + "  <profile xml:id='expert'><attribute name='audience'>"
        + "<value>expert</value></attribute></profile>\n"
        + "</profiles>\n";

    /**
     * A profiles.xml naming DITAProfileSet loads as one, and each profile becomes a DITAVAL
     * document in the Foo_files/ folder that excludes the attribute and includes only the
     * profile's values.
     */
    @Test
    public void profileBecomesDitaval() throws Exception
    {
        // deleteOnExit removes the file only when the JVM exits, not at the end of this test.
        File file = File.createTempFile("profiles", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), PROFILES.getBytes(StandardCharsets.UTF_8));

        ProfileSet set = ProfileSet.load(file);
        assertTrue(set instanceof DITAProfileSet);
        assertTrue(set.hasStyles);

        // Takes the profiles file's URL as the base of the generated documents and returns one
        // document per profile; with the single expert profile there is one.
        Document[] docs = set.createImplementations(file.toURI().toURL());
        assertEquals(1, docs.length);
        // implementationURL is read after createImplementations, which is where the profile's
        // DITAVAL location is expected to be set: the profile id plus .ditaval, in a folder ending
        // in _files.
        String url = set.getProfile("expert").implementationURL.toExternalForm();
        assertTrue(url, url.endsWith("_files/expert.ditaval"));

        List<String> props = new ArrayList<String>();
        // Walks only the direct children of the DITAVAL root, and the type test skips text and
        // other non-element nodes.
        for (Node n = docs[0].getRootElement().getFirstChild(); n != null;
             n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                Element prop = (Element) n;
                // Attributes are read in no namespace; an absent one reads as null, which is why
                // the exclude prop shows null for val.
                props.add(prop.getLocalName() + " " + prop.getAttribute(Name.get(Namespace.NONE, "action")) + " "
                          + prop.getAttribute(Name.get(Namespace.NONE, "att")) + " " + prop.getAttribute(Name.get(Namespace.NONE, "val")));
            }
        }
        // Order matters: the whole audience attribute is first excluded, then expert is included
        // again, so only content marked expert survives.
        assertEquals("[prop exclude audience null, prop include audience expert]",
                     props.toString());
    }
}
