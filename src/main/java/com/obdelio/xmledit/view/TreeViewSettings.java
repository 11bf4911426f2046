package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.lang.reflect.Field;

/**
 * Fonts, colors, spacing and options of the tree views created by a
 * {@link TreeViewFactory}.
 * <p>
 * The fonts and colors (see {@link #formatFontsAndColors}) may be edited by
 * the user; only the family and style of the fonts matter: their size is
 * always the base font size (see {@link #setBaseFontSize}). The spacings
 * follow the base font size.
 */
public class TreeViewSettings implements Cloneable
{
    /**
     * Size in points of one em, which is also the default base font size.
     */
    private static final int EM_SIZE = 12;

    // Icons shared by all settings --------------------------------------

    public static final Image collapseIcon =
        ImageResource.get(TreeViewSettings.class, "collapse.png");
    public static final Image expandIcon =
        ImageResource.get(TreeViewSettings.class, "expand.png");
    /**
     * collapseIcon and expandIcon have the same size.
     */
    public static final int collapseIconHeight =
        ImageResource.getImageHeight(collapseIcon);
    public static final int collapseIconWidth =
        ImageResource.getImageWidth(collapseIcon);

    private static final Image lineWrapIcon =
        ImageResource.get(TreeViewSettings.class, "line-wrap.png");
    public static final int lineWrapIconWidth =
        ImageResource.getImageWidth(lineWrapIcon);
    public static final int lineWrapIconHeight =
        ImageResource.getImageHeight(lineWrapIcon);

    // Fonts and colors --------------------------------------------------

    /**
     * Names of the public fields making up the fonts and colors, in the
     * order used by {@link #formatFontsAndColors}.
     */
    private static final String[] FONTS_AND_COLORS = {
        "backgroundColor", "readOnlyColor",
        "markupFont", "textFont", "verbatimTextFont",
        "markupColor", "elementNameColor", "attributeNameColor",
        "attributeValueColor", "textColor", "commentColor", "piColor",
        "textBorderColor", "commentBorderColor", "piBorderColor"
    };

    private static final String[] FONT_STYLES = {
        "plain", "bold", "italic", "bold-italic"
    };

    /**
     * May be null: no background is painted.
     */
    public Color backgroundColor = Color.white;
    /**
     * Background of read-only nodes. May be null: no background is
     * painted.
     */
    public Color readOnlyColor = new Color(0xE8E8E8);

    public Font markupFont = new Font(Font.SANS_SERIF, Font.PLAIN, EM_SIZE);
    public Font textFont = new Font(Font.SERIF, Font.PLAIN, EM_SIZE);
    /**
     * Used for whitespace-preserving text, comments and processing
     * instructions.
     */
    public Font verbatimTextFont =
        new Font(Font.MONOSPACED, Font.PLAIN, EM_SIZE);

    public Color markupColor = new Color(0x6060A0);
    public Color elementNameColor = new Color(0x0000A0);
    public Color attributeNameColor = new Color(0xA00000);
    public Color attributeValueColor = new Color(0x006000);
    public Color textColor = Color.black;
    public Color commentColor = new Color(0x707070);
    public Color piColor = new Color(0x804000);

    /**
     * Border colors may be null: no border is drawn.
     */
    public Color textBorderColor = new Color(0xC0C0C0);
    public Color commentBorderColor = null;
    public Color piBorderColor = null;

    // Images colored like the text they go with -------------------------

    public Image textLineWrapIcon;
    public Image commentLineWrapIcon;
    public Image piLineWrapIcon;

    /**
     * Patterns filling the place of an empty node in an outline.
     */
    public Image emptyTextPattern;
    public Image emptyCommentPattern;
    public Image emptyPIPattern;

    // Options -----------------------------------------------------------

    public boolean showAttribute = true;
    public boolean showText = true;
    public boolean showComment = true;
    public boolean showPI = true;

    // Spacing, see setBaseFontSize --------------------------------------

