/*
 * Writes small DITA topics and maps into a JUnit temporary folder, compiles a map with
 * TopicSetCompiler, and keeps only the error-level messages it reports. The static helpers write,
 * writeTopic, topicref and writeMap build the fixtures, and the other DITA tests reuse them.
 * writeMap wraps strings made by topicref, and topicref can nest one such string inside another.
 * check calls Ditac.initResolve before it creates the compiler, and each check gets a fresh
 * Messages, so errors from one map never show up in the next assertion.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.Assert.*;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The check of a DITA map (DITA Map &gt; Check Map) without its dialog: the map is compiled in
 * dry-run mode, as the check does, and the errors go to the console.
 */
public class CheckMapTest {
    /**
     * Gives each test a new, empty root folder, which is deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prepends a UTF-8 XML declaration and encodes the content as UTF-8, so the two always agree;
     * Files.write with no options creates the file or truncates an existing one of the same name.
     */
    static File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + content)
                    .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The file name is the id plus ".dita" and the topic's id is the same id, so href "intro.dita"
     * leads to topic "intro"; the title is inserted unescaped and must not contain markup
     * characters.
     */
    static File writeTopic(File dir, String id, String title) throws IOException {
        return write(dir, id + ".dita",
                     "<topic class=\"- topic/topic \" id=\"" + id + "\">"
                     + "<title class=\"- topic/title \">" + title + "</title>"
                     + "<body class=\"- topic/body \"><p class=\"- topic/p \">Text.</p></body>"
                     + "</topic>");
    }

    /**
     * nested becomes the element's content: pass "" for a leaf or another topicref string to nest
     * it one level down; href is not escaped.
     */
    static String topicref(String href, String nested) {
        return "<topicref class=\"- map/topicref \" href=\"" + href + "\">" + nested
            + "</topicref>";
    }

    /**
     * The map title is always "Guide", which TopicSetTest expects as the outline's title.
     */
    static File writeMap(File dir, String name, String topicrefs) throws IOException {
        return write(dir, name,
                     "<map class=\"- map/map \"><title class=\"- topic/title \">Guide</title>"
                     + topicrefs + "</map>");
    }

    /** Keeps the error messages of the compiler. */
    static final class Messages implements Console {
        /**
         * Error messages in the order the compiler reported them.
         */
        final List<String> errors = new ArrayList<String>();

        /**
         * Warnings and information messages are dropped, so the tests can count errors alone.
         */
        public void showMessage(String message, MessageType type) {
            if (type == MessageType.ERROR) {
                errors.add(message);
            }
        }
    }

    /**
     * Returns what compile returns, which the test expects to be true for a map without errors;
     * fresh empty collections and a new toc element are passed on every call, so no state carries
     * over from an earlier check.
     */
    private static boolean check(File map, Messages console) throws IOException {
        Ditac.initResolve();
        TopicSetCompiler compiler = new TopicSetCompiler(console);
        return compiler.compile(map.toURI().toURL(), new HashMap<String, KeyDef>(),
                                new HashSet<URL>(), new Element(Name.get("toc")));
    }

    @Test
    public void brokenTopicrefIsReportedAndGoodMapHasNoErrors() throws IOException {
        File dir = tmp.getRoot();
        writeTopic(dir, "intro", "Introduction");
        writeTopic(dir, "install", "Installing");

        // install.dita is nested under intro.dita, so the good map has two levels.
        File good = writeMap(dir, "good.ditamap",
                             topicref("intro.dita", topicref("install.dita", "")));
        Messages console = new Messages();
        assertTrue(check(good, console));
        assertEquals(new ArrayList<String>(), console.errors);

        // intro.dita exists but missing.dita is never written, so exactly one error is expected,
        // and it names that file.
        File broken = writeMap(dir, "broken.ditamap",
                               topicref("intro.dita", "") + topicref("missing.dita", ""));
        console = new Messages();
        assertFalse(check(broken, console));
        // Passing the list as the message shows every error if the count is wrong.
        assertEquals(console.errors.toString(), 1, console.errors.size());
        String error = console.errors.get(0);
        assertTrue(error, error.contains("cannot load"));
        assertTrue(error, error.contains("missing.dita"));
    }
}
