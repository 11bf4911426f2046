/*
 * Tests the paste-from-Word conversion engine both in process and as a command-line program. In
 * process, configure reads the options: -s for a script, -t for a stylesheet, -p for name and
 * value, -d and -a for step selections, and -parse. process then turns an HTML string into a
 * Document, which is checked through an outline of element names. Out of process, a child JVM runs
 * Engine in a temporary folder, with or without the built add-on jar ahead of the class path.
 * Those tests check the exit status, the combined output and the written files. The last tests
 * cover the rejection of other HTML and reading the charset from a meta element.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.toxml.process.UnknownFileFormatException;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word HTML imported by the engine: parsed, edited by a .xed script given with -s (parameters
 * with -p), then transformed by a stylesheet given with -t ("transform." parameters); by default,
 * the add-on's script and stylesheets (target/addon/paste_from_word, made by the build).
 */
public class EngineTest {
    /** A page saved by Word: its style sheet, lists, hidden data, empty and mso-only markup. */
    static final String REPORT =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n" +
        "xmlns:w=\"urn:schemas-microsoft-com:office:word\"\n" +
        "xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><meta name=ProgId content=Word.Document><title>Report</title>\n" +
        "<!--[if gte mso 9]><xml><o:DocumentProperties><o:Author>Jane</o:Author>" +
        "</o:DocumentProperties></xml><![endif]-->\n" +
        "<style><!--\n" +
        "p.MsoNormal {margin:0cm; font-size:12.0pt;}\n" +
        "span.Strong {mso-style-name:Strong; font-weight:bold;}\n" +
        "@list l0:level1 {mso-level-number-format:bullet; mso-level-text:\\F0B7;}\n" +
        "@list l0:level2 {mso-level-number-format:bullet; mso-level-text:o;}\n" +
        "@list l1:level1 {mso-level-tab-stop:none;}\n" +
        "--></style></head>\n" +
        "<body lang=EN-US><div class=WordSection1>\n" +
        "<p class=MsoTitle>Quarterly Report</p>\n" +
        "<h1>Summary<o:p></o:p></h1>\n" +
        "<p class=MsoNormal>Sales were <i>up</i> and costs <span style='font-weight:bold'>down" +
        "</span>.<o:p></o:p></p>\n" +
        "<p class=MsoNormal><o:p>&nbsp;</o:p></p>\n" +
        item("l0 level1 lfo1", "&middot;", "New <span class=Strong>clients</span>") +
        item("l0 level2 lfo1", "o", "North") +
        item("l0 level1 lfo1", "&middot;", "Lower returns") +
        item("l1 level1 lfo2", "1.", "Hire") +
        item("l1 level1 lfo2", "2.", "Expand") +
        "<table class=MsoTableGrid border=1 style='border-collapse:collapse'>\n" +
        "<tr><td valign=top><p class=MsoNormal><b>Region</b></p></td>\n" +
        "<td valign=top><p class=MsoNormal><b>Sales</b></p></td></tr>\n" +
        "<tr><td><p class=MsoNormal>North</p></td><td><p class=MsoNormal>120</p></td></tr>\n" +
        "</table>\n" +
        "</div></body></html>\n";

    /**
     * Builds one list paragraph as Word writes it. The mso-list style holds list, level and lfo,
     * and the marker sits in a conditional block. In both outputs, the level2 item "North" ends up
     * in a nested list under "New clients". Items of list l1 become an ordered list.
     */
    private static String item(String msoList, String marker, String content) {
        return "<p class=MsoListParagraph style='text-indent:-18.0pt;mso-list:" + msoList + "'>" +
            "<![if !supportLists]><span style='mso-list:Ignore'>" + marker +
            "<span style='font:7.0pt \"Times New Roman\"'>&nbsp; </span></span><![endif]>" +
            content + "<o:p></o:p></p>\n";
    }

