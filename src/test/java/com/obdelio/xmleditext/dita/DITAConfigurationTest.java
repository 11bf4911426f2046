/*
 * Loads the DITA topic and map configurations once per class and registers their properties and
 * commands as the editor does, then exercises one feature of the add-on per test on small
 * documents. Most tests build a view with view, which always uses the same source URL, find
 * elements by child-index paths with at, and run commands through execute, which fails the test if
 * prepareCommand refuses. The two static configurations are shared by all tests, and looking up
 * commands by name depends on loadConfigurations having run first. The TOPIC and MAP fixtures fix
 * the child order that those index paths rely on.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.Assert.*;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.XIncluder;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.media.MediaInfo;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.InclusionSchemeInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.PropertyInfo;
import com.obdelio.xmleditapp.config.ValidateHookInfo;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parts of the DITA add-on that its configurations (dita_topic.xxe, dita_map.xxe) and style
 * sheets join: conrefs, topic ids checked on save, keyref choices, simple table and reltable
 * editing, column resizing, cell colors, cell styles, map entries and media objects.
 */
public class DITAConfigurationTest
{
    /**
     * A fresh folder per test for topics that are loaded from disk.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled once by loadConfigurations and only read afterwards; static so that a BeforeClass
     * method can set them.
     */
    private static Configuration topicConfig, mapConfig;

    /**
     * Child elements: topic 0 title, 1 body; body 0 simpletable, 1 video object, 2 text object;
     * simpletable 0 sthead, 1 strow. relcolwidth '1* 3*' gives a 25/75 split, and keycol='1' marks
     * the first column as the key column.
     */
    private static final String TOPIC =
        "<topic class='- topic/topic ' id='t1' domains='(topic ut-d)'>"
        + "<title class='- topic/title '>One</title><body class='- topic/body '>"
        + "<simpletable class='- topic/simpletable ' relcolwidth='1* 3*' keycol='1'>"
        + "<sthead class='- topic/sthead '><stentry class='- topic/stentry '>H1</stentry>"
        + "<stentry class='- topic/stentry '>H2</stentry></sthead>"
        + "<strow class='- topic/strow '><stentry class='- topic/stentry ' outputclass='wide'>"
        + "a</stentry><stentry class='- topic/stentry '>b</stentry></strow>"
        + "</simpletable>"
        + "<object class='- topic/object ' type='video/mp4' data='media/clip.mp4'/>"
        + "<object class='- topic/object ' type='text/plain' data='notes.txt'/>"
        + "</body></topic>";

    /**
     * Child elements: map 0 title, 1 topicref, 2 reltable; reltable 0 relheader, 1 relrow, each
     * holding one cell. The topicref has a navtitle and a type, which the map style sheet shows.
     */
    private static final String MAP =
        "<map class='- map/map '><title class='- topic/title '>Map</title>"
        + "<topicref href='t2.dita' navtitle='Two' type='task'/>"
        + "<reltable class='- map/reltable '><relheader class='- map/relheader '>"
        + "<relcolspec class='- map/relcolspec '/></relheader>"
        + "<relrow class='- map/relrow '><relcell class='- map/relcell '/></relrow>"
        + "</reltable></map>";

    /** Topic ids are found as IDs: the topics' DTD declares them so. */
    private static final String DTD =
        "<!DOCTYPE topic [<!ELEMENT topic (title, body)>"
        + "<!ATTLIST topic id ID #REQUIRED class CDATA #IMPLIED domains CDATA #IMPLIED>"
        + "<!ELEMENT title (#PCDATA)> <!ATTLIST title class CDATA #IMPLIED>"
        + "<!ELEMENT body (p*)> <!ATTLIST body class CDATA #IMPLIED>"
        + "<!ELEMENT p (#PCDATA)>"
        + "<!ATTLIST p id NMTOKEN #IMPLIED conref CDATA #IMPLIED class CDATA #IMPLIED>]>";

