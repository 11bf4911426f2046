/*
 * Loads the fonts named by @font-face rules and registers them with AWT. Each source URL is opened
 * once, and the result is cached in a static map shared by all callers and guarded by
 * synchronizing on it. Every face newly recorded for a URL gets a FontSpec alias from its declared
 * family and style to the family of the loaded font. Failures are reported per face through the
 * factory, and the remaining faces are still registered.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.stylesheet.FontFace;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * @exclude
 */
final class FontFaces
{
    private FontFaces() {}
    
    private static final class Entry
    {
	public final URL src;
	public final Font font;
	/**
	 * Faces that share this source; the array grows as new faces for the same URL are registered.
	 */
	public FontFace[] fontFaces;

	public Entry(URL src, Font font, FontFace fontFace)
	{
	    this.src = src;
	    this.font = font;

	    fontFaces = new FontFace[] {fontFace};
	}
    };

    private static final HashMap<URL, Entry> entries = 
	new HashMap<URL, Entry>();

    public static void register(
	List<FontFace> fontFaces, StyledViewFactory factory)
    {
	for (FontFace fontFace : fontFaces) {
	    try {
		register(fontFace);
	    } catch (Exception e) {
		factory.reportError("cannot register " + fontFace, e);
	    }
	}
    }

    private static void register(FontFace fontFace) throws RuntimeException
    {
	boolean loaded = false;
	Font font = null;

	synchronized (entries) {
	    Entry entry = entries.get(fontFace.src);

	    if (entry == null) {
		try {
		    font = loadFont(fontFace.src);
		} catch (Exception e) {
		    throw new RuntimeException(
			"cannot load font \"" + URLUtil.toLabel(fontFace.src) + 
			"\":" + ThrowableUtil.reason(e));
		}
		
		GraphicsEnvironment ge = GraphicsEnvironment.
		    getLocalGraphicsEnvironment();
		// A font the graphics environment refuses is neither cached nor aliased, so a later call
		// tries to load it again.
		if (!ge.registerFont(font)) {
		    throw new RuntimeException(
			"cannot register font \"" + URLUtil.toLabel(fontFace.src) + 
			"\"");
		}

		entries.put(fontFace.src, new Entry(fontFace.src, font, fontFace));
		loaded = true;
	    } else {
		font = entry.font;

		// A face already recorded for this source is skipped, so its alias is not created twice.
		if (ArrayUtil.indexOf(entry.fontFaces, fontFace) < 0) {
		    entry.fontFaces = ArrayUtil.append(
			entry.fontFaces, fontFace);
		    loaded = true;
		}
	    }

	    if (loaded) {
		// Create an alias from the @font-face family to the 
		// family returned by Font.getFamily().
		FontSpec.alias(
		    fontFace.family, fontFace.style, 
		    font.getFamily(), fontFace.style);
	    }
	}
    }
    
    private static Font loadFont(URL url)
	throws FontFormatException, IOException
    {
	InputStream is = null;

	is = url.openStream();
	try {
	    // Only TrueType data is read, and the stream is closed even when parsing fails.
	    return Font.createFont(Font.TRUETYPE_FONT, is);
	} finally {
	    is.close();
	}
    }
}
