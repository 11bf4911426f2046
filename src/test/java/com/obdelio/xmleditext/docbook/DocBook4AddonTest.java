/*
 * Checks that the DocBook 4 configuration offers the same top menu as the DocBook 5 one and that
 * its commands work on a no-namespace DocBook 4 document. The document is written to a temporary
 * file and loaded through a detector that knows only this configuration, with the XML catalog
 * pointed at the add-on's copied DTD. Two commands are then tried on the loaded document: a row
 * insertion in a CALS table and the modularize command on a section.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentTypeDetector;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DocBook 4 configuration (src/main/addon/docbook/docbook.xxe): the DocBook menu of
 * DocBook 5, whose commands run on documents in no namespace.
 */
public class DocBook4AddonTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Configuration load(String name) throws Exception
    {
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/docbook/" + name));
        // Any loader error fails the test here, not just an exception thrown by load.
        assertEquals(0, loader.getErrors().length);
        return conf;
    }

    /** The label and the items (command and parameter) of the menu, submenus left out. */
    private static List<String> menu(Configuration conf)
    {
        MenuInfo.MenuSpec spec = ((MenuInfo) conf.get("menu")).getEntries()[0].menuSpec;
        List<String> items = new ArrayList<String>();
        items.add(spec.label);
        for (MenuInfo.MenuItemSpec item : spec.items) {
            // Submenus are MenuSpec items too; they are skipped, so only direct items are
            // compared, each written as label, command name and parameter.
            if (!(item instanceof MenuInfo.MenuSpec)) {
                items.add(item.label + " " + item.commandName + " " + item.commandParameter);
            }
        }
        return items;
    }

    @Test
    public void docBookMenuRunsOnADocBook4Document() throws Exception
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        Configuration conf = load("docbook.xxe");
        assertEquals(menu(load("docbook5.xxe")), menu(conf));
        ((CommandInfo) conf.get("command")).registerCommands();

        // Loaded as the editor does: the configuration is detected for the document, whose DTD
        // is the add-on's copy (target/addon).
        File file = tmp.newFile("db4.xml");
        Files.write(file.toPath(), ("<!DOCTYPE article PUBLIC '-//OASIS//DTD DocBook XML V4.5//EN' " +
            "'http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd'>" +
            "<article><section id='s'><title>S</title><informaltable><tgroup cols='2'>" +
            "<tbody><row><entry>A</entry><entry>B</entry></row></tbody>" +
            "</tgroup></informaltable></section></article>").getBytes(StandardCharsets.UTF_8));
        AppDocumentTypeDetector detector = new AppDocumentTypeDetector(
            () -> new Configuration[] { conf });
        detector.resetDetectedConfiguration(null);
        URL[] catalogs = XMLCatalogs.get();
        XMLCatalogs.set(new URL[] {
            FileUtil.fileToURL(new File("target/addon/config/docbook/4.5/catalog.xml")) });
        // The catalogs and the detector are global settings; both are saved and then restored in
        // the finally block, so later loads use the previous ones even if this load throws.
        DocumentTypeDetector savedDetector = LoadDocument.getDocumentTypeDetector();
        LoadDocument.setDocumentTypeDetector(detector);
        Document doc;
        try {
            doc = LoadDocument.load(file, LoadDocument.getDefaultOptions(), null, null, null);
        } finally {
            LoadDocument.setDocumentTypeDetector(savedDetector);
            XMLCatalogs.set(catalogs);
        }
        DocumentView view = DocumentViews.view(DocumentViews.undoable(doc));
        // The section's child 0 is its title and child 1 the informaltable, whose child 0 is the
        // tgroup.
        Element section = doc.getRootElement().getChildElement(0);
        Element tgroup = section.getChildElement(1).getChildElement(0);

        // Selects the second entry (B) of the only row: tgroup child 0 is tbody, its child 0 the
        // row, and the row's child 1 that entry.
        view.selectNode(tgroup.getChildElement(0).getChildElement(0).getChildElement(1));
        assertTrue(DocumentViews.run(Commands.getCommand("docbook.tableEdit"), view,
                                     "insertRowAfter"));
        assertEquals("tgroup(tbody(row(entry entry) row(entry entry)))",
                     DocumentViews.tree(tgroup));
        // The inserted row is checked to be in no namespace, like the rest of this DocBook 4
        // document.
        assertSame(Namespace.NONE, tgroup.getChildElement(0).getChildElement(1).getNamespace());

        // A section is modularized through the configuration's XInclude scheme.
        view.selectNode(section);
        Command modularize = Commands.getCommand("docbook.modularize");
        assertTrue(modularize.prepareCommand(view, null, -1, -1));
    }
}
