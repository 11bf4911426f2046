package com.obdelio.xmledit.cssparser;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Parses a style sheet (with malformed parts the parser must skip) and styles the elements of a
 * document with it, as the styled view does: selector matching, combinators, pseudo-classes and
 * the cascade by specificity, then by source order.
 */
public class CascadeTest
{
    /**
     * sec's children are title, p1 (classes note and big, lang en-US), p2, list holding an empty
     * p, and x:p in urn:x.
     */
    private static final String XML =
        "<doc xmlns:x='urn:x'><sec id='s1'><title>T</title>" +
        "<p class='note big' lang='en-US'>a</p><p>b</p><list><p/></list>" +
        "<x:p/></sec></doc>";

    /**
     * The trailing comments give each selector's specificity as ids, classes, types.
     */
    private static final String CSS =
        "p.note { color: yellow }\n" +              // 0,1,1: wins although first
        "p { color: red; font-style: italic }\n" +   // 0,0,1
        "sec > p { color: #00ff00 }\n" +               // 0,0,2
        "title + p { color: blue }\n" +              // 0,0,2 later: wins over sec > p
        "p[ { color: black } p { color: black } }\n" +   // bad selector: whole block skipped
        "sec p { font-weight: bold; bogus { x } ; text-align: center }\n" +
        "list > p { font-weight: normal; color: gray }\n" +
        "[lang|=en] { background-color: red }\n" +   // no element name: tried on every element
        "p:last-child { text-decoration: underline }\n" +
        "p:first-child:empty { display: none }\n" +
        "#s1 p:not(.big) { font-style: normal }\n" +
        "title ~ p { color: black }\n";              // unsupported combinator: rule dropped

    /**
     * Only the first of the three spec slots is filled and checked.
     */
    private static StyleSpec style(StyleSheet sheet, Element element)
    {
        StyleSpec spec = new StyleSpec();
        sheet.findStyleSpec(element, new StyleSpec[] { spec, null, null });
        return spec;
    }

    private static String string(StyleValue value)
    {
        // A property that no rule sets stays null.
        return (value == null) ? null : value.string;
    }

    @Test
    public void stylesElementsBySpecificityThenOrder() throws Exception
    {
        DocumentLoader docLoader = new DocumentLoader();
        InputSource source = new InputSource(
            new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8)));
        source.setSystemId("file:/tmp/cascade.xml");
        Document doc = docLoader.load(source);

        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet sheet = loader.load(CSS, new URL("file:/tmp/cascade.css"), null);

        Element sec = doc.getRootElement().getChildElement(0);
        Element p1 = sec.getChildElement(1);
        Element p2 = sec.getChildElement(2);
        Element inList = sec.getChildElement(3).getChildElement(0);
        Element xp = sec.getChildElement(4);

        StyleSpec s1 = style(sheet, p1);
        // p.note (0,1,1) beats the later rules of lower specificity that set color red, green or
        // blue.
        assertEquals(Color.YELLOW, s1.color.color);
        assertEquals("italic", string(s1.fontStyle));
        // The bogus nested block in "sec p" is skipped, but the declarations around it, bold and
        // center, still apply.
        assertEquals("bold", string(s1.fontWeight));
        assertEquals("center", string(s1.textAlign));
        // [lang|=en] matches "en-US": the value is "en" or starts with "en-".
        assertEquals(Color.RED, s1.backgroundColor.color);
        // p1 is followed by p2, so it is not a last child.
        assertNull(s1.textDecoration);
        assertNull(s1.display);

        // The second p: only child combinator and :not(.big) apply; it is not last (list follows).
        StyleSpec s2 = style(sheet, p2);
        // title + p does not apply, since p2 follows p1, not title; sec > p gives green.
        assertEquals(Color.GREEN, s2.color.color);
        assertEquals("normal", string(s2.fontStyle));
        // p2 has no lang attribute.
        assertNull(s2.backgroundColor);
        assertNull(s2.textDecoration);

        // Inside list: "list > p" beats "sec p" (same specificity, later), first, last and empty.
        StyleSpec s3 = style(sheet, inList);
        assertEquals(Color.GRAY, s3.color.color);
        assertEquals("normal", string(s3.fontWeight));
        assertEquals("underline", string(s3.textDecoration));
        assertEquals("none", string(s3.display));

        // With no @namespace, an unprefixed type selector matches in any namespace.
        StyleSpec s4 = style(sheet, xp);
        // x:p is sec's last child, so underlined; "sec > p" gives it green.
        assertEquals("underline", string(s4.textDecoration));
        assertEquals(Color.GREEN, s4.color.color);

        // Nothing of the skipped rule "p[ {...}" reached any element.
        for (Element e : new Element[] { p1, p2, inList, xp })
            assertNotEquals(Color.BLACK, style(sheet, e).color.color);
    }

    @Test
    public void loadsStyleTextEndingInANumberOrHash() throws Exception
    {
        StyleSheetLoader loader = new StyleSheetLoader();
        // Style text ending inside a declaration or with a lone "#" must still load.
        for (String css : new String[] { "p { width: 12", "p { color: red }\n#" })
            assertNotNull(loader.load(css, new URL("file:/tmp/end.css"), null));
    }
}
