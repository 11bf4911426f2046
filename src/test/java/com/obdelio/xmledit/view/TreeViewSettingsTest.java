package com.obdelio.xmledit.view;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;

import org.junit.Test;

/**
 * The fonts-and-colors spec of the tree view, as stored in the preferences: what is formatted is
 * parsed back, and a spec that cannot be parsed gives null so the preferences keep the current
 * settings.
 */
public class TreeViewSettingsTest
{
    @Test
    public void formattedSpecParsesBack()
    {
        // Changes go to a copy, so getDefault() still gives the defaults that later checks compare
        // against.
        TreeViewSettings settings = TreeViewSettings.getDefault().copy();
        settings.markupFont = new Font(Font.DIALOG, Font.BOLD | Font.ITALIC, 12);
        settings.commentBorderColor = new Color(0x12, 0x34, 0x56);
        // A null color is written as "none".
        settings.backgroundColor = null;

        String spec = settings.formatFontsAndColors();
        assertTrue(spec, spec.contains("markupFont=Dialog bold-italic"));
        assertTrue(spec, spec.contains("commentBorderColor=#123456"));
        assertTrue(spec, spec.contains("backgroundColor=none"));

        TreeViewSettings parsed = TreeViewSettings.parseFontsAndColors(spec);
        // Formatting the parsed settings gives the same string back, so the round trip loses
        // nothing.
        assertEquals(spec, parsed.formatFontsAndColors());
        assertEquals(Font.BOLD | Font.ITALIC, parsed.markupFont.getStyle());
        // A parsed font has the base font size, whatever size was set before formatting.
        assertEquals(parsed.getBaseFontSize(), parsed.markupFont.getSize());
        assertNull(parsed.backgroundColor);

        // Items left out keep their defaults; a family may contain spaces; "#RGB" is accepted.
        parsed = TreeViewSettings.parseFontsAndColors(
            " textFont=Noto Serif Display italic ;; textColor=#f00 ");
        assertEquals("Noto Serif Display", parsed.textFont.getName());
        assertEquals(Font.ITALIC, parsed.textFont.getStyle());
        assertEquals(Color.RED, parsed.textColor);
        assertEquals(TreeViewSettings.getDefault().piColor, parsed.piColor);
    }

    @Test
    public void badSpecGivesNull()
    {
        String[] bad = {
            "textColor",                 // no value
            "=#FFFFFF",                  // no name
            "noSuchColor=#FFFFFF",       // unknown name
            "treeBodyIndent=#FFFFFF",    // a public field, but no font or color
            "textColor=red",             // colors are hex only
            "markupFont=Dialog",         // no style
            "markupFont=Dialog heavy",   // unknown style
            "textColor=#FFFFFF; piColor=#12",
        };
        // One bad item rejects the whole spec, even after a good one; "#12" has neither 3 nor 6
        // digits.
        for (String spec : bad)
            assertNull(spec, TreeViewSettings.parseFontsAndColors(spec));
    }
}
