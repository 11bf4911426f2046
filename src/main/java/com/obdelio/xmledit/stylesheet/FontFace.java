/*
 * Represents one @font-face rule as an immutable family name, AWT Font style bits and a resolved
 * font URL. parse builds it from a StyleSpec and throws a RuntimeException when the family or a
 * usable src is missing. toString writes the rule back as CSS text, and equals and hashCode use
 * all three fields.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

public final class FontFace {
    public FontFace(String family, int style, URL src)
    {
	this.family = family;
	this.style = style;
	this.src = src;
    }

    public int hashCode()
    {
	return (family.hashCode() ^ style ^ src.hashCode());
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof FontFace)) {
	    return false;
	} else {
	    FontFace that = (FontFace) obj;
	    return (this.family.equals(that.family) &&
		    this.style == that.style &&
		    this.src.equals(that.src));
	}
    }

    public String toString()
    {
	StringBuilder buf = new StringBuilder("@font-face {\n");
	buf.append("    font-family: \"");
	buf.append(family);
	buf.append("\";\n");

	// Style is a bit mask: Font.BOLD|Font.ITALIC emits both lines, and a plain style of 0 emits
	// neither.
	if ((style & Font.BOLD) != 0) {
	    buf.append("    font-weight: bold;\n");
	}
	if ((style & Font.ITALIC) != 0) {
	    buf.append("    font-style: italic;\n");
	}

	buf.append("    src: url(");
	buf.append(src.toExternalForm());
	buf.append(");\n");
	buf.append("}\n");

	return buf.toString();
    }

    public static FontFace parse(StyleSpec stylespec) throws RuntimeException
    {
	String family = null;
	if (stylespec.fontFamily != null) {
	    family = stylespec.fontFamily.stringValue();
	}
	if (family == null) {
	    throw new RuntimeException(Msg.msg("missingOrInvalidProperty",
					       "font-family"));
	}

	// Only the ITALIC and BOLD keywords set bits, so any other value, or none, leaves the style
	// plain.
	int style = 0;
	if (stylespec.fontStyle != null) {
	    if (stylespec.fontStyle.keyword == StyleValue.Keyword.ITALIC) {
		style |= Font.ITALIC;
	    }
	}
	if (stylespec.fontWeight != null) {
	    if (stylespec.fontWeight.keyword == StyleValue.Keyword.BOLD) {
		style |= Font.BOLD;
	    }
	}

	String relativePath = null;
	if (stylespec.fontFaceSrc != null) {
	    StyleValue[] src;
	    int count;
	    
	    // A single src value is wrapped in a one-element array so that the loop handles both forms
	    // alike.
	    if (stylespec.fontFaceSrc.type == StyleValue.Type.LIST) {
		src = stylespec.fontFaceSrc.list;
		count = src.length;
	    } else {
		src = new StyleValue[] { stylespec.fontFaceSrc };
		count = 1;
	    }

	    // Example: for url(a.woff), url(B.TTF), url(c.otf), a.woff is skipped and B.TTF is kept in
	    // its original case, because only the lowercased copy is tested.
	    for (int i = 0; i < count; ++i) {
		StyleValue value = src[i];

		if (value.type == StyleValue.Type.URI) {
		    // Only *.ttf and *.otf files are used; the first one wins.

		    String s = value.string.toLowerCase();
		    if (!(s.endsWith(".ttf") || s.endsWith(".otf"))) {
			continue;
		    }

		    relativePath = value.string;
		    break;
		}
	    }
	}

	URL srcURL = null;
	if (relativePath != null) {
	    try {
		// A malformed URI leaves srcURL null, which ends in the same src error as having no .ttf
		// or .otf entry.
		srcURL = XMLCatalogs.resolveURI(relativePath, null);
	    } catch (MalformedURLException ignored) {}
	}
	if (srcURL == null) {
	    throw new RuntimeException(Msg.msg("missingOrInvalidProperty",
					       "src"));
	}

	return new FontFace(family, style, srcURL);
    }

    public final String family;
    public final int style;
    public final URL src;
}