    /**
     * Distance between the left of a tree view and its start tag: room for
     * the collapse icon.
     */
    public int treeBodyIndent;
    /**
     * Left of child views other than tree views, and of the wrapped lines
     * of a start tag (after treeBodyIndent).
     */
    public int childIndent;
    /**
     * Left of child tree views: their tags line up with the other children.
     */
    public int childIndent1;
    /**
     * Vertical gap above each child and above the end tag.
     */
    public int childVGap;

    /**
     * Space around the border of a text node view.
     */
    public int textNodeHMargin;
    public int textNodeVMargin;
    /**
     * Space between the border of a text node view and its text.
     */
    public int textNodeHPadding;
    public int textNodeVPadding;

    private int baseFontSize;

    /**
     * Must stay below the icon fields: static fields initialize in text order, and setBaseFontSize
     * reads collapseIconWidth, which would still be 0 if this ran first.
     */
    private static final TreeViewSettings defaultSettings =
        new TreeViewSettings();

    // -------------------------------------------------------------------

    public TreeViewSettings()
    {
        setBaseFontSize(EM_SIZE);
        updateImages();
    }

    /**
     * Returns the default settings. Do not modify them: {@link #copy} them.
     */
    public static TreeViewSettings getDefault()
    {
        return defaultSettings;
    }

    public TreeViewSettings copy()
    {
        try {
            // The copy is shallow, so it shares fonts, colors and images with this object. This
            // class only ever replaces those fields and never changes the objects in them, so the
            // two stay independent.
            return (TreeViewSettings) clone();
        } catch (CloneNotSupportedException cannotHappen) {
            // This class implements Cloneable, so clone never throws here.
            throw new InternalError(cannotHappen);
        }
    }

    /**
     * Converts a size in ems to points: 1em is 12pt.
     */
    public static int emToPt(double em)
    {
        // Math.rint rounds halves to even: 1.5em gives 18pt, 0.375em (4.5pt) gives 4pt.
        return (int) Math.rint(em * EM_SIZE);
    }

    /**
     * Inverse of {@link #emToPt}.
     */
    public static double ptToEm(int pt)
    {
        // Not always an exact inverse: 0.375em goes to 4pt, and 4pt comes back as about 0.333em.
        return pt / (double) EM_SIZE;
    }

    public int getBaseFontSize()
    {
        return baseFontSize;
    }

    /**
     * Gives all fonts the specified size in points and scales the spacing
     * accordingly.
     */
    public void setBaseFontSize(int size)
    {
        baseFontSize = size;

        markupFont = markupFont.deriveFont((float) size);
        textFont = textFont.deriveFont((float) size);
        verbatimTextFont = verbatimTextFont.deriveFont((float) size);

        // Integer division with a floor of 1. Size 12 gives 2, size 14 gives 2, and sizes below 12
        // give 1.
        int unit = Math.max(1, size / 6);

        treeBodyIndent = collapseIconWidth + unit;
        childIndent1 = size;
        // A child tree view starts at childIndent1 and its start tag sits treeBodyIndent further
        // right. Adding the two lines other children up with those tags. With size 12 and icon
        // width w, this is 12 + w + 2.
        childIndent = childIndent1 + treeBodyIndent;
        childVGap = unit;

        textNodeHMargin = unit;
        // Vertical margin and padding stay at 1 whatever the size.
        textNodeVMargin = 1;
        textNodeHPadding = unit;
        textNodeVPadding = 1;
    }

    /**
     * Copies the fonts (family and style only) and the colors of the
     * specified settings into this one.
     */
    public void setFontsAndColors(TreeViewSettings other)
    {
        try {
            for (String name : FONTS_AND_COLORS) {
                // getField only finds public fields, so every name in FONTS_AND_COLORS must stay a
                // public field. Otherwise this throws InternalError.
                Field field = TreeViewSettings.class.getField(name);
                Object value = field.get(other);
                if (value instanceof Font) {
                    // Only family and style come from other; the size stays this object's base
                    // font size.
                    value = ((Font) value).deriveFont((float) baseFontSize);
                }
                field.set(this, value);
            }
        } catch (ReflectiveOperationException cannotHappen) {
            throw new InternalError(cannotHappen);
        }

        // The line-wrap icons and empty patterns are tinted with the text, comment and PI colors,
        // so they must be rebuilt after those colors change.
        updateImages();
    }

