package com.obdelio.xmleditext.mathml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * Helpers shared by the MathML views: attributes inherited from
 * <code>mstyle</code>, named spaces, lengths and the math axis.
 */
public final class MathUtil implements Constants
{
    private MathUtil()
    {
    }

    /**
     * Returns the value of attribute <code>name</code> of
     * <code>element</code> or, when the element does not have it, of the
     * nearest <code>mstyle</code> or <code>math</code> ancestor having it
     * (their attributes are inherited by the elements they contain).
     * Returns null when none has it.
     */
    public static String lookupAttribute(Element element, Name name)
    {
        // A value present on the element itself wins, even an empty one, and stops the search.
        String value = element.getAttribute(name);
        if (value != null) {
            return value;
        }

        Element ancestor = element.getParentElement();
        // The search stops at the first ancestor outside the MathML namespace, so a value never
        // comes from the surrounding document.
        while (ancestor != null && ancestor.getNamespace() == Namespace.MATHML) {
            Name ancestorName = ancestor.getName();
            if (ancestorName == MSTYLE || ancestorName == MATH) {
                value = ancestor.getAttribute(name);
                if (value != null) {
                    return value;
                }
            }
            ancestor = ancestor.getParentElement();
        }

        return null;
    }

    /**
     * Same as {@link #lookupAttribute} with its whitespace collapsed, or
     * <code>defaultValue</code> when the attribute is not found.
     */
    public static String lookupTokenAttribute(Element element, Name name,
                                              String defaultValue)
    {
        String value = lookupAttribute(element, name);
        // Only a found value is collapsed; the default is returned as given.
        return (value == null) ? defaultValue : XMLText.collapseWhiteSpace(value);
    }

    /**
     * Same as {@link #lookupAttribute} for a "true" or "false" attribute;
     * any other value gives <code>defaultValue</code>.
     */
    public static boolean lookupBooleanAttribute(Element element, Name name,
                                                 boolean defaultValue)
    {
        String value = lookupAttribute(element, name);
        if (value != null) {
            // Matching is case-sensitive after trimming, so "TRUE" gives the default.
            value = value.trim();
            if ("true".equals(value)) {
                return true;
            } else if ("false".equals(value)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Parses a length. Returns <code>defaultValue</code> when the string is
     * not a length or when its value is less than <code>min</code> or
     * greater than <code>max</code> (NaN: no bound).
     */
    public static Length parseLength(String s, double min, double max,
                                     Length defaultValue)
    {
        Length length;
        try {
            length = Length.parse(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }

        // Both bounds are inclusive: with min 0, "0px" is kept and "-1px" gives the default.
        if ((!Double.isNaN(min) && length.value < min) ||
            (!Double.isNaN(max) && length.value > max)) {
            return defaultValue;
        }
        return length;
    }

    /**
     * The names of the MathML named spaces; index 1 to 7 is the code used by
     * the operator dictionary (0 is no space).
     */
    public static final String[] NAMED_SPACES = {
        null,
        "veryverythinmathspace",
        "verythinmathspace",
        "thinmathspace",
        "mediummathspace",
        "thickmathspace",
        "verythickmathspace",
        "veryverythickmathspace"
    };

    /**
     * Returns the length of named space <code>namedSpace</code> (0 to 7):
     * <code>namedSpace</code>/18 em, unless an <code>mstyle</code> ancestor
     * of <code>element</code> redefines it (e.g.
     * <code>thinmathspace="2px"</code>).
     */
    public static Length namedSpaceToLength(byte namedSpace, Element element)
    {
        // Code 0, negative codes and codes past the table give zero width rather than an index
        // error.
        if (namedSpace <= 0 || namedSpace >= NAMED_SPACES.length) {
            return new Length(0, StyleValue.Type.LENGTH_EM);
        }

        if (element != null) {
            String value = lookupAttribute(element,
                Name.get(Namespace.NONE, NAMED_SPACES[namedSpace]));
            if (value != null) {
                // Minimum 0 rejects negative overrides; with a null default, an unparsable
                // override falls through to the built-in size.
                Length length = parseLength(value, 0, Double.NaN, null);
                if (length != null && length.unit != StyleValue.Type.NUMBER &&
                    length.unit != StyleValue.Type.PERCENTAGE) {
                    return length;
                }
            }
        }

        // Example: code 3, thinmathspace, gives 3/18, about 0.167 em.
        return new Length(namedSpace / 18.0, StyleValue.Type.LENGTH_EM);
    }

    /**
     * Returns the code (1 to 7) of a named space, or 0 when
     * <code>s</code> is not the name of a named space.
     */
    public static byte namedSpaceCode(String s)
    {
        // Starts at 1 to skip the null entry; a null s matches nothing and gives 0.
        for (byte i = 1; i < NAMED_SPACES.length; ++i) {
            if (NAMED_SPACES[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shared by every caller and never emptied, so access is synchronized; the key is the font
     * alone.
     */
    private static final HashMap<Font, Integer> axisOffsets =
        new HashMap<Font, Integer>();

    /**
     * Returns the distance in pixels from the baseline up to the math axis
     * for <code>font</code>: the middle of its minus sign (that is, of its
     * plus sign, which has the same height and is present in every font).
     */
    public static int getAxisOffset(Font font, Gadget gadget)
    {
        synchronized (axisOffsets) {
            Integer offset = axisOffsets.get(font);
            if (offset == null) {
                FontMetrics fm = gadget.getFontMetrics(font);
                Rectangle2D bounds = font.createGlyphVector(
                    fm.getFontRenderContext(), "+").getVisualBounds();
                // Visual bounds are measured from the baseline with y growing downwards, so the
                // negated center is the height above it: a plus from -9 to -1 gives 5.
                int value = (int) Math.round(-bounds.getCenterY());
                // A font without a usable glyph: a quarter of the ascent
                // comes close.
                if (value <= 0 || value >= fm.getAscent()) {
                    // Example: an ascent of 12 gives 3.
                    value = fm.getAscent() / 4;
                }
                offset = value;
                // The result, fallback included, is cached per font, so the gadget passed on later
                // calls is not consulted again.
                axisOffsets.put(font, offset);
            }
            return offset;
        }
    }
}
