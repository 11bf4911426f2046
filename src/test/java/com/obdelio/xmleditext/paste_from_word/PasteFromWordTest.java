/*
 * Runs the paste-from-Word command of the DocBook and the XHTML configurations as the editor
 * would. The configuration is loaded with the add-on's catalog, and its bound command and
 * parameter are looked up. A document view is then built with the caret inside a chosen paragraph.
 * HTML is placed on an in-memory clipboard that replaces the system one through reflection. An
 * outline of the root element then shows that the converted content is inserted after the caret's
 * paragraph, which stays whole. The global catalogs are put back after each paste.
 */
package com.obdelio.xmleditext.paste_from_word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditext.paste_from_word.engine.Engine;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The DocBook configuration's paste-from-Word command, run as the editor runs it: with the
 * add-on's catalog, on Word's HTML from the clipboard, into a document view.
 */
public class PasteFromWordTest {
    /**
     * The two MsoListParagraph items share list l0 with a bullet format, and both expected
     * outlines turn them into one list of two items. The conditional middle-dot markers must not
     * appear as content.
     */
    private static final String WORD_HTML =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n" +
        "xmlns:w=\"urn:schemas-microsoft-com:office:word\"\n" +
        "xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><style><!-- @list l0:level1 {mso-level-number-format:bullet;} --></style></head>\n" +
        "<body lang=EN-US><!--StartFragment-->\n" +
        "<h2>Plan<o:p></o:p></h2>\n" +
        "<p class=MsoNormal>Costs <b>down</b><o:p></o:p></p>\n" +
        "<p class=MsoListParagraph style='mso-list:l0 level1 lfo1'><![if !supportLists]>" +
        "&middot;<![endif]>One<o:p></o:p></p>\n" +
        "<p class=MsoListParagraph style='mso-list:l0 level1 lfo1'><![if !supportLists]>" +
        "&middot;<![endif]>Two<o:p></o:p></p>\n" +
        "<!--EndFragment--></body></html>\n";

    /**
     * Runs once for the class, before any view or command lookup in the tests.
     */
    @BeforeClass
    public static void registerCommands() {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
    }

    /**
     * Builds a tree of local names that ignores text: children go in parentheses, separated by
     * spaces. For a containing b and c, with d inside c, it yields "a(b c(d))". A leaf gives just
     * its name.
     */
    private static String outline(Element element) {
        StringBuilder buf = new StringBuilder(element.getLocalName());
        Element[] children = element.getChildElements();
        for (int i = 0; i < children.length; ++i) {
            buf.append(i == 0 ? "(" : " ").append(outline(children[i]));
        }
        return (children.length > 0) ? buf.append(')').toString() : buf.toString();
    }

