package com.obdelio.xmleditext.ebook;

import static org.junit.Assert.*;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentTypeLoader;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ebook configuration (src/main/addon/ebook): the pages of an ebook make its document set,
 * the check reports a broken link of a page, and book divisions are inserted where the schema
 * allows them.
 */
public class EbookTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The namespace of the book file; pages are XHTML.
     */
    static final String EB = "http://www.obdelio.com/schema/ebook";
    static final String HTML = "http://www.w3.org/1999/xhtml";

    private File write(String name, String content) throws IOException
    {
        File file = new File(tmp.getRoot(), name);
        // Every file gets a UTF-8 XML declaration.
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + content)
                    .getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File writePage(String name, String body) throws IOException
    {
        return write(name, "<html xmlns='" + HTML + "'><head><title>" + name +
                     "</title></head><body>" + body + "</body></html>");
    }

    /** Keeps the error messages. */
    static final class Messages implements Console
    {
        final List<String> errors = new ArrayList<String>();

        public void showMessage(String message, MessageType type)
        {
            // Only errors are kept.
            if (type == MessageType.ERROR) {
                errors.add(message);
            }
        }
    }

    @Test
    public void pagesCheckAndBookDivisions() throws Exception
    {
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/ebook/ebook.xxe"));
        // The message lists the configuration's errors.
        assertEquals(Arrays.asList(loader.getErrors()).toString(), 0, loader.getErrors().length);
        ((CommandInfo) conf.get("command")).registerCommands();

        writePage("intro.xhtml", "<p id='p1'>See <a href='usage.xhtml#run'>running</a>.</p>");
        // intro's link to usage#run resolves and so does "#run" within usage; only
        // intro.xhtml#nosuch is broken.
        writePage("usage.xhtml", "<p id='run'>Run. See <a href='intro.xhtml#nosuch'>this</a>" +
                  " and <a href='#run'>that</a>.</p>");
        File book = write("guide.ebook",
                          "<book xmlns='" + EB + "'><head><title>Guide</title></head>" +
                          "<chapter href='intro.xhtml'/>" +
                          "<chapter href='usage.xhtml' pagename='use'/></book>");
        URL bookURL = book.toURI().toURL();
        Document doc = LoadDocument.load(bookURL);

        // The page set: the two pages.
        DocumentSet set = ((DocumentSetFactoryInfo) conf.get("documentSetFactory"))
            .getDocumentSetFactory().createDocumentSet(doc, null);
        // Compared as sets, so the order of the members is not checked.
        assertEquals(new HashSet<URL>(Arrays.asList(new File(tmp.getRoot(), "intro.xhtml")
                                                    .toURI().toURL(),
                                                    new File(tmp.getRoot(), "usage.xhtml")
                                                    .toURI().toURL())),
                     new HashSet<URL>(Arrays.asList(set.getMemberURLs())));

        // The check, as its thread runs it: the pages are loaded, named and their links checked.
        Command check = Commands.getCommand("ebook.checkEbook");
        assertTrue(check instanceof CheckEbook);
        Messages console = new Messages();
        AppProcessor processor = new AppProcessor(console);
        // A dry run only loads and checks the pages, which lets process return the image.
        processor.setDryRun(true);
        org.w3c.dom.Document image = processor.process(bookURL, tmp.getRoot());
        assertNotNull(image);
        assertEquals(console.errors.toString(), 1, console.errors.size());
        assertTrue(console.errors.get(0), console.errors.get(0).contains("nosuch"));
        // intro has no pagename attribute; its name comes from the file name.
        assertEquals("intro", AppProcessor.getFirstPageName(image));

        // Not a dry run: the conversion is not available.
        processor = new AppProcessor(console);
        // Without a dry run, process returns null.
        assertNull(processor.process(bookURL, tmp.getRoot()));

        // Inserting book divisions: where the schema allows them.
        doc.putProperty(com.obdelio.xml.doc.Constants.DOCUMENT_TYPE_PROPERTY,
                        new DocumentTypeLoader().loadDocumentType(
                            new URL[] { new File("src/main/addon/ebook/ebook.rnc").toURI().toURL() },
                            null));
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        DocumentView view = DocumentViews.view(doc);
        Command insert = Commands.getCommand("ebook.insertOrEditBookDivision");
        Element root = doc.getRootElement();
        Element chapter = root.getChildElement(1);
        view.selectNode(chapter);
        // With a chapter selected, a division after or inside it and editing it are allowed, but
        // not a book inside it.
        assertTrue(insert.prepareCommand(view, "insertAfter chapter", -1, -1));
        assertTrue(insert.prepareCommand(view, "insertInto section ch1.xhtml", -1, -1));
        assertTrue(insert.prepareCommand(view, "edit", -1, -1));
        assertFalse(insert.prepareCommand(view, "insertInto book", -1, -1));
        view.selectNode(root);
        assertFalse(insert.prepareCommand(view, "insertAfter chapter", -1, -1));
        view.selectNode(root.getChildElement(0));
        // The first child of the root is head, which is not a book division.
        assertFalse(insert.prepareCommand(view, "edit", -1, -1));
    }

    private static String urls(URL[] urls)
    {
        String[] names = new String[urls.length];
        for (int i = 0; i < urls.length; ++i) {
            // Only the last path segment is kept, and the names are sorted, so the result depends
            // neither on the temporary folder nor on member order.
            names[i] = urls[i].toExternalForm().replaceFirst(".*/", "");
        }
        Arrays.sort(names);
        return String.join(" ", names);
    }

    @Test
    public void pageSetMembersAndFailedUpdate() throws Exception
    {
        tmp.newFolder("sub");
        // The pages themselves are never written; membership comes from the hrefs alone.
        File book = write("set.ebook",
                          "<book xmlns='" + EB + "' xmlns:h='" + HTML + "'>" +
                          "<part xml:base='sub/'><chapter href='a.xhtml#s1'/>" +
                          "<section href='a.xhtml'/><section href=' '/></part>" +
                          "<chapter href='" + new File(tmp.getRoot(), "b.xhtml").toURI() + "'/>" +
                          "<h:div><chapter href='hidden.xhtml'/></h:div></book>");
        PageSet set = (PageSet) new PageSetFactory().createDocumentSet(
            LoadDocument.load(book.toURI().toURL()), null);
        // The fragment goes, the base is the element's, an absolute href is kept; the divisions
        // inside a non-ebook element are not pages.
        assertEquals("a.xhtml b.xhtml", urls(set.getMemberURLs()));
        // a.xhtml resolves against the part's xml:base, sub/.
        assertTrue(Arrays.toString(set.getMemberURLs()), Arrays.toString(set.getMemberURLs()).contains("/sub/a.xhtml"));

        // A book which cannot be loaded any more: the members stay, the error is thrown.
        write("set.ebook", "<book xmlns='" + EB + "'>");
        Messages console = new Messages();
        // With a console, the failure is reported there and update returns false.
        assertFalse(set.update(console));
        assertEquals(1, console.errors.size());
        assertEquals("a.xhtml b.xhtml", urls(set.getMemberURLs()));
        try {
            // The cast picks the overload that throws instead of reporting.
            set.update((java.awt.Component) null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("set.ebook"));
        }
    }

    @Test
    public void footnoteSweeperRemovesOrphansOnSave() throws Exception
    {
        // fn1 has two references and a body, fn2 a reference only, fn3 a body only, and fn4 lies
        // in another page.
        String page =
            "<html xmlns='" + HTML + "'><body><p>" +
            "<a class='role-footnote-ref' href='#fn1'>1</a>" +
            "<a class='role-footnote-ref' href='#fn1'>1</a>" +
            "<a class='role-footnote-ref' href='#fn2'>2</a>" +
            "<a class='role-footnote-ref' href='other.xhtml#fn4'>4</a></p>" +
            "<div class='role-footnote' id='fn1'>One</div>" +
            "<div class='role-footnote' id='fn3'>Three</div></body></html>";
        Document doc = LoadDocument.load(write("notes.xhtml", page));
        // The undo manager records the sweep as one undoable edit.
        doc.putProperty(com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY, new UndoManager(doc));
        // There is no head, so body is child 0.
        Element body = doc.getRootElement().getChildElement(0);
        FootnoteSweeper sweeper = new FootnoteSweeper();

        // Not a save: nothing changes.
        sweeper.checkingDocument(doc, Reason.CHECK, null);
        // A plain check changes nothing; only a save sweeps.
        assertEquals(4, body.getChildElement(0).getChildElementCount());
        assertEquals(3, body.getChildElementCount());

        // Saved: the reference without body and the body without reference go, in one edit.
        sweeper.checkingDocument(doc, Reason.SAVE, null);
        Element p = body.getChildElement(0);
        // Both fn1 references stay and the reference into another page is not touched; only the
        // fn2 reference goes.
        assertEquals(3, p.getChildElementCount());
        assertEquals("other.xhtml#fn4", p.getChildElement(2).getAttribute(Constants.HREF_ATTR));
        assertEquals(2, body.getChildElementCount());
        // The fn3 body is gone, so the fn1 body is now the second child.
        assertEquals("fn1", body.getChildElement(1).getAttribute(Constants.ID_ATTR));

        UndoManager undo = (UndoManager) doc.getProperty(com.obdelio.xmledit.edit.Constants.UNDO_MANAGER_PROPERTY);
        assertEquals("Remove Orphan Footnotes", undo.getTopUndoAction().getDescription());
        // A single undo restores both removals.
        undo.undo();
        assertEquals(4, body.getChildElement(0).getChildElementCount());
        assertEquals(3, body.getChildElementCount());
    }
}
