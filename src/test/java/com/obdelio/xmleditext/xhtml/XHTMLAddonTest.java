/*
 * Tests XHTML pages in a styled view built from the XHTML configuration, and that configuration's
 * commands, bindings, media delegate, form controls and save options. loadConfiguration loads the
 * configuration once for the class and registers its commands. Each test then calls view, which
 * writes the page into the temporary folder, loads it, and styles it with the configuration's
 * first CSS style sheet. view also stores that style sheet in sheet, which content and the media
 * test read, so view must run first in a test. The helpers element, style and content locate
 * elements by a path of child-element indexes from the root.
 */
package com.obdelio.xmleditext.xhtml;

import static org.junit.Assert.*;

import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.media.MediaInfo;
import com.obdelio.xmledit.media.MediaPlayerDelegate;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentView;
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
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditext.xhtml.form.ChooseUploadFiles;

import java.awt.Color;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * XHTML pages in a styled view as the XHTML configuration (src/main/addon/xhtml) shows them: ruby
 * through its view, the page's own style sheets, table borders from the table attributes; its
 * media player delegate for video and audio, and its add block command. (Media and iframe
 * components are JavaFX panels, which need a display: they are left out here.)
 */
public class XHTMLAddonTest
{
    /**
     * Used in the pages' xmlns attributes and in the {namespace}local-name parameter of the add
     * block test.
     */
    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    /**
     * Loaded once in loadConfiguration and shared by every test of the class.
     */
    private static Configuration conf;
    /**
     * Set by each call of view and null before it, so content and findStyleSpec need view to have
     * run first.
     */
    private StyleSheet sheet;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void loadConfiguration() throws Exception
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();

