/*
 * Loads one sample sheet and checks what the loader makes of it: per-side values from shorthands,
 * generated content, warnings for bad declarations, and rules kept or dropped by the media the
 * loader handles. A hand-built element chain then tests descendant matching.
 */
package com.obdelio.xmledit.stylesheet;

import static org.junit.Assert.*;

import java.awt.Color;
import java.net.URL;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import org.junit.Test;

/**
 * Loads CSS style sheets as the styled views do: rules, shorthands, generated
 * content, media and the warnings of bad declarations.
 */
public class StyleSheetLoaderTest
{
    /**
     * The bad rule must stay on the fourth line for the warning test; only the print rule sets the
     * color property to blue, as the border's blue sets border colors.
     */
    private static final String CSS =
        "@namespace h \"http://www.w3.org/1999/xhtml\";\n" +
        "para, h|p { display: block; margin: 1em 2px; color: red;" +
        " font: bold 12pt serif; border: 1px solid blue; }\n" +
        "item[role=\"x\"] + item::before { content: \"- \" attr(role); }\n" +
        "bad { colr: red; display: ; }\n" +
        "@media print { para { color: rgb(0, 0, 255) } }\n";

    @Test
    public void loadsRulesShorthandsAndContent() throws Exception
    {
        StyleSheetLoader loader = new StyleSheetLoader();
        StyleSheet sheet = loader.load(CSS, new URL("file:/tmp/t.css"), null);

        Rule[] rules = sheet.getRules();
        // "para, h|p" gives a rule per selector; the print rule is left out on screen.
        StyleSpec para = rules[0].getStyleSpec();
        assertEquals("block", para.display.string);
        assertEquals(Color.RED, para.color.color);
        // Two margin values give top and bottom the first (1em) and left and right the second
        // (2px).
        assertEquals(StyleValue.Type.LENGTH_EM, para.marginTop.type);
        assertEquals(1.0, para.marginTop.number, 0);
        assertEquals(StyleValue.Type.LENGTH_PX, para.marginLeft.type);
        assertEquals(2.0, para.marginLeft.number, 0);
        assertEquals("bold", para.fontWeight.string);
        assertEquals(12.0, para.fontSize.number, 0);
        // The border shorthand expands to all four sides, so left style and right color both come
        // from it.
        assertEquals("solid", para.borderLeftStyle.string);
        assertEquals(Color.BLUE, para.borderRightColor.color);

        StyleSpec before = null;
        // Keeps the last rule with a pseudo-element; only the ::before rule has one.
        for (Rule rule : rules) {
            if (rule.getSelector().pseudoElement != null)
                before = rule.getStyleSpec();
        }
        assertNotNull(before);
        assertEquals(2, before.content.list.length);
        assertEquals("- ", before.content.list[0].string);
        // attr(role) stays an attribute reference, not text resolved at load time.
        assertEquals(StyleValue.Type.ATTRIBUTE, before.content.list[1].type);

        // An unknown property and an empty value are warned about, not fatal.
        StyleParser.Warning[] warnings = loader.getWarnings();
        assertEquals(2, warnings.length);
        assertEquals(4, warnings[0].lineNumber);
        assertTrue(warnings[0].message.contains("colr"));
    }

    @Test
    public void handledMediaSelectPrintRules() throws Exception
    {
        StyleSheetLoader loader = new StyleSheetLoader();
        // By default print rules are left out, so no rule's color is blue.
        assertFalse(hasBlueRule(loader));

        // With print handled, rgb(0, 0, 255) gives a color equal to Color.BLUE.
        loader.setHandledMedia(StyleSheetLoader.PRINT);
        assertTrue(hasBlueRule(loader));
    }

    @Test
    public void descendantSelectorTriesFartherAncestors() throws Exception
    {
        StyleSheet sheet = new StyleSheetLoader().load("a > b c { color: red }",
                                                       new URL("file:/tmp/t.css"), null);
        Selector selector = sheet.getRules()[0].getSelector();

        // The nearest b has no parent a; the farther one has.
        Element a = new Element(Name.get("a"));
        Element b1 = new Element(Name.get("b"));
        Element x = new Element(Name.get("x"));
        Element b2 = new Element(Name.get("b"));
        Element c = new Element(Name.get("c"));
        a.appendChild(b1);
        b1.appendChild(x);
        x.appendChild(b2);
        b2.appendChild(c);

        // The nearest b ancestor of c is b2, whose parent x is not a; the match holds only because
        // the matcher goes on to b1, whose parent is a.
        assertTrue(selector.match(c));
        assertFalse(selector.match(b2));
    }

    private static boolean hasBlueRule(StyleSheetLoader loader) throws Exception
    {
        // Each call loads the sheet afresh, so the media the loader handles at that moment decide
        // which rules appear.
        for (Rule rule : loader.load(CSS, new URL("file:/tmp/t.css"), null).getRules()) {
            StyleValue color = rule.getStyleSpec().color;
            if (color != null && Color.BLUE.equals(color.color))
                return true;
        }
        return false;
    }
}