    @BeforeClass
    public static void loadConfigurations() throws Exception
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        // The built-in commands are registered first, and each configuration then registers its
        // own.
        topicConfig = load("dita_topic.xxe");
        mapConfig = load("dita_map.xxe");
    }

    /** Loads a configuration and does what the editor does when it opens its first document. */
    private static Configuration load(String name) throws Exception
    {
        // The loader collects errors rather than throwing; asserting none makes a broken
        // configuration fail here, not in some later test.
        Loader loader = new Loader();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        Configuration conf = loader.load(new File("src/main/addon/dita/" + name));
        assertEquals(0, loader.getErrors().length);
        ((PropertyInfo) conf.get("property")).setSystemProperties();
        ((CommandInfo) conf.get("command")).registerCommands();
        return conf;
    }

    private static DocumentView view(String xml) throws Exception
    {
        // Every view gets the same source URL, so relative references such as media/clip.mp4
        // resolve against file:/tmp/dita/.
        return DocumentViews.view(xml, "file:/tmp/dita/doc.dita");
    }

    /** The child elements of the root element, then the path below. */
    private static Element at(DocumentView view, int... path)
    {
        // Indexes count child elements only, so whitespace and text do not shift them; for example
        // at(view, 1, 0, 1, 0) is body, simpletable, strow, first stentry.
        Element e = view.getDocument().getRootElement();
        for (int i : path) {
            e = e.getChildElement(i);
        }
        return e;
    }

    private static String attr(Element e, String name)
    {
        return e.getAttribute(Name.get(name));
    }

    private File writeFile(String name, String content) throws Exception
    {
        return CheckMapTest.write(tmp.getRoot(), name, content);
    }

    private static int execute(Command cmd, DocumentView view, String parameter)
    {
        assertTrue(cmd.prepareCommand(view, parameter, 0, 0));
        // Returns 1 on success and 0 when execution reports EXECUTION_FAILED; a refusal in
        // prepareCommand fails the assertion instead of returning 0.
        return cmd.executeCommand(view, parameter, 0, 0) == Command.EXECUTION_FAILED ? 0 : 1;
    }

    @Test
    public void conrefShowsTheReferencedElement() throws Exception
    {
        // The DTD declares the topic id as an ID, so the conref's topic part t2 can be found; the
        // p id is declared as an NMTOKEN.
        writeFile("t2.dita", DTD + "<topic class='- topic/topic ' id='t2' domains='(topic ut-d)'>"
                  + "<title class='- topic/title '>Two</title><body class='- topic/body '>"
                  + "<p class='- topic/p ' id='shared'>Shared text.</p></body></topic>");
        // One conref points to an existing paragraph and the other to an id that t2.dita lacks.
        File t1 = writeFile("t1.dita", DTD + "<topic class='- topic/topic ' id='t1' domains='(topic ut-d)'>"
            + "<title class='- topic/title '>One</title><body class='- topic/body '>"
            + "<p class='- topic/p ' conref='t2.dita#t2/shared'/>"
            + "<p class='- topic/p ' conref='t2.dita#t2/missing'/></body></topic>");
        // The document is loaded without any configuration, so the conref inclusion is run
        // explicitly with the topic configuration's schemes.
        Document doc = LoadDocument.load(t1.toURI().toURL());

        InclusionSchemeInfo info = (InclusionSchemeInfo) topicConfig.get("inclusionScheme");
        List<LoadError> errors = new ArrayList<LoadError>();
        // process still returns true when one reference cannot be resolved; that failure is only
        // added to errors.
        assertTrue(new XIncluder(info.getXInclusionSchemes()).process(doc, null, null, errors,
                                                                       null));

        // Child element 1 of the topic is the body, since child 0 is the title.
        Element body = doc.getRootElement().getChildElement(1);
        assertEquals("Shared text.", body.getChildElement(0).getText());
        // An element that the target topic lacks: the directive stays empty, with an error.
        assertEquals("", body.getChildElement(1).getText());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getErrorMessage(),
                   errors.get(0).getErrorMessage().contains("t2.dita#t2/missing"));
    }

    @Test
    public void includedParagraphIsShownAtOnceAndRefersToItsTopicRelatively() throws Exception
    {
        // Both topics sit in the same nested folder, so the conref written on save is just the
        // file name with no path.
        File dir = new File(tmp.getRoot(), "docs/sub");
        dir.mkdirs();
        CheckMapTest.write(dir, "shared.dita", DTD + "<topic class='- topic/topic ' id='shared'"
            + " domains='(topic ut-d)'><title class='- topic/title '>S</title>"
            + "<body class='- topic/body '><p class='- topic/p ' id='warn'>Unplug.</p>"
            + "</body></topic>");
        File topic = CheckMapTest.write(dir, "t1.dita", DTD + "<topic class='- topic/topic ' id='t1'"
            + " domains='(topic ut-d)'><title class='- topic/title '>One</title>"
            + "<body class='- topic/body '><p class='- topic/p '>Old.</p></body></topic>");
        Document doc = LoadDocument.load(topic.toURI().toURL());
        // The topic configuration's inclusion schemes are stored as a property of the document;
        // the conref test passes them straight to an XIncluder instead.
        doc.putProperty(com.obdelio.xml.doc.Constants.XINCLUSION_SCHEMES_PROPERTY,
            ((InclusionSchemeInfo) topicConfig.get("inclusionScheme")).getXInclusionSchemes());
        DocumentView view = DocumentViews.view(DocumentViews.undoable(doc));
        Document shared = LoadDocument.load(new File(dir, "shared.dita").toURI().toURL());

        // The include pane's Replace by Inclusion, the shared paragraph (not its topic) chosen.
        Include include = new Include();
        // Selects the body's only paragraph, "Old.", for the replace.
        view.selectNode(at(view, 1, 0));
        assertTrue(include.prepare(view, "replace", -1, -1));
        // The listed includables include the shared topic's root element; skipping it leaves just
        // the paragraph with id warn in this fixture.
        for (Includable includable : ConrefScheme.INSTANCE.listIncludables(shared)) {
            if (includable.firstNode != shared.getRootElement()) {
                include.execute(view, "replace",
                                new InclusionChoice(includable, ConrefScheme.INSTANCE, false));
            }
        }

        Element p = at(view, 1, 0);
        assertEquals("Unplug.", p.getText());
        // Writing the document out shows the conref attribute as it would be saved: file, topic id
        // and element id.
        StringWriter saved = new StringWriter();
        new DocumentWriter(saved).write(doc);
        assertTrue(saved.toString(),
                   saved.toString().contains("conref=\"shared.dita#shared/warn\""));
    }

    @Test
    public void topicIdsThatAreNoNmtokensAreReplacedOnSave() throws Exception
    {
        // The ids 'a b' and 'c d' contain spaces, so they are not NMTOKENs; 'ok' is one and must
        // stay as it is.
        File file = writeFile("ids.dita", "<!DOCTYPE dita [\n"
            + "<!ELEMENT dita (topic+)> <!ELEMENT topic (title)> <!ELEMENT title (#PCDATA)>\n"
            + "<!ATTLIST topic id ID #REQUIRED>]>\n"
            + "<dita><topic id='a b'><title>A</title></topic><topic id='c d'><title>C</title>"
            + "</topic><topic id='ok'><title>O</title></topic></dita>");
        Document doc = LoadDocument.load(file.toURI().toURL());
        // The topic configuration declares exactly one validate hook, a CheckTopicId.
        ValidateHook[] hooks = ((ValidateHookInfo) topicConfig.get("validateHook"))
            .getValidateHooks();
        assertEquals(1, hooks.length);
        CheckTopicId hook = (CheckTopicId) hooks[0];

        // Only Save and Save As change the document.
        hook.checkingDocument(doc, Reason.CHECK, null);
        // A plain check leaves the invalid id unchanged.
        assertEquals("a b", attr(at(doc, 0), "id"));

        // The expected values are derived from the Save As file name: "2 notes.dita" gives
        // t2_notes for the first bad id, the second bad id gets -2 appended so the ids stay
        // distinct, and the valid id is kept.
        hook.checkingDocument(doc, Reason.SAVE_AS, new URL("file:/tmp/2 notes.dita"));
        assertEquals("t2_notes", attr(at(doc, 0), "id"));
        assertEquals("t2_notes-2", attr(at(doc, 1), "id"));
        assertEquals("ok", attr(at(doc, 2), "id"));
    }

    /**
     * Same walk as the view version, over a Document that has no view.
     */
    private static Element at(Document doc, int... path)
    {
        Element e = doc.getRootElement();
        for (int i : path) {
            e = e.getChildElement(i);
        }
        return e;
    }

    @Test
    public void keyrefChoicesAreTheKeysOfTheMap() throws Exception
    {
        writeFile("t2.dita", "<topic class='- topic/topic ' id='t2'>"
                  + "<title class='- topic/title '>Two</title></topic>");
        File t1 = writeFile("t1.dita", "<topic class='- topic/topic ' id='t1'>"
            + "<title class='- topic/title '>One <keyword class='- topic/keyword ' keyref='k'/>"
            + "</title></topic>");
        // The map defines only key k2, which points to t2.dita; the keyword in t1 refers to k,
        // which the map does not define.
        File map = writeFile("m.ditamap", "<map class='- map/map '>"
            + "<title class='- topic/title '>M</title>"
            + "<topicref class='- map/topicref ' href='t1.dita'/>"
            + "<keydef class='+ map/topicref mapgroup-d/keydef ' keys='k2' href='t2.dita#t2'/>"
            + "</map>");
        // Builds the map's topic set, whose keys supply the keyref choices once the set is
        // attached to the document.
        DocumentSet set = new TopicSetFactory().createDocumentSet(
            LoadDocument.load(map.toURI().toURL()), null);
        Document doc = LoadDocument.load(t1.toURI().toURL());
        Element keyword = doc.getRootElement().getChildElement(0).getChildElement(0);
        Name keyref = Name.get("keyref");

        // As the editor does when it opens the first document of the configuration.
        ((AttributeEditorInfo) topicConfig.get("attributeEditor"))
            .registerExtensions(topicConfig.getName());
        // With the extensions registered under the configuration's name, the name stored on the
        // document lets SetAttribute find the keyref choices factory.
        doc.putProperty(com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY,
                        topicConfig.getName());
        SetAttribute.ChoicesFactory factory = SetAttribute.getChoicesFactory(keyword, keyref);
        assertTrue(factory instanceof KeyrefChoicesFactory);

        // Outside a topic set there is nothing to choose from.
        assertNull(factory.createChoices(keyword, keyref, true));

        // Attaching the topic set as the document's set makes its keys available to the factory.
        doc.putProperty(com.obdelio.xmleditapp.docset.Constants.DOCUMENT_SET_PROPERTY, set);
        AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
        ((AutoCompletion.Choices) factory.createChoices(keyword, keyref, true))
            .getChoices("k", list);
        // For the typed text "k" the only choice offered is the map's single key, k2.
        assertEquals(1, list.list.length);
        SetAttribute.ListItem item = (SetAttribute.ListItem) list.list[0];
        assertEquals("k2", item.value);
        assertEquals(0, list.first);
    }

    @Test
    public void tableRowsAreNeitherInsertedNorPastedBesideTheHeader() throws Exception
    {
        DocumentView view = view(TOPIC);
        Command cmd = Commands.getCommand("dita.simpletableEdit");
        // The first cell of the header row: inserting a row after the header is refused.
        view.selectNode(at(view, 1, 0, 0, 0));
        assertFalse(cmd.prepareCommand(view, "insertRowAfter", 0, 0));
        view.selectNode(at(view, 1, 0, 1, 0));
        // In the body row's first cell the insert succeeds and adds a third child, an strow with
        // as many cells (2) as the other rows.
        assertEquals(1, execute(cmd, view, "insertRowAfter"));
        Element table = at(view, 1, 0);
        assertEquals(3, table.getChildElementCount());
        assertEquals("strow", table.getChildElement(2).getLocalName());
        assertEquals(2, table.getChildElement(2).getChildElementCount());

        DocumentView map = view(MAP);
        cmd = Commands.getCommand("dita.reltableEdit");
        // Paths 2,0,0 and 2,1,0 are the relheader's relcolspec and the relrow's relcell; inserting
        // before the header is refused.
        map.selectNode(at(map, 2, 0, 0));
        assertFalse(cmd.prepareCommand(map, "insertRowBefore", 0, 0));
        map.selectNode(at(map, 2, 1, 0));
        assertEquals(1, execute(cmd, map, "insertRowBefore"));
        // The new relrow takes index 1 and pushes the old one down, so the reltable has three
        // children.
        assertEquals("relrow", at(map, 2, 1).getLocalName());
        assertEquals(3, at(map, 2).getChildElementCount());
    }

    @Test
    public void resizedColumnsGiveRelcolwidthsSummingTo100() throws Exception
    {
        DocumentView view = view(TOPIC);
        Command cmd = Commands.getCommand("dita.resizeSimpleTableColumn");
        Element table = at(view, 1, 0);

        // Column 0 of 2, old widths 25 75, new widths 1 2: as the resize-table-column binding
        // passes them.
        view.selectNode(at(view, 1));
        // With the body selected, which is not a simple table, the command refuses; with the table
        // selected, five numbers or a non-number are refused too, so all six values are required.
        assertFalse(cmd.prepareCommand(view, "0 2 25 75 1 2", 0, 0));
        view.selectNode(table);
        assertFalse(cmd.prepareCommand(view, "0 2 25 75 1", 0, 0));
        assertFalse(cmd.prepareCommand(view, "0 2 25 75 1 x", 0, 0));
        // New widths 1 and 2 of a total of 3 are 33.3% and 66.7%, rounded to 33 and 67 and written
        // as "33* 67*", which sum to 100.
        assertEquals(1, execute(cmd, view, "0 2 25 75 1 2"));
        assertEquals("33* 67*", attr(table, "relcolwidth"));

        view.selectNode(table);
        // Two zero widths give a zero total: execution fails and relcolwidth keeps its earlier
        // value.
        assertEquals(0, execute(cmd, view, "0 2 25 75 0 0"));
        assertEquals("33* 67*", attr(table, "relcolwidth"));
    }

    @Test
    public void cellColorIsABgcolorTokenOfOutputclass() throws Exception
    {
        DocumentView view = view(TOPIC);
        Command cmd = Commands.getCommand("dita.setCellColor");
        // This cell already has outputclass 'wide', which must survive the color change.
        Element cell = at(view, 1, 0, 1, 0);

        view.selectNode(at(view, 0));
        // The title is not a table cell, so the command refuses.
        assertFalse(cmd.prepareCommand(view, null, 0, 0));
        // The parameter, as replayed from the command history, stands for the dialog.
        view.selectNode(cell);
        // The bgcolor token is appended after 'wide'; setting a second color replaces that token
        // rather than adding another one.
        assertEquals(1, execute(cmd, view, "backgroundColor=#FFFF00"));
        assertEquals("wide bgcolor(#FFFF00)", attr(cell, "outputclass"));
        view.selectNode(cell);
        assertEquals(1, execute(cmd, view, "backgroundColor=#00FF00"));
        assertEquals("wide bgcolor(#00FF00)", attr(cell, "outputclass"));
    }

    @Test
    public void simpleTableCellsTakeRelcolwidthAndKeycol() throws Exception
    {
        DocumentView view = view(TOPIC);
        StyledViewFactory factory = new StyledViewFactory(view);
        GenericTableSpec spec =
            GenericTableSpec.parse("dita.simpletableEdit.tableSpecification");
        // Built from the simple table specification and the view's style factory; findStyleSpec
        // fills the single spec in ss and returns how many it filled.
        SimpleCellStyleSpecs specs = new SimpleCellStyleSpecs(spec, factory);
        StyleSpec s = new StyleSpec();
        StyleSpec[] ss = { s };

        assertEquals(1, specs.findStyleSpec(at(view, 1, 0, 1, 0), ss));
        // 95% of the width in all, the first column taking what rounding leaves.
        assertEquals(24, s.width.number, 0);
        // keycol='1' gives the first column a font weight; the second column has none.
        assertNotNull(s.fontWeight);
        // Cleared so that the second lookup starts from an empty spec.
        s.clear();
        assertEquals(1, specs.findStyleSpec(at(view, 1, 0, 1, 1), ss));
        assertEquals(71, s.width.number, 0);
        assertNull(s.fontWeight);
        // Not a cell.
        assertEquals(0, specs.findStyleSpec(at(view, 1, 0), ss));
    }

    @Test
    public void mapEntriesShowTheirNavtitleTypeAndHref() throws Exception
    {
        DocumentView view = view(MAP);
        StyledViewFactory factory = new StyledViewFactory(view);
        MapStyleSheetExtension ext =
            new MapStyleSheetExtension(new String[] { "true" }, factory);
        // The map's topicref, with no style arguments.
        StyleValue content = ext.topicrefContent(new StyleValue[0], at(view, 1), factory);

        StringBuilder texts = new StringBuilder();
        // Keeps plain strings and the first argument of text() functions, dropping other values,
        // so only the visible text is compared.
        for (StyleValue v : content.list) {
            if (v.type == StyleValue.Type.STRING) {
                texts.append(v.string);
            } else if (v.type == StyleValue.Type.FUNCTION && "text".equals(v.string)) {
                texts.append(v.list[0].string);
            }
        }
        // The expected text is two spaces, the navtitle, the type in parentheses and the href.
        assertEquals("  Two (task) t2.dita", texts.toString());
    }

    @Test
    public void mediaObjectsPlayTheirData() throws Exception
    {
        DocumentView view = view(TOPIC);
        MediaPlayerDelegateImpl delegate = new MediaPlayerDelegateImpl();

        MediaInfo mi = new MediaInfo();
        delegate.getMediaInfo(at(view, 1, 1), mi);
        assertEquals(1, mi.sources.length);
        // The object's relative data is resolved against the view's URL, file:/tmp/dita/doc.dita,
        // and its type is copied as the source's type.
        assertEquals("file:/tmp/dita/media/clip.mp4", mi.sources[0].src.url.toExternalForm());
        assertEquals("video/mp4", mi.sources[0].type);

        // Not audio or video.
        mi = new MediaInfo();
        delegate.getMediaInfo(at(view, 1, 2), mi);
        // An object of type text/plain yields no media source.
        assertEquals(0, mi.sources.length);
    }
}