        Loader loader = new Loader();
        conf = loader.load(new File("src/main/addon/xhtml/xhtml.xxe"));
        // No loader errors, so failures in later tests are not caused by a configuration that
        // loaded only partly.
        assertEquals(0, loader.getErrors().length);
        ((CommandInfo) conf.get("command")).registerCommands();
    }

    /**
     * Opens the page, saved as page.html in the temporary folder, in a view styled by the
     * configuration's style sheet.
     */
    private StyledDocumentView view(String page) throws Exception
    {
        // newFile fails if page.html already exists, so each test can call view only once.
        File file = dir.newFile("page.html");
        Files.write(file.toPath(), page.getBytes("UTF-8"));
        // Loading from the file's URL gives the document a base, so relative links such as
        // site.css resolve next to page.html.
        Document doc = LoadDocument.load(new InputSource(file.toURI().toString()),
                                         LoadDocument.getDefaultOptions(), null, null, null);
        CssInfo css = (CssInfo) conf.get("css");
        // Takes the first style sheet listed in the configuration's css element, with screen
        // media.
        sheet = new StyleSheetLoader().load(css.getStyleSheetInfo()[0].url,
                                            StyleSheetLoader.SCREEN);
        return DocumentViews.styledView(DocumentViews.undoable(doc), sheet);
    }

    /**
     * Each index picks a child element of the previous element; for example, 1 then 0 is the first
     * element in body. With no indexes, the root itself is returned.
     */
    private static Element element(StyledDocumentView view, int... path)
    {
        Element e = view.getDocument().getRootElement();
        for (int i : path) {
            e = e.getChildElement(i);
        }
        return e;
    }

    private static Style style(StyledDocumentView view, int... path)
    {
        // The cast requires the element to have a styled element view; for an element without a
        // view, such as rp, getNodeView gives null and getStyle cannot be reached.
        return ((StyledElementView) view.getNodeView(element(view, path))).getStyle();
    }

    private static void flushEvents() throws Exception
    {
        // invokeAndWait with an empty task returns only after the events queued before it have
        // run, so view updates posted by observers are visible afterwards.
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    public void pageShowsRubyItsOwnStylesAndTableBorders() throws Exception
    {
        // Written beside page.html before the page is loaded, so the linked style sheet can be
        // found.
        Files.write(dir.newFile("site.css").toPath(), "p.note { color: blue }".getBytes("UTF-8"));
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title>" +
            "<link rel='stylesheet' href='site.css'/>" +
            "<link rel='stylesheet' href='missing.css'/>" +
            "<style type='text/css'>h1 { color: maroon }</style></head>" +
            "<body><h1>Title</h1><p class='note'>Linked</p><p style='color: green'>Inline" +
            " <ruby>漢<rp>(</rp><rt>kan</rt><rp>)</rp></ruby></p>" +
            "<table border='1'><tr><th>A</th><td>1</td></tr></table>" +
            "<table><tr><td>2</td></tr></table></body></html>");

        // Ruby: its own view; the parentheses for browsers without ruby are not shown.
        Element ruby = element(view, 1, 2, 0);
        // body child 2 is the p with the inline style, and its first element is the ruby. Its
        // children are rp (0), rt (1) and rp (2): only rt gets a view.
        assertTrue(view.getNodeView(ruby) instanceof RubyView);
        assertNull(view.getNodeView(ruby.getChildElement(0)));
        assertNotNull(view.getNodeView(ruby.getChildElement(1)));

        // The page's style element, linked style sheet and style attribute apply; the style sheet
        // that cannot be loaded is reported.
        assertEquals(new Color(0x800000), style(view, 1, 0).color);
        assertEquals(Color.BLUE, style(view, 1, 1).color);
        assertEquals(new Color(0x008000), style(view, 1, 2).color);
        boolean reported = false;
        // Any item in the userStyles log that mentions missing.css counts as the report.
        for (Log.Item item : Log.getLog(Msg.msg("userStyles")).get())
            reported |= item.message.contains("missing.css");
        assertTrue(reported);

        // border="1": the table and its cells have solid borders that are drawn (a width);
        // without the attribute they are gridlines.
        for (int[] path : new int[][] { { 1, 3 }, { 1, 3, 0, 0 }, { 1, 3, 0, 1 } }) {
            Style s = style(view, path);
            assertTrue(s.borderWidth > 0);
            assertEquals(Style.BorderStyle.SOLID, s.borderTopStyle);
            assertEquals(Style.BorderStyle.SOLID, s.borderLeftStyle);
        }
        // The first cell of the second table (body child 4), which has no border attribute.
        Style plain = style(view, 1, 4, 0, 0);
        assertTrue(plain.borderWidth > 0);
        assertEquals(Style.BorderStyle.GRIDLINE, plain.borderTopStyle);
    }

    @Test
    public void aStyleElementAddedToTheHeadRestylesThePage() throws Exception
    {
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head>" +
            "<body><h1>Title</h1></body></html>");
        // Black before the page has any style of its own.
        assertEquals(Color.BLACK, style(view, 1, 0).color);

        // The new style element is in the XHTML namespace, with its CSS as a text child, and is
        // appended to head (root child 0).
        Element styleElement = new Element(Name.get(Namespace.XHTML, "style"));
        styleElement.appendChild(new Text("h1 { color: red }"));
        element(view, 0).appendChild(styleElement);
        // The observer rebuilds the view later, on the event thread.
        flushEvents();
        assertEquals(Color.RED, style(view, 1, 0).color);
    }

    private static Element load(String xml) throws Exception
    {
        // The URL file:/tmp/media.html is the base against which relative media sources resolve,
        // so b.webm becomes file:/tmp/b.webm.
        return DocumentViews.load(xml, "file:/tmp/media.html", 0).getRootElement();
    }

    @Test
    public void videoAndAudioSettingsAreReadAndWrittenInXHTML() throws Exception
    {
        // The media elements' component: the delegate named by the style sheet, as the media
        // player factory makes it. The view itself shows a page without media (no display).
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head><body/></html>");
        Element body = load(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head><body>" +
            "<video controls='controls' loop='' width='320' height='12pt' poster='p.png'>" +
            "<source src='a.mp4' type='video/mp4'/><source src='???'/><source src='b.webm'/>" +
            "<track src='t.vtt'/>No video.</video>" +
            "<audio src='s.mp3' autoplay='autoplay' width='5'><source src='c.ogg'/></audio>" +
            "</body></html>").getChildElement(1);
        Element video = body.getChildElement(0);
        Element audio = body.getChildElement(1);

        StyleSpec spec = new StyleSpec();
        // Only the first of the three specs is read. Its content list holds the component: factory
        // class at index 0, media kind at 2 and delegate class at 4.
        sheet.findStyleSpec(video, new StyleSpec[] { spec, new StyleSpec(), new StyleSpec() });
        StyleValue[] component = spec.content.list;
        assertEquals("com.obdelio.xmledit.media.MediaPlayerFactory", component[0].string);
        assertEquals("video", component[2].string);
        MediaPlayerDelegate delegate = (MediaPlayerDelegate)
            Class.forName(component[4].string).getDeclaredConstructor().newInstance();
        // The delegate gets the video element, body's style, the component arguments and the
        // view's factory, as the media player factory would give them.
        delegate.initDelegate(video, style(view, 1), component, view.getStyledViewFactory());

        // Sources in order, without the placeholder; the flags present; sizes in pixels.
        MediaInfo info = new MediaInfo();
        delegate.getMediaInfo(video, info);
        // The three source children give two sources: the ??? placeholder is dropped.
        assertEquals(2, info.sources.length);
        assertEquals("a.mp4", info.sources[0].src.href);
        assertEquals("video/mp4", info.sources[0].type);
        assertEquals("file:/tmp/b.webm", info.sources[1].src.url.toString());
        assertNull(info.sources[1].type);
        // controls='controls' and loop='' both count as set, so presence counts and not the value;
        // autoplay and muted are absent.
        assertTrue(info.controls && info.loop && !info.autoPlay && !info.muted);
        assertEquals(320, info.width);
        // 12pt is converted at 96 pixels per 72 points: 12 × 96 / 72 = 16 pixels.
        assertEquals(16, info.height);
        assertEquals("p.png", info.poster.href);

        // A src attribute stands for the source children; an audio element has no size.
        MediaInfo audioInfo = new MediaInfo();
        delegate.getMediaInfo(audio, audioInfo);
        // The src attribute stands for the source children, so c.ogg is not read; the width
        // attribute of 5 gives 0, since audio has no size.
        assertEquals(1, audioInfo.sources.length);
        assertEquals("s.mp3", audioInfo.sources[0].src.href);
        assertTrue(audioInfo.autoPlay);
        assertEquals(0, audioInfo.width);

        // Written back: one untyped source as src, the others as source children before the
        // track; flags turned off and no poster remove their attributes.
        info.sources = new MediaInfo.Source[] { info.sources[1] };
        info.loop = false;
        info.poster = null;
        delegate.setMediaInfo(video, info);
        assertEquals("b.webm", video.getAttribute(Name.get("src")));
        assertEquals("track", video.getChildElement(0).getLocalName());
        assertNull(video.getAttribute(Name.get("loop")));
        assertNull(video.getAttribute(Name.get("poster")));
        assertEquals("controls", video.getAttribute(Name.get("controls")));

        // Two sources now, one of them typed, so both become source children and the src attribute
        // is removed.
        audioInfo.addSource(info.sources[0].src, "audio/webm");
        delegate.setMediaInfo(audio, audioInfo);
        assertNull(audio.getAttribute(Name.get("src")));
        assertEquals(2, audio.getChildElementCount());
        assertEquals("audio/webm", audio.getChildElement(1).getAttribute(Name.get("type")));
        MediaInfo again = new MediaInfo();
        delegate.getMediaInfo(audio, again);
        // Reading the written element again gives an equal MediaInfo, so writing and reading match
        // for these settings.
        assertEquals(audioInfo, again);
    }

    @Test
    public void addBlockAddsAParagraphAfterTheBlockOfTheCaret() throws Exception
    {
        // A page with a document type: the command needs to know what a p may contain.
        StyledDocumentView view = view(
            "<!DOCTYPE html [<!ELEMENT html (head, body)>" +
            "<!ATTLIST html xmlns CDATA #FIXED '" + XHTML + "'>" +
            "<!ELEMENT head (title)><!ELEMENT title (#PCDATA)>" +
            "<!ELEMENT body (h1|p)*><!ELEMENT h1 (#PCDATA)>" +
            "<!ELEMENT p (#PCDATA|b)*><!ELEMENT b (#PCDATA)>]>" +
            "<html xmlns='" + XHTML + "'><head><title>t</title></head>" +
            "<body><p>One <b>bold</b> text</p><h1>Two</h1></body></html>");

        String command = null, parameter = null;
        // The command and its parameter are taken from the binding that names xhtml.addBlock; if
        // no binding does, both stay null.
        for (BindingSpec spec : ((BindingInfo) conf.get("binding")).getBindingSpecs()) {
            if ("xhtml.addBlock".equals(spec.getCommandName())) {
                command = spec.getCommandName();
                parameter = spec.getCommandParameter();
            }
        }

        // From the caret in the inline b, the paragraph goes after the enclosing p, in body.
        Element body = element(view, 1);
        // body child 0 is the first p, and its child 0 is the inline b that receives the caret.
        assertTrue(view.moveDotInto(body.getChildElement(0).getChildElement(0)));
        assertTrue(view.executeCommand(command, parameter, -1, -1));
        // The new p goes between the first p and h1, so body has three children with the new one
        // at index 1, and it is selected.
        assertEquals(3, body.getChildElementCount());
        Element added = body.getChildElement(1);
        assertEquals(Name.get(Namespace.XHTML, "p"), added.getName());
        assertSame(added, view.getSelectedNode());

        // No element of the page may contain a title: nothing is added.
        assertFalse(view.executeCommand(command, "{" + XHTML + "}title", -1, -1));
        assertEquals(3, body.getChildElementCount());
    }

    @Test
    public void anEmptyTextareaTakesTheCaretAndEnterInsertsANewline() throws Exception
    {
        StyledDocumentView view = view(
            "<!DOCTYPE html [<!ELEMENT html (head, body)>" +
            "<!ATTLIST html xmlns CDATA #FIXED '" + XHTML + "'>" +
            "<!ELEMENT head (title)><!ELEMENT title (#PCDATA)><!ELEMENT body (p)*>" +
            "<!ELEMENT p (#PCDATA|textarea)*><!ELEMENT textarea (#PCDATA)>]>" +
            "<html xmlns='" + XHTML + "'><head><title>t</title></head>" +
            "<body><p>Note: <textarea></textarea></p></body></html>");
        Element textarea = element(view, 1, 0, 0);
        assertTrue(view.moveDotInto(textarea));
        assertTrue(view.insertString("Start"));
        // Runs insertControlChar with a newline as the parameter at the caret after Start, inside
        // the textarea.
        assertTrue(view.executeCommand("insertControlChar", "\n", -1, -1));
        assertEquals("Start\n", textarea.getText());
    }

    @Test
    public void emptyElementsAreSavedSoThatBrowsersReadingHTMLCloseThem() throws Exception
    {
        // Saved as the editor saves a page of this configuration: only the elements declared
        // EMPTY in the short form, with a space before the slash.
        StyledDocumentView view = view(
            "<!DOCTYPE html [<!ELEMENT html (head, body)>" +
            "<!ATTLIST html xmlns CDATA #FIXED '" + XHTML + "'>" +
            "<!ELEMENT head (title)><!ELEMENT title (#PCDATA)><!ELEMENT body (p)*>" +
            "<!ELEMENT p (#PCDATA|textarea|br)*><!ELEMENT textarea (#PCDATA)>" +
            "<!ELEMENT br EMPTY>]>" +
            "<html xmlns='" + XHTML + "'><head><title>t</title></head>" +
            "<body><p>Note: <textarea></textarea><br/></p><p/></body></html>");
        StringWriter out = new StringWriter();
        // Save options come from default preferences and the XHTML configuration, as the editor
        // would use them for this page.
        SaveDocument.save(view.getDocument(), out,
                          SavedDocument.getSaveOptions(new Preferences(), conf));
        String saved = out.toString();
        // The empty textarea keeps its start and end tags, while br, declared EMPTY, is written as
        // <br />.
        assertTrue(saved, saved.contains("<textarea></textarea><br /></p>"));
        // The empty p is likewise written with start and end tags.
        assertTrue(saved, saved.contains("<p></p>"));
    }

    @Test
    public void draggedColumnBorderResizesTheColumns() throws Exception
    {
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head><body>" +
            "<table><tr><td>1</td><td>2</td></tr></table></body></html>");
        // The configuration's bindings are added so that the resize-table-column event reaches its
        // command.
        view.addBindings(((BindingInfo) conf.get("binding")).getBindingSpecs());
        Element table = element(view, 1, 0);

        // The event of the table view whose column border was dragged 50 pixels right.
        view.selectNode(table);
        // An AppEvent whose getInfo gives what the table view reports: column 0 of 2 was resized
        // from widths 100 and 100 to 150 and 50.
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
        assertEquals("colgroup", table.getChildElement(0).getLocalName());
        // Widths become percentages of the new total: 150 / (150 + 50) = 75% and 50 / 200 = 25%.
        assertEquals("75%", table.getChildElement(0).getAttribute(Name.get("width")));
        assertEquals("25%", table.getChildElement(1).getAttribute(Name.get("width")));
    }

    @Test
    public void columnResizeKeepsBorderWidthOfCells() throws Exception
    {
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head><body><table><tr>" +
            "<td style='border-width: 2px'>1</td><td>2</td></tr></table></body></html>");
        view.selectNode(element(view, 1, 0));
        // The parameter packs the event's info: resized column, column count, old widths, new
        // widths.
        assertTrue(DocumentViews.run(com.obdelio.xmledit.edit.Commands.getCommand(
            "xhtml.resizeTableColumn"), view, "0 2 100 100 150 50"));
        // After the resize, table child 2 is the tr (the column elements come first), and its
        // first td keeps its inline style unchanged.
        assertEquals("border-width: 2px",
                     element(view, 1, 0, 2, 0).getAttribute(Name.get("style")));
    }

    /**
     * Searches depth first and returns the first AbstractImageViewport found; once one is found,
     * the remaining children are not searched. Gives null when there is none.
     */
    private static AbstractImageViewport imageViewport(Gadget gadget)
    {
        if (gadget instanceof AbstractImageViewport)
            return (AbstractImageViewport) gadget;
        AbstractImageViewport found = null;
        if (gadget instanceof GadgetContainer)
            for (Gadget child : ((GadgetContainer) gadget).getChildren())
                found = (found != null) ? found : imageViewport(child);
        return found;
    }

    @Test
    public void aResizedImageIsDrawnAtItsNewSize() throws Exception
    {
        // Registers the application commands, among them resizeImage, used below.
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head>" +
            "<body><p><img src='pic.png' alt='pic'/></p></body></html>");
        Element img = element(view, 1, 0, 0);
        view.selectNode(img);
        // The parameter gives the new size in pixels as name=value pairs.
        assertTrue(DocumentViews.run(com.obdelio.xmledit.edit.Commands.getCommand("resizeImage"),
                                     view, "width=60 height=40"));
        // Waits for the view to rebuild the image at its new size on the event thread.
        flushEvents();
        AbstractImageViewport image = imageViewport(view);
        // A delta of 0 requires the exact size.
        assertEquals(60, image.getContentWidth(), 0);
        assertEquals(40, image.getContentHeight(), 0);
    }

    private StyleValue[] content(Element element)
    {
        // As in the media test, only the first of the three specs is read, for its content list.
        StyleSpec spec = new StyleSpec();
        sheet.findStyleSpec(element, new StyleSpec[] { spec, new StyleSpec(), new StyleSpec() });
        return spec.content.list;
    }

    @Test
    public void formFieldsAreControlsAndAFileInputShowsTheChosenFiles() throws Exception
    {
        StyledDocumentView view = view(
            "<html xmlns='" + XHTML + "'><head><title>t</title></head><body><form>" +
            "<input name='n' value='v'/><input name='z' pattern='[0-9]+'/>" +
            "<input type='radio' name='r'/><input type='hidden' name='h'/>" +
            "<select name='s'><option>a</option></select>" +
            "<input type='file' name='f' multiple='multiple'/></form>" +
            "<p><img src='pic.png' alt='pic'/></p></body></html>");
        Element form = element(view, 1, 0);

        // An image shows the picture that its src names (the arguments of its image-viewport():
        // the attribute and its data type).
        StyleValue[] img = content(element(view, 1, 1, 0));
        // The image-viewport() arguments name the attribute at index 1 and its data type at index
        // 3.
        assertEquals("src", img[1].string);
        assertEquals("anyuri", img[3].string);

        // Each field gets the control of its type.
        String[] factories = {
            "Input", "InputField", "RadioButton", "Placeholder", "Select"
        };
        // Follows the order of the form's first five children; a control is either a plain string
        // or a list whose first item is the class name.
        for (int i = 0; i < factories.length; ++i) {
            StyleValue control = content(form.getChildElement(i))[0];
            String name = (control.list != null) ? control.list[0].string : control.string;
            assertEquals("com.obdelio.xmleditext.xhtml.form." + factories[i], name);
        }

        // A file input: a button running the command that chooses the files, and their names.
        Element file = form.getChildElement(5);
        StyleValue[] content = content(file);
        assertEquals("command-button", content[0].string);
        // The button's label is list item 1 and its command name is list item 3; stringValue
        // evaluates each against the element.
        assertEquals("Choose Files...", content[0].list[1].stringValue(file));
        assertEquals("No file chosen.", content[2].stringValue(file));
        file.putProperty(ChooseUploadFiles.FILES_PROP,
                         new File[] { new File("/tmp/a.png"), new File("/tmp/b.png") });
        // The counter text is evaluated again from the element's FILES_PROP property, so two
        // chosen files read as "2 files".
        assertEquals("2 files", content[2].stringValue(file));
        assertTrue(com.obdelio.xmledit.edit.Commands.getCommand(content[0].list[3].string)
                   instanceof ChooseUploadFiles);
    }
}
