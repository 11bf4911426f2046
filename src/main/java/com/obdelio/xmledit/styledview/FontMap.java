/*
 * Turns CSS font family names into AWT fonts. createFont first looks for a Font registered for the
 * alias and style, then resizes it with deriveFont. Failing that, it maps a generic alias such as
 * "serif" to a Java logical font name, and otherwise uses the family as given.
 */
package com.obdelio.xmledit.styledview;

import java.awt.Font;
import java.util.HashMap;

public final class FontMap
{
    public FontMap()
    {
	aliasToStandard = new HashMap<String,String>();
	aliasToStandard.put("serif", "Serif");
	aliasToStandard.put("sans-serif", "SansSerif");
	aliasToStandard.put("monospace", "Monospaced");

	aliasToFont = null;
	probe = null;
    }

    public void map(String alias, String standardName)
    {
	aliasToStandard.put(alias, standardName);
    }

    public void map(String alias, int style, Font font)
    {
	if (aliasToFont == null) {
	    aliasToFont = new HashMap<FontEntry,Font>();
	    probe = new FontEntry(null, 0, 0);
	}

	// Size is always 0 in this map, because createFont derives the requested size at lookup.
	aliasToFont.put(new FontEntry(alias, style, 0), font);

	String family = font.getFamily();

	// Also map the font's own family name, unless already mapped.
	probe.family = family;
	probe.style = style;
	// The first registration of a family name wins. A later alias with a font of the same family
	// does not replace it.
	if (aliasToFont.get(probe) == null) {
	    aliasToFont.put(new FontEntry(family, style, 0), font);
	}
    }

    public Font createFont(String family, int style, int size)
    {
	Font font = null;

	if (aliasToFont != null) {
	    probe.family = family;
	    probe.style = style;
	    font = aliasToFont.get(probe);
	    if (font != null) {
		// The registered font is scaled to the requested point size.
		font = font.deriveFont((float) size);
	    }
	}

	if (font == null) {
	    String standardFamily = aliasToStandard.get(family);
	    if (standardFamily == null) {
		// Unmapped names are passed to the Font constructor unchanged.
		standardFamily = family;
	    }
	    font = new Font(standardFamily, style, size);
	}

	return font;
    }

    private HashMap<String,String> aliasToStandard;
    private HashMap<FontEntry,Font> aliasToFont;
    private FontEntry probe;
}
