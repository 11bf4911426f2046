/*
 * Tests the DocBook 5 configuration end to end: it is loaded once into a shared static field with
 * its commands registered, and each test loads a DocBook 5 string through a detector that sees
 * only that configuration. Views built on a loaded document use the configuration's first CSS
 * style sheet and its key bindings. The tests cover whitespace kept in listings on load and save,
 * HTML and CALS table layout, column resizing through an app event followed by the save-time
 * validate hook, where menu commands are enabled, and the media player delegate that the style
 * sheet names for a video object.
 */
package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.media.MediaInfo;
import com.obdelio.xmledit.media.MediaPlayerDelegate;
import com.obdelio.xmledit.styledview.CellView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ValidateHookInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.io.File;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DocBook 5 documents as the DocBook 5 configuration (src/main/addon/docbook) loads, saves and
 * shows them.
 */
public class DocBook5AddonTest
{
    private static final String DB = "xmlns='http://docbook.org/ns/docbook' version='5.0'";
    private static final String LISTING = "int main()\n{\n    return 0;\n}";

    /**
     * Set once by loadConfiguration before any test runs, then read by the load, view and
     * styleSheet helpers and by the tests themselves.
     */
    private static Configuration conf;

    @BeforeClass
    public static void loadConfiguration() throws Exception
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();