    /**
     * Offers only the HTML flavor. getTransferData ignores its argument and always returns the
     * same string, so the flavor check is left to isDataFlavorSupported.
     */
    private static void copyFromWord(final String html) {
        ClipboardUtil.getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { ClipboardUtil.HTML_FLAVOR };
            }
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return ClipboardUtil.HTML_FLAVOR.equals(flavor);
            }
            public Object getTransferData(DataFlavor flavor) {
                return html;
            }
        }, null);
    }

    /**
     * Runs the paste command that the configuration binds, with the caret in the paragraph
     * (a child of the root element) at index paragraph, and returns the root element.
     */
    private static Element pasteWithBinding(String configuration, String commandName,
                                            String xml, int paragraph) throws Exception {
        // Saved so the finally block can restore the global catalogs whether the paste succeeds or
        // an assertion fails.
        URL[] catalogs = XMLCatalogs.get();
        // The editor reads the catalogs of its add-ons and registers the commands of the
        // configurations.
        XMLCatalogs.set(new URL[] {
            FileUtil.fileToURL(new File("target/addon/paste_from_word/catalog.xml"))
        });
        try {
            Configuration conf = new Loader().load(new File(configuration));
            ((CommandInfo) conf.get("command")).registerCommands();
            BindingSpec binding = null;
            // If several bindings name the command, the last one wins. If none does, binding stays
            // null and the assertion below fails.
            for (BindingSpec spec : ((BindingInfo) conf.get("binding")).getBindingSpecs()) {
                if (commandName.equals(spec.getCommandName())) {
                    binding = spec;
                }
            }
            assertNotNull(binding);
            // The same parameter string is passed to both prepareCommand and executeCommand.
            String parameter = binding.getCommandParameter();
            Command command = Commands.getCommand(binding.getCommandName());

            DocumentView view = DocumentViews.view(xml, "file:/tmp/paste.xml");
            Element root = view.getDocument().getRootElement();
            // Puts the caret at offset 2 in the first text node of the chosen paragraph. That
            // paragraph must therefore start with text of at least two characters, as "First" does
            // in both tests.
            view.getMarkManager().set(Mark.DOT,
                                      (TextNode) root.getChildElement(paragraph).getFirstChild(),
                                      2);

            // The clipboard is a local one: the tests have no display. Without HTML on it, the
            // command does not apply.
            Field field = ClipboardUtil.class.getDeclaredField("systemClipboard");
            field.setAccessible(true);
            // Setting the private static field makes getSystemClipboard return this local
            // clipboard, which setString and then copyFromWord fill in turn.
            field.set(null, new Clipboard("test"));
            ClipboardUtil.setString("plain text");
            assertFalse(command.prepareCommand(view, parameter, -1, -1));

            copyFromWord(WORD_HTML);
            // The first conversion loads the scripts and stylesheets. Done beforehand, that of
            // the command ends before the command would show its progress (a dialog).
            new Engine().process(WORD_HTML, null, null, null);

            // With HTML now on the clipboard the command applies. executeCommand edits the view's
            // document in place, so the root fetched earlier shows the result.
            assertTrue(command.prepareCommand(view, parameter, -1, -1));
            command.executeCommand(view, parameter, -1, -1);
            return root;
        } finally {
            XMLCatalogs.set(catalogs);
        }
    }

    @Test
    public void docbookPasteCommandPastesWordContentAfterTheParagraphOfTheCaret()
        throws Exception {
        // Index 1 is the first para, since info is child 0. The expected outline keeps info and
        // that para, adds the converted heading, paragraph and list, and ends with "Last".
        Element article = pasteWithBinding(
            "src/main/addon/docbook/docbook5.xxe", "docbook.pasteFromWord",
            "<article xmlns='http://docbook.org/ns/docbook' version='5.0'>" +
            "<info><title>Notes</title></info><para>First</para><para>Last</para></article>", 1);
        assertEquals("article(info(title) para bridgehead para(emphasis) " +
                     "itemizedlist(listitem(para) listitem(para)) para)", outline(article));
        // The caret's paragraph is not split at offset 2: it keeps its whole text "First".
        assertEquals("First", article.getChildElement(1).getText());
        // The bold run of the pasted paragraph becomes its first child element, an emphasis
        // holding "down".
        assertEquals("down", article.getChildElement(3).getFirstChildElement().getText());
    }

    @Test
    public void xhtmlPasteCommandPastesWordContentAfterTheParagraphOfTheCaret()
        throws Exception {
        // Index 0 places the caret in the first p. Its text, and the lack of child elements
        // checked below, show the content went after it rather than into it.
        Element body = pasteWithBinding(
            "src/main/addon/xhtml/xhtml.xxe", "xhtml.pasteFromWord",
            "<body xmlns='http://www.w3.org/1999/xhtml'><p>First</p><p>Last</p></body>", 0);
        assertEquals("First", body.getChildElement(0).getText());
        assertEquals(0, body.getChildElement(0).getChildElementCount());
        assertEquals("body(p h2 p(b) ul(li(p) li(p)) p)", outline(body));
    }
}