    /**
     * Two paragraphs; SCRIPT renames the one with class Note.
     */
    private static final String WORD_HTML =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n" +
        "xmlns:w=\"urn:schemas-microsoft-com:office:word\"\n" +
        "xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><title>Report</title></head>\n" +
        "<body><p class=MsoNormal>One<o:p></o:p></p>\n" +
        "<p class=Note>Two</p></body></html>\n";

    /**
     * Renames every Note paragraph to blockquote and sets the body's title from $greeting, whose
     * value configure takes from -p.
     */
    private static final String SCRIPT =
        "namespace \"http://www.w3.org/1999/xhtml\";\n" +
        "for-each //p[@class = \"Note\"] { set-element-name(\"blockquote\"); }\n" +
        "for-each //body { set-attribute(\"title\", $greeting); }\n";

    /**
     * Makes one article carrying the who parameter and the body title set by the script, plus one
     * para per remaining h:p. The Note is a blockquote by then, so only "One" is copied.
     */
    private static final String XSLT =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'\n" +
        "  xmlns:h='http://www.w3.org/1999/xhtml'>\n" +
        "  <xsl:param name='who'/>\n" +
        "  <xsl:template match='/'>\n" +
        "    <article who='{$who}' title='{//h:body/@title}'>\n" +
        "      <xsl:for-each select='//h:p'><para><xsl:value-of select='.'/></para></xsl:for-each>\n" +
        "    </article>\n" +
        "  </xsl:template>\n" +
        "</xsl:stylesheet>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes content as UTF-8 into a new file of that name in the temporary folder and returns its
     * path. newFile fails if the name was already used in this test.
     */
    private String file(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void scriptEditsTheParsedDocumentAndTheStylesheetTransformsIt() throws Exception {
        String script = file("edit.xed", SCRIPT);

        Engine eng = new Engine();
        eng.configure(new String[] { "-s", script, "-p", "greeting", "hi" }, null);
        Document doc = eng.process(WORD_HTML, null, null, null);

        // After this configuration the result is still the edited HTML tree: body is the second
        // child of the root.
        Element body = doc.getRootElement().getChildElement(1);
        assertEquals("hi", body.getAttribute(Name.get(Namespace.NONE, "title")));
        assertEquals("blockquote", body.getChildElement(1).getLocalName());

        // The second call only adds a stylesheet and a transform. parameter. The title "hi" in the
        // output shows that the script and its greeting set by the first call still run before the
        // transform.
        eng.configure(new String[] {
            "-t", file("out.xslt", XSLT), "-p", "transform.who", "me"
        }, null);
        doc = eng.process(WORD_HTML, null, null, null);

        // "transform.who" goes to the stylesheet only, "greeting" to the script only.
        Element article = doc.getRootElement();
        assertEquals("article", article.getLocalName());
        assertEquals("me", article.getAttribute(Name.get(Namespace.NONE, "who")));
        assertEquals("hi", article.getAttribute(Name.get(Namespace.NONE, "title")));
        assertEquals(1, article.getChildElementCount());
        // Only "One": the script renamed the Note paragraph before the stylesheet selected the h:p
        // elements.
        assertEquals("One", article.getChildElement(0).getText());
    }

    @Test
    public void stepOptionsBecomeScriptParameters() {
        Engine eng = new Engine();
        // A range "a..b" sets an empty do. parameter for each step from a through b. Steps outside
        // the range, such as headings and finish, get none, so getParameter returns null for them.
        eng.configure(new String[] { "-d", "lists..ids" }, null);
        assertEquals("", eng.getParameter("do.lists"));
        assertEquals("", eng.getParameter("do.ids"));
        assertNull(eng.getParameter("do.headings"));
        assertNull(eng.getParameter("do.finish"));

        try {
            // A range whose end comes before its start in the step order is refused with
            // IllegalArgumentException.
            eng.configure(new String[] { "-d", "ids..lists" }, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Element names, children in parentheses. */
    static String outline(Element element) {
        StringBuilder buf = new StringBuilder(element.getLocalName());
        Element[] children = element.getChildElements();
        for (int i = 0; i < children.length; ++i) {
            buf.append(i == 0 ? "(" : " ").append(outline(children[i]));
        }
        // A leaf gets no parentheses, so an element without child elements yields just its name.
        return (children.length > 0) ? buf.append(')').toString() : buf.toString();
    }

    /**
     * The name is relative to the temporary folder, which is also the child process's working
     * directory. Files the engine writes there are therefore found.
     */
    private Element load(String name) throws Exception {
        return new DocumentLoader().load(new File(tmp.getRoot(), name)).getRootElement();
    }

    /**
     * Combined stdout and stderr of the last engine run, used as the message of the exit-status
     * assertions.
     */
    private String output;

    /** Runs the engine as README says, with the add-on's jar on the class path or not. */
    private int engine(boolean withAddon, String... args) throws Exception {
        // Every entry is made absolute because the child runs in the temporary folder, where
        // relative class path entries would point elsewhere. The add-on jar, when wanted, goes
        // first.
        StringBuilder cp = new StringBuilder();
        if (withAddon) {
            cp.append(new File("target/addon/paste_from_word/paste_from_word.jar").getAbsolutePath());
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }

        // Starts the java launcher of the running JVM in headless mode, so no display is needed.
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-cp", cp.toString(),
            "com.obdelio.xmleditext.paste_from_word.engine.Engine"));
        command.addAll(Arrays.asList(args));

        Process process = new ProcessBuilder(command)
            .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe. readAllBytes
        // returns once the child closes its output.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    public void defaultScriptAndStylesheetsMakeCleanXhtmlAndDocBook5() throws Exception {
        file("report.htm", REPORT);

        // With no options, the output extension picks the result: the .html run yields XHTML and
        // the .xml run, with the same input, yields DocBook 5.
        assertEquals(output, 0, engine(true, "report.htm", "report.html"));
        assertEquals("html(head(title) body(h1 h1 p(i b) " +
                     "ul(li(p(strong) ul(li(p))) li(p)) ol(li(p) li(p)) " +
                     "table(tr(td(p(b)) td(p(b))) tr(td(p) td(p)))))",
                     outline(load("report.html")));
        String xhtml = new String(Files.readAllBytes(new File(tmp.getRoot(), "report.html").toPath()),
                                  StandardCharsets.UTF_8);
        // Each of these must be gone from the XHTML: mso properties, the style namespace, inline
        // style attributes, the hidden document properties, the middle-dot marker and no-break
        // spaces.
        for (String word : new String[] { "mso", "urn:x-", "style=", "Author", "\u00b7", "\u00a0" }) {
            assertFalse(word, xhtml.contains(word));
        }

        assertEquals(output, 0, engine(true, "report.htm", "report.xml"));
        Element article = load("report.xml");
        assertEquals("http://docbook.org/ns/docbook", article.getNamespace().uri);
        // The page title goes into info. The MsoTitle paragraph and the h1 both become
        // bridgeheads. The italic run, the bold span and the Strong span become emphasis.
        assertEquals("article(info(title) bridgehead bridgehead para(emphasis emphasis) " +
                     "itemizedlist(listitem(para(emphasis) itemizedlist(listitem(para))) " +
                     "listitem(para)) orderedlist(listitem(para) listitem(para)) " +
                     "informaltable(tr(td(para(emphasis)) td(para(emphasis))) " +
                     "tr(td(para) td(para))))",
                     outline(article));
    }

    @Test
    public void stylesheetOfTheUserReplacesTheBuiltInOne() throws Exception {
        file("report.htm", REPORT);
        file("mine.xslt",
             "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>\n" +
             "  <xsl:template match='/'><mine/></xsl:template>\n" +
             "</xsl:stylesheet>\n");

        // Without the add-on, there is no built-in stylesheet to resolve.
        assertEquals(output, 0, engine(false, "-t", "mine.xslt", "report.htm", "report.xml"));
        // The single template of the user's stylesheet produced the root, so no built-in transform
        // followed it.
        assertEquals("mine", load("report.xml").getLocalName());

        // Without the add-on and without -t, the default stylesheet name resolves to nothing. The
        // engine then exits with status 2 and the message checked below.
        assertEquals(output, 2, engine(false, "report.htm", "other.xml"));
        assertTrue(output, output.contains(
            "\"paste-from-word:xslt/docbook5.xslt\" is neither a URL nor an existing file"));
    }

    @Test
    public void stepOptionsRunScriptsAroundOrInsteadOfTheDefaultSteps() throws Exception {
        // Saved so the finally block can restore the global catalogs that this test replaces.
        URL[] catalogs = XMLCatalogs.get();
        // As in the editor, which reads the catalogs of its add-ons.
        XMLCatalogs.set(new URL[] {
            FileUtil.fileToURL(new File("target/addon/paste_from_word/catalog.xml"))
        });
        try {
            String mark = file("mark.xed",
                "namespace \"http://www.w3.org/1999/xhtml\";\n" +
                "namespace s = \"urn:x-mlmind:namespace:style\";\n" +
                "for-each //p[@s:mso-list] { set-attribute(\"title\", \"item\"); }\n");

            Engine eng = new Engine();
            // The five list paragraphs stay p elements in the outline. The mark script passed with
            // -a and the lists step still finds them by their s:mso-list attribute and gives them
            // a title.
            eng.configure(new String[] { "-d", "lists", "-a", "lists", mark }, null);
            Element body = eng.process(REPORT, null, null, null).getRootElement()
                .getChildElement(1);
            assertEquals("body(h1 h1 p(i b) p(strong) p p p p " +
                         "table(tr(td(p(b)) td(p(b))) tr(td(p) td(p))))", outline(body));
            // The fourth child is the first list paragraph, "New clients", which the mark script
            // tagged with the title "item".
            assertEquals("item", body.getChildElement(3).getAttribute(Name.get("title")));

            // -parse keeps what the styles step makes.
            eng = new Engine();
            eng.configure(new String[] { "-parse" }, null);
            Document doc = eng.process(REPORT, null, null, null);
            Element head = doc.getRootElement().getFirstChildElement();
            assertTrue(((Comment) head.getLastChild()).getText().startsWith("styles\n"));
            // The fifth child of the section div is the first list paragraph, after the title, the
            // h1, the text paragraph and the empty paragraph. Its mso-list value and its list
            // level's number format from the style sheet are both kept as attributes in the style
            // namespace.
            Element item = doc.getRootElement().getChildElement(1).getFirstChildElement()
                .getChildElement(4);
            assertEquals("l0 level1 lfo1", item.getAttribute(
                Name.get(Namespace.get("urn:x-mlmind:namespace:style"), "mso-list")));
            assertEquals("bullet", item.getAttribute(
                Name.get(Namespace.get("urn:x-mlmind:namespace:style"),
                         "mso-level-number-format")));
        } finally {
            XMLCatalogs.set(catalogs);
        }
    }

    @Test
    public void htmlNotSavedByWordIsRejected() throws Exception {
        try {
            // HTML without the Word markup of the other inputs is refused with
            // UnknownFileFormatException instead of being converted.
            new Engine().process("<html><body><p>x</p></body></html>", null, null, null);
            fail();
        } catch (UnknownFileFormatException expected) {
        }
    }

    @Test
    public void charsetOfMetaHttpEquivContentTypeIsUsed() throws Exception {
        String html = "<html><head>" +
            "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
            "</head><body><p>caf\u00e9</p></body></html>";
        // The e with acute accent takes two UTF-8 bytes. The string comes back unchanged only if
        // the bytes are decoded as UTF-8, the charset the meta element declares.
        java.io.Reader reader = new AutoDetectorImpl().autoDetectingReader(
            new java.io.ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        StringBuilder read = new StringBuilder();
        // Reads one char at a time until read returns -1 at the end of the stream.
        for (int c = reader.read(); c >= 0; c = reader.read()) {
            read.append((char) c);
        }
        assertEquals(html, read.toString());
    }
}