        Loader loader = new Loader();
        conf = loader.load(new File("src/main/addon/docbook/docbook5.xxe"));
        // Any load error fails the whole class here, before a single test runs.
        assertEquals(0, loader.getErrors().length);
        ((CommandInfo) conf.get("command")).registerCommands();
    }

    /**
     * Loads the document as the editor does (AppDocumentLoader with the default preferences:
     * whitespace guessed, automatic document type): the configuration is detected for it.
     */
    private static Document load(String xml) throws Exception
    {
        AppDocumentTypeDetector detector = new AppDocumentTypeDetector(
            () -> new Configuration[] { conf });
        detector.resetDetectedConfiguration(null);
        // The detector is a global setting of LoadDocument; it is cleared in the finally block so
        // it does not stay installed after this load, even when loading throws.
        LoadDocument.setDocumentTypeDetector(detector);
        try {
            return DocumentViews.load(xml, "file:/tmp/db5.xml", 0x100 | 0x200 | 0x800);
        } finally {
            LoadDocument.setDocumentTypeDetector(null);
        }
    }

    private static StyledDocumentView view(Document doc) throws Exception
    {
        StyledDocumentView view =
            DocumentViews.styledView(DocumentViews.undoable(doc), styleSheet());
        view.addBindings(((BindingInfo) conf.get("binding")).getBindingSpecs());
        return view;
    }

    private static StyleSheet styleSheet() throws Exception
    {
        // Only the first style sheet the configuration lists is used, for the screen medium.
        return new StyleSheetLoader().load(
            ((CssInfo) conf.get("css")).getStyleSheetInfo()[0].url, StyleSheetLoader.SCREEN);
    }

    /**
     * Reports whether a command is enabled with the caret at offset 0 of the element's text. The
     * element's first child must be a text node, or the cast throws ClassCastException; the
     * command is prepared with a null parameter and -1 for both ints.
     */
    private static boolean applies(String command, StyledDocumentView view, Element at)
    {
        view.getMarkManager().set(Mark.DOT, (TextNode) at.getFirstChild(), 0);
        return Commands.getCommand(command).prepareCommand(view, null, -1, -1);
    }

    @Test
    public void programListingKeepsItsLinesWhenLoadedAndSaved() throws Exception
    {
        Document doc = load(
            "<article " + DB + "><title>T</title>" +
            "<para>Some   text\n  wrapped</para>" +
            "<programlisting>" + LISTING + "</programlisting>" +
            "<screen>$ ls\n a  b</screen></article>");
        Element article = doc.getRootElement();
        // The para's runs of spaces and its newline collapse to single spaces on load, while
        // programlisting and screen below keep every space and line break.
        assertEquals("Some text wrapped", article.getChildElement(1).getText());
        assertEquals(LISTING, article.getChildElement(2).getText());
        assertEquals("$ ls\n a  b", article.getChildElement(3).getText());

        StringWriter out = new StringWriter();
        SaveOptions options = new SaveOptions();
        // A small indent and a line limit of 10, shorter than the listing's lines, are set so that
        // any re-indenting or wrapping of the listings would show up in the saved text.
        options.indent = 2;
        options.maxLineLength = 10;
        SaveDocument.save(doc, out, options);
        assertTrue(out.toString(), out.toString().contains(
            "<programlisting>" + LISTING + "</programlisting>"));
        assertTrue(out.toString().contains("<screen>$ ls\n a  b</screen>"));
    }

    @Test
    public void htmlTableRowsAndCellsAreLaidOutAsATable() throws Exception
    {
        // The rows are HTML tr elements placed directly in informaltable, with no tbody, and the
        // second row mixes td and th.
        Document doc = load(
            "<article " + DB + "><informaltable>" +
            "<tr><td>A1</td><td>B1</td></tr><tr><td>A2</td><th>B2</th></tr>" +
            "</informaltable></article>");
        StyledDocumentView view = view(doc);
        Element table = doc.getRootElement().getChildElement(0);
        assertTrue(view.getNodeView(table) instanceof TableView);
        assertTrue(view.getNodeView(table.getChildElement(1)) instanceof RowView);
        assertTrue(view.getNodeView(table.getChildElement(0).getChildElement(1))
                   instanceof CellView);
        // A th cell counts as a cell, the same as a td.
        assertTrue(view.getNodeView(table.getChildElement(1).getChildElement(1))
                   instanceof CellView);
    }

    @Test
    public void draggedColumnBorderResizesTheColumnsAndSavingFixesCols() throws Exception
    {
        // cols says 5 while only two colspec elements and two entries exist; the validate hook run
        // later in this test must set it to the real count.
        Document doc = load(
            "<article " + DB + "><informaltable><tgroup cols='5'>" +
            "<colspec colname='a' colwidth='1*'/><colspec colname='b' colwidth='1*'/>" +
            "<tbody><row><entry>1</entry><entry>2</entry></row></tbody></tgroup>" +
            "</informaltable></article>");
        StyledDocumentView view = view(doc);
        Element tgroup = doc.getRootElement().getChildElement(0).getChildElement(0);

        // The event of the table view whose column border was dragged 50 pixels right.
        view.selectNode(tgroup);
        // The event's data is supplied by overriding getInfo: the resized column index, the column
        // count and the old and new widths in pixels.
        view.handleAppEvent(new AppEvent(view, "resize-table-column") {
            @Override
            public AppEvent.Info[] getInfo()
            {
                return new AppEvent.Info[] {
                    new AppEvent.Info("resizedColumn", 0),
                    new AppEvent.Info("columnCount", 2),
                    new AppEvent.Info("oldColumnWidths", new int[] { 100, 100 }),
                    new AppEvent.Info("newColumnWidths", new int[] { 150, 50 })
                };
            }
        });
        // The new widths become proportional colwidth values: 150 and 50 out of a total of 200
        // give 75* and 25*.
        assertEquals("75*", tgroup.getChildElement(0).getAttribute(
            com.obdelio.xml.name.Name.get("colwidth")));
        assertEquals("25*", tgroup.getChildElement(1).getAttribute(
            com.obdelio.xml.name.Name.get("colwidth")));

        // Saving: the configuration's validate hook sets cols to the actual column count.
        for (ValidateHook hook : ((ValidateHookInfo) conf.get("validateHook")).getValidateHooks()) {
            // Each configured hook is run as for a save, with null as the third argument.
            hook.checkingDocument(doc, Reason.SAVE, null);
        }
        assertEquals("2", tgroup.getAttribute(com.obdelio.xml.name.Name.get("cols")));
    }

    @Test
    public void menuCommandsApplyWithinTheirElements() throws Exception
    {
        Document doc = load(
            "<article " + DB + "><section xml:id='s'><title>S</title>" +
            "<para>An <olink targetdoc='d' targetptr='p'>olink</olink>.</para>" +
            "<informaltable><tr><td>cell</td></tr></informaltable>" +
            "<mediaobject><imageobjectco><areaspec><area xml:id='a' coords='1,1 2,2'/>" +
            "</areaspec><imageobject><imagedata fileref='p.png'/></imageobject>" +
            "<calloutlist><callout arearefs='a'><para>callout</para></callout></calloutlist>" +
            "</imageobjectco></mediaobject></section></article>");
        StyledDocumentView view = view(doc);
        Element section = doc.getRootElement().getChildElement(0);
        Element title = section.getChildElement(0);
        Element para = section.getChildElement(1);
        Element td = section.getChildElement(2).getChildElement(0).getChildElement(0);
        // Path: mediaobject, imageobjectco, calloutlist (child 2), callout, then the callout's
        // para, so that applies finds text to put the caret in; the variable holds that para, not
        // the callout element.
        Element callout = section.getChildElement(3).getChildElement(0).getChildElement(2)
            .getChildElement(0).getChildElement(0);

        assertTrue(applies("docbook.setOlinkTarget", view, para.getChildElement(0)));
        assertFalse(applies("docbook.setOlinkTarget", view, title));
        assertTrue(applies("docbook.setCellColor", view, td));
        assertFalse(applies("docbook.setCellColor", view, title));
        assertTrue(applies("docbook.editImageMap", view, callout));
        assertFalse(applies("docbook.editImageMap", view, title));
        // This command is enabled even at a title, unlike the three above, which are enabled only
        // within their elements.
        assertTrue(applies("docbook.olinkedDocuments", view, title));

        // A section is modularized through the configuration's XInclude scheme.
        view.selectNode(section);
        assertTrue(Commands.getCommand("docbook.modularize").prepareCommand(view, null, -1, -1));

        // The conversion preferences are an action of the menu.
        Command preferences = Commands.getCommand("docbook.conversionPreferences");
        // Only the command's type is checked; it is not prepared here.
        assertTrue(preferences instanceof AppAction);
    }

    @Test
    public void videoObjectIsPlayedWithItsDataAsSources() throws Exception
    {
        Document doc = load(
            "<article " + DB + "><mediaobject><videoobject>" +
            "<videodata fileref='a.mp4' format='mp4'/><videodata fileref='b.webm'/>" +
            "</videoobject><imageobject role='poster'><imagedata fileref='p.png'/>" +
            "</imageobject></mediaobject></article>");
        Element video = doc.getRootElement().getChildElement(0).getChildElement(0);

        // The delegate named by the style sheet, as the media player factory makes it.
        StyleSpec spec = new StyleSpec();
        // findStyleSpec fills an array of three specs, and only the first, the element's own, is
        // read. Its content is a list whose item 0 names the factory class, item 2 the media kind
        // and item 4 the delegate class, which is then created by reflection.
        styleSheet().findStyleSpec(video, new StyleSpec[] { spec, new StyleSpec(), new StyleSpec() });
        StyleValue[] component = spec.content.list;
        assertEquals("com.obdelio.xmledit.media.MediaPlayerFactory", component[0].string);
        assertEquals("video", component[2].string);
        MediaPlayerDelegate delegate = (MediaPlayerDelegate)
            Class.forName(component[4].string).getDeclaredConstructor().newInstance();
        // The delegate needs a style and a view factory; they come from the root element view of a
        // separate minimal document, not from the video document.
        StyledDocumentView view = view(load("<article " + DB + "><title>T</title></article>"));
        delegate.initDelegate(video, ((StyledElementView) view.getNodeView(
            view.getDocument().getRootElement())).getStyle(), component,
            view.getStyledViewFactory());

        MediaInfo info = new MediaInfo();
        delegate.getMediaInfo(video, info);
        // Each videodata gives one source, in document order; format becomes the source type, and
        // the imageobject with role poster gives the poster.
        assertEquals(2, info.sources.length);
        assertEquals("a.mp4", info.sources[0].src.href);
        assertEquals("mp4", info.sources[0].type);
        assertEquals("p.png", info.poster.href);
    }
}