    private void updateImages()
    {
        textLineWrapIcon = colored("line-wrap.png", textColor);
        commentLineWrapIcon = colored("line-wrap.png", commentColor);
        piLineWrapIcon = colored("line-wrap.png", piColor);

        emptyTextPattern = colored("empty-pattern.png", textColor);
        emptyCommentPattern = colored("empty-pattern.png", commentColor);
        emptyPIPattern = colored("empty-pattern.png", piColor);
    }

    private static Image colored(String name, Color color)
    {
        return ImageResource.get(TreeViewSettings.class, name, color, null);
    }

    /**
     * Returns the fonts and colors as a string parsed by
     * {@link #parseFontsAndColors}, for example
     * <tt>"backgroundColor=#FFFFFF; ...; markupFont=SansSerif bold; ...;
     * piBorderColor=none"</tt>.
     */
    public String formatFontsAndColors()
    {
        StringBuilder buf = new StringBuilder();

        try {
            for (String name : FONTS_AND_COLORS) {
                Object value = TreeViewSettings.class.getField(name).get(this);

                if (buf.length() > 0) {
                    buf.append("; ");
                }
                buf.append(name);
                buf.append('=');

                if (value == null) {
                    buf.append("none");
                } else if (value instanceof Font) {
                    Font font = (Font) value;
                    buf.append(font.getFamily());
                    buf.append(' ');
                    // PLAIN=0, BOLD=1, ITALIC=2, BOLD|ITALIC=3, which matches the order of
                    // FONT_STYLES.
                    buf.append(FONT_STYLES[font.getStyle() & 3]);
                } else {
                    buf.append(AWTUtil.toHexString((Color) value));
                }
            }
        } catch (ReflectiveOperationException cannotHappen) {
            throw new InternalError(cannotHappen);
        }

        return buf.toString();
    }

    /**
     * Parses a string returned by {@link #formatFontsAndColors}. Fonts and
     * colors not specified keep their default values.
     *
     * @return new settings or null if <code>spec</code> cannot be parsed
     */
    public static TreeViewSettings parseFontsAndColors(String spec)
    {
        // Starts from the defaults, so names missing from spec keep their default values. Parsed
        // fonts get the default base size of 12, not the caller's size.
        TreeViewSettings settings = new TreeViewSettings();

        // Empty items are skipped, so a trailing ";" is accepted and an empty spec gives the
        // defaults. If a name appears twice, the later item wins.
        for (String item : spec.split(";")) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }

            int pos = item.indexOf('=');
            // Rejects an item with no '=' or with an empty name.
            if (pos <= 0) {
                return null;
            }
            String name = item.substring(0, pos).trim();
            String spec2 = item.substring(pos+1).trim();

            Field field;
            try {
                field = TreeViewSettings.class.getField(name);
            } catch (NoSuchFieldException e) {
                return null;
            }
            // Only fonts and colors are accepted. Other public fields such as showText are
            // rejected even though getField finds them.
            if (indexOf(FONTS_AND_COLORS, name) < 0) {
                return null;
            }

            Object value;
            if (field.getType() == Font.class) {
                // The last space splits off the style, so a family name may itself contain spaces.
                // Input with no space, such as "none", is rejected for a font.
                pos = spec2.lastIndexOf(' ');
                int style = (pos <= 0)? -1 :
                    indexOf(FONT_STYLES, spec2.substring(pos+1));
                if (style < 0) {
                    return null;
                }
                value = new Font(spec2.substring(0, pos), style,
                                 settings.baseFontSize);
            } else if ("none".equals(spec2)) {
                value = null;
            } else {
                value = AWTUtil.fromHexString(spec2);
                if (value == null) {
                    return null;
                }
            }

            try {
                field.set(settings, value);
            } catch (IllegalAccessException cannotHappen) {
                throw new InternalError(cannotHappen);
            }
        }

        settings.updateImages();
        return settings;
    }

    private static int indexOf(String[] list, String s)
    {
        for (int i = 0; i < list.length; ++i) {
            // Matching is exact and case-sensitive: "Bold" is not a style.
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
