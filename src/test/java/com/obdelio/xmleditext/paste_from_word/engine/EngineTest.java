package com.obdelio.xmleditext.paste_from_word.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obdelio.toxml.process.UnknownFileFormatException;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word HTML imported by the engine: parsed, edited by a .xed script given with -s (parameters
 * with -p), then transformed by a stylesheet given with -t ("transform." parameters).
 */
public class EngineTest {
    private static final String WORD_HTML =
        "<html xmlns:o=\"urn:schemas-microsoft-com:office:office\"\n" +
        "xmlns:w=\"urn:schemas-microsoft-com:office:word\"\n" +
        "xmlns=\"http://www.w3.org/TR/REC-html40\">\n" +
        "<head><title>Report</title></head>\n" +
        "<body><p class=MsoNormal>One<o:p></o:p></p>\n" +
        "<p class=Note>Two</p></body></html>\n";

    private static final String SCRIPT =
        "namespace \"http://www.w3.org/1999/xhtml\";\n" +
        "for-each //p[@class = \"Note\"] { set-element-name(\"blockquote\"); }\n" +
        "for-each //body { set-attribute(\"title\", $greeting); }\n";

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

        Element body = doc.getRootElement().getChildElement(1);
        assertEquals("hi", body.getAttribute(Name.get(Namespace.NONE, "title")));
        assertEquals("blockquote", body.getChildElement(1).getLocalName());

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
        assertEquals("One", article.getChildElement(0).getText());
    }

    @Test
    public void stepOptionsBecomeScriptParameters() {
        Engine eng = new Engine();
        eng.configure(new String[] { "-d", "lists..ids" }, null);
        assertEquals("", eng.getParameter("do.lists"));
        assertEquals("", eng.getParameter("do.ids"));
        assertNull(eng.getParameter("do.headings"));
        assertNull(eng.getParameter("do.finish"));

        try {
            eng.configure(new String[] { "-d", "ids..lists" }, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void htmlNotSavedByWordIsRejected() throws Exception {
        try {
            new Engine().process("<html><body><p>x</p></body></html>", null, null, null);
            fail();
        } catch (UnknownFileFormatException expected) {
        }
    }
}
