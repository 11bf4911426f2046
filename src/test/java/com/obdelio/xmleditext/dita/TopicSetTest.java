/*
 * Builds a DITA map over three topics in a temporary folder, with one topic in a subfolder and one
 * topic referenced twice, and asks TopicSetFactory for its document set. The test checks the set's
 * specification URL, its member URLs, its outline, and how an outline entry leads back to a
 * member. The outline helper walks the outline's entries depth first and prints titlePrefix, title
 * and href, indenting two spaces per level. The expected string therefore records both order and
 * nesting. The fixture files come from CheckMapTest's static writers.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The topic set of a DITA map, as the DITA map configuration's documentSetFactory creates it
 * for the navigation pane: its members and its outline.
 */
public class TopicSetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void outline(Element element, String indent, StringBuilder out) {
        // Each entry is printed before its children, which are printed one level deeper.
        for (Element entry : element.getChildElements()) {
            out.append(indent).append(entry.getAttribute(Name.get("titlePrefix")))
                .append(' ').append(entry.getAttribute(Name.get("title")))
                .append(' ').append(entry.getAttribute(Name.get("href"))).append('\n');
            outline(entry, indent + "  ", out);
        }
    }

    @Test
    public void membersAndOutlineFollowTheMap() throws Exception {
        File dir = tmp.getRoot();
        File sub = tmp.newFolder("sub");
        CheckMapTest.writeTopic(dir, "zeta", "Zeta");
        CheckMapTest.writeTopic(sub, "alpha", "Alpha");
        CheckMapTest.writeTopic(dir, "bravo", "Bravo");
        // zeta.dita holds sub/alpha.dita as its child, bravo.dita follows, and zeta.dita appears
        // again at the top level.
        File map = CheckMapTest.writeMap(
            dir, "guide.ditamap",
            CheckMapTest.topicref("zeta.dita", CheckMapTest.topicref("sub/alpha.dita", ""))
            + CheckMapTest.topicref("bravo.dita", "")
            // The same topic twice: one member, two outline entries.
            + CheckMapTest.topicref("zeta.dita", ""));

        DocumentSet set = new TopicSetFactory().createDocumentSet(
            LoadDocument.load(map.toURI().toURL()), null);

        assertEquals(map.toURI().toURL(), set.getSpecificationURL());

        // Members are compared as sets of external-form strings, so order does not matter; four
        // topicrefs give three members because zeta.dita counts once.
        Set<String> members = new HashSet<String>();
        for (URL url : set.getMemberURLs()) {
            members.add(url.toExternalForm());
        }
        Set<String> expected = new HashSet<String>();
        for (File f : new File[] { new File(dir, "zeta.dita"), new File(sub, "alpha.dita"),
                                   new File(dir, "bravo.dita") }) {
            expected.add(f.toURI().toURL().toExternalForm());
        }
        assertEquals(expected, members);

        Element toc = set.createOutline().getRootElement();
        assertEquals("Guide", toc.getAttribute(Name.get("title")));
        StringBuilder out = new StringBuilder();
        outline(toc, "", out);
        // Entries are numbered 1, 1.1, 2 and 3, including the repeated zeta.dita; each href is
        // relative to the map and gains the topic id as a fragment.
        assertEquals("1. Zeta zeta.dita#zeta\n"
                     + "  1.1. Alpha sub/alpha.dita#alpha\n"
                     + "2. Bravo bravo.dita#bravo\n"
                     + "3. Zeta zeta.dita#zeta\n", out.toString());

        // An outline entry leads back to its member.
        Element first = toc.getFirstChildElement();
        // getMemberURL belongs to TopicSet, hence the cast; the first entry resolves to
        // zeta.dita#zeta in the map's folder.
        assertEquals(new URL(new File(dir, "zeta.dita").toURI().toURL(), "#zeta"),
                     ((TopicSet) set).getMemberURL(first));
    }
}
