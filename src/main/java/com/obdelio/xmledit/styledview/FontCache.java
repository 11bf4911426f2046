/*
 * Memoizes FontMap.createFont, keyed by family, style and size, so each combination creates its
 * Font once.
 */
package com.obdelio.xmledit.styledview;

import java.awt.Font;
import java.util.HashMap;

final class FontCache
{
    public FontCache(FontMap fontMap)
    {
	this.fontMap = fontMap;

	cache = new HashMap<FontEntry,Font>();
	probe = new FontEntry(null, 0, 0);
    }

    public final FontMap fontMap;

    public Font getFont(String family, int style, int size)
    {
	// One mutable probe serves all lookups, so no key is allocated on a hit.
	probe.family = family;
	probe.style = style;
	probe.size = size;

	Font font = cache.get(probe);
	if (font == null) {	
	    font = fontMap.createFont(family, style, size);
	    // A new FontEntry is stored because the probe is overwritten on the next call.
	    cache.put(new FontEntry(family, style, size), font);
	}

	return font;
    }

    private HashMap<FontEntry,Font> cache;
    private FontEntry probe; // Start with {null, 0, 0}.
}
