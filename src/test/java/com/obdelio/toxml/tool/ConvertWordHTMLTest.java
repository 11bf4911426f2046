/*
 * Runs Word-saved HTML through the processor that ConfigureProcessor builds for the "mswordhtml"
 * format and checks the shape of the resulting XHTML tree. The sample carries Word's list styles,
 * conditional list markers and empty paragraphs, so one input covers the title, list nesting,
 * paragraph cleanup and tables. Options passed to configure switch a step off (-d) or replace it
 * with a script (-r), and the tests compare each variant's output. The catalog is declared once
 * before all tests.
 */
package com.obdelio.toxml.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.obdelio.toxml.process.Processor;
import com.obdelio.toxml.process.UnknownFileFormatException;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Word HTML converted to XHTML by the processor that the converter's process options configure,
 * with the converter's own scripts ("toxml-resource:xp/mswordhtml/*.xp").
 */
public class ConvertWordHTMLTest {
    /**
     * The style block defines list l1 with decimal numbering at level 1 and bullets at level 2,
     * which come out as ol and ul. Each paragraph names its list and level in mso-list, and its
     * visible number or dash sits inside an if !supportLists block.
     */
    private static final String WORD_HTML =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n" +
        "xmlns:w=\"urn:schemas-microsoft-com:office:word\"\n" +
        "xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><style>\n" +
        "@list l1 {mso-list-id:7;}\n" +
        "@list l1:level1 {mso-level-number-format:decimal;}\n" +
        "@list l1:level2 {mso-level-number-format:bullet;}\n" +
        "</style></head>\n" +
        "<body lang=EN-US><div class=Section1>\n" +
        "<h1>Steps</h1>\n" +
        "<p class=MsoNormal style='mso-list:l1 level1 lfo2'>" +
        "<![if !supportLists]>1.<![endif]>Open</p>\n" +
        "<p class=MsoNormal style='mso-list:l1 level2 lfo2'>" +
        "<![if !supportLists]>-<![endif]>Detail</p>\n" +
        "<p class=MsoNormal style='mso-list:l1 level1 lfo2'>" +
        "<![if !supportLists]>2.<![endif]>Close</p>\n" +
        "<p class=MsoNormal><o:p></o:p></p>\n" +
        "<p class=MsoNormal>End<o:p></o:p></p>\n" +
        "</div></body></html>\n";

    @BeforeClass
    public static void declareResources() {
        // The catalog that the start command passes with -Dxml.catalog.files.
        XMLCatalogs.set(new URL[] {
            ConvertWordHTMLTest.class.getResource("/com/obdelio/toxml/catalog.xml")
        });
    }

    private static Processor processor(String... args) {
        // Each call builds a new ConfigureProcessor, so the options one call gets do not carry
        // over to the next.
        return new ConfigureProcessor("mswordhtml").configure(args);
    }

    @Test
    public void wordListsBecomeNestedListsAndTheFirstHeadingTheTitle() throws Exception {
        Document doc = processor().process(WORD_HTML, null, null, null);

        Element html = doc.getRootElement();
        // The head is the root's child 0 and the body child 1; the title text is taken from the
        // h1, which also stays in the body.
        assertEquals("head(title{Steps})", shape(html.getChildElement(0)));
        // The generated markers are gone, each level is a list in the item before it, and the
        // empty paragraph is removed.
        assertEquals("body(div(h1{Steps},ol(li(p{Open},ul(li(p{Detail}))),li(p{Close})),p{End}))",
                     shape(html.getChildElement(1)));

        // Without the lists step, list paragraphs stay paragraphs.
        doc = processor("-d", "lists").process(WORD_HTML, null, null, null);
        assertEquals("body(div(h1{Steps},p{Open},p{Detail},p{Close},p{End}))",
                     shape(doc.getRootElement().getChildElement(1)));

        // A script named after the step it replaces runs in its place.
        File script = new File(Files.createTempDirectory("toxml").toFile(), "lists.xp");
        // The script deletes every h1 in the XHTML namespace; because it runs in place of the
        // lists step, the list paragraphs also stay flat.
        Files.write(script.toPath(), ("namespace \"http://www.w3.org/1999/xhtml\";\n" +
                                      "for-each //h1 { delete(); }\n").getBytes("UTF-8"));
        doc = processor("-r", "lists", script.getPath()).process(WORD_HTML, null, null, null);
        assertEquals("body(div(p{Open},p{Detail},p{Close},p{End}))",
                     shape(doc.getRootElement().getChildElement(1)));
    }

    @Test
    public void tableWithHeadAndBody() throws Exception {
        String row = "<tr><td><p>a</p></td><td><p align=center>b</p></td></tr>";
        Document doc = processor().process(WORD_HTML.replace(
            "<p class=MsoNormal>End", "<table><thead>" + row + "</thead><tbody>" + row +
            "</tbody></table>\n<p class=MsoNormal>End"), null, null, null);
        // The table is the div's third child, after the h1 and the ol; the converter adds two
        // colgroup elements before thead, and align leaves no trace because shape ignores
        // attributes.
        assertEquals("table(colgroup,colgroup,thead(tr(td(p{a}),td(p{b}))),tbody(tr(td(p{a}),td(p{b}))))",
                     shape(doc.getRootElement().getChildElement(1).getChildElement(0)
                           .getChildElement(2)));
    }

    @Test
    public void htmlNotSavedByWordIsRejected() throws Exception {
        try {
            processor().process("<html><body><p>x</p></body></html>", null, null, null);
            fail();
        } catch (UnknownFileFormatException expected) {
        }
    }

    /** Element local names, nested, with their non-blank text: "p(b{x})". */
    private static String shape(Element element) {
        StringBuilder buf = new StringBuilder(element.getLocalName());
        // sep is "(" until the first child element is written and "," after that, so it also
        // records whether any element child exists.
        String sep = "(";
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                buf.append(sep).append(shape((Element) n));
                sep = ",";
            } else if (n.getType() == Node.Type.TEXT) {
                // Text is trimmed and blank text dropped, so whitespace between tags does not
                // show; text is appended with no separator, giving h1{Steps}.
                String text = ((Text) n).getText().trim();
                if (text.length() > 0) {
                    buf.append('{').append(text).append('}');
                }
            }
        }
        // A closing parenthesis is added only when an opening one was written: an empty colgroup
        // prints as just "colgroup", and a p holding only text as p{Open}.
        if (!"(".equals(sep)) {
            buf.append(')');
        }
        return buf.toString();
    }
}
