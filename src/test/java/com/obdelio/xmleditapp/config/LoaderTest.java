/*
 * Tests the configuration Loader on a shipped DITA map file read from the source tree, on inline
 * XML read through an InputSource, and on the errors it collects. Each load replaces the loader's
 * error list, so the tests read it right after the call. load(String) and load(File) return the
 * Configuration or null. load(InputSource, Configuration) fills the given configuration and
 * returns whether it succeeded. Entries are looked up with Configuration.get by element name and
 * cast to their info class.
 */
package com.obdelio.xmleditapp.config;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Loads configuration files (.xxe) as the editor does when it scans its add-ons: the shipped DITA
 * map configuration, detection by root element, and the load errors of bad configurations.
 */
public class LoaderTest
{
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    private static Element root(String xml) throws Exception
    {
        // The system ID gives the parsed document a location.
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/doc.xml");
        return new DocumentLoader().load(source).getRootElement();
    }

    private static boolean detects(Configuration conf, String xml) throws Exception
    {
        DetectInfo detect = (DetectInfo) conf.get("detect");
        // Matches with SchemaKind.NONE, the extension xml and null for the other arguments, so the
        // result here depends on the root element rules.
        return detect.match(root(xml), SchemaKind.NONE, null, null, "xml", null);
    }

    @Test
    public void loadsShippedDitaMapConfiguration() throws Exception
    {
        Loader loader = new Loader();
        // The path is relative, so this test needs the project directory as its working directory.
        Configuration conf = loader.load(new File("src/main/addon/dita/dita_map.xxe"));
        assertNotNull(conf);
        assertEquals(0, loader.getErrors().length);
        assertEquals("DITA Map", conf.getName());

        // Each of these elements must have produced an entry; the key doubles as the failure
        // message.
        for (String key : new String[] {
                "detect", "css", "documentSetFactory", "command", "binding", "menu" })
            assertNotNull(key, conf.get(key));

        // Root element with no namespace, named map or bookmap.
        assertTrue(detects(conf, "<map/>"));
        assertTrue(detects(conf, "<bookmap><title/></bookmap>"));
        assertFalse(detects(conf, "<topic id='t'/>"));
        // The same local name in another namespace does not match.
        assertFalse(detects(conf, "<map xmlns='urn:other'/>"));
    }

    @Test
    public void badConfigurationsGiveLoadErrors() throws Exception
    {
        Loader loader = new Loader();

        // Not a configuration at all.
        assertNull(loader.load("<configuration/>"));
        // Exactly one error is recorded for the configuration element with no namespace.
        assertEquals(1, loader.getErrors().length);
        // The message is also passed as the assertion text, so a failure shows it.
        assertTrue(loader.getErrors()[0].message, 
                   loader.getErrors()[0].message.contains("not a configuration"));

        // An unknown element fails the load, but the other elements are still read and every
        // error is reported.
        Configuration conf = new Configuration();
        // The empty name, frobnicate and the include without a location each give an error,
        // reported in that document order.
        String xml = "<configuration name='' xmlns='" + NS + "'>\n" +
            "<frobnicate/>\n" +
            "<detect><rootElementLocalName>x</rootElementLocalName></detect>\n" +
            "<include/>\n" +
            "</configuration>";
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/bad.xxe");
        // The load returns false, yet detect is still filled in, while the empty name is not
        // stored.
        assertFalse(loader.load(source, conf));
        assertNotNull(conf.get("detect"));
        assertNull(conf.getName());

        LoadError[] errors = loader.getErrors();
        assertEquals(3, errors.length);
        assertTrue(errors[0].message, errors[0].message.contains("\"name\""));
        assertTrue(errors[1].message, errors[1].message.contains("frobnicate"));
        assertEquals(2, errors[1].line);
        assertTrue(errors[2].message, errors[2].message.contains("\"location\""));

        // A new load reports only its own errors.
        assertNotNull(loader.load("<configuration xmlns='" + NS + "'/>"));
        assertEquals(0, loader.getErrors().length);
    }

    /**
     * Joins the item labels with single spaces, writing - for an item without a label.
     */
    private static String labels(MenuInfo.MenuSpec menu)
    {
        StringBuilder buf = new StringBuilder();
        for (MenuInfo.MenuItemSpec item : menu.items) {
            buf.append(item.label == null ? "-" : item.label).append(' ');
        }
        return buf.toString().trim();
    }

    @Test
    public void menuReplaceWithoutEndReplacesTheOneItemBesideTheAnchor() throws Exception
    {
        // A later menu of the same name replaces, with no replaceEnd, the single item after or
        // before the named one.
        String xml = "<configuration name='Notes' xmlns='" + NS + "'>\n" +
            "<menu label='Notes'><item label='A' command='a'/><item label='B' command='b'/>" +
            "<item label='C' command='c'/><item label='D' command='d'/></menu>\n" +
            "<menu label='-' replace='after A'><item label='X' command='x'/></menu>\n" +
            "<menu label='-' replace='before D'><item label='Y' command='y'/></menu>\n" +
            "</configuration>";
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/notes.xxe");
        Loader loader = new Loader();
        Configuration conf = new Configuration();
        assertTrue(loader.load(source, conf));
        assertEquals(0, loader.getErrors().length);
        // Starting from A B C D, "after A" replaces B with X, giving A X C D, and then "before D"
        // replaces C with Y, giving A X Y D.
        assertEquals("A X Y D", labels(((MenuInfo) conf.get("menu")).getMenuSpec(null)));
    }

    @Test
    public void translatingACopyLeavesTheOriginalTemplatesAlone() throws Exception
    {
        // The category notes/short comes back below as the two parts notes and short.
        String xml = "<configuration name='Notes' xmlns='" + NS + "'>\n" +
            "<template name='note' category='notes/short' location='note.xml'/>\n" +
            "</configuration>";
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/notes.xxe");
        Configuration conf = new Configuration();
        assertTrue(new Loader().load(source, conf));
        TemplateInfo original = (TemplateInfo) conf.get("template");

        // The copy is the one translated; the assertions below check the copy and the original
        // separately.
        TemplateInfo copy = original.copy();
        java.util.HashMap<String, String> messages = new java.util.HashMap<String, String>();
        messages.put("notes", "Notizen");
        // translate maps the category part notes through the messages table, so the copy's first
        // part becomes Notizen.
        copy.translate(messages);
        assertEquals("Notizen", copy.getEntries()[0].category[0]);

        // The original keeps its untranslated entry.
        assertEquals("[notes, short]",
                     java.util.Arrays.toString(original.getEntries()[0].category));
    }
}
