package com.obdelio.xmledit.styledgadget;

import java.awt.Color;
import java.awt.Font;

/**
 * Abstract rendering style.
 *
 * <p>This class is designed as a (potentially inefficient!)
 * representation of CSS rendering properties.
 */
public final class Style implements Cloneable
{
    /** Style of one of the 4 sides of the border around a box.
     * Same as CSS border-style.
     */
    public enum BorderStyle {
        NONE,
        DOTTED,
        DASHED,
        SOLID,
        DOUBLE,
        GROOVE,
        RIDGE,
        INSET,
        OUTSET
    }

    /** Vertical alignment of an inline box with respect to the base line
     * of the surrounding text line box. Same as CSS vertical-align.
     */
    public enum VerticalAlign {
        BASELINE,
        SUB,
        SUPER,
        TOP,
        TEXT_TOP,
        MIDDLE,
        BOTTOM,
        TEXT_BOTTOM
    }

    /** Horizontal alignment of the lines of text within a block box.
     * Same as CSS text-align.
     */
    public enum TextAlign {
        LEFT,
        RIGHT,
        CENTER
    }

    /** Text decoration applied to an inline box.
     * Same as CSS text-decoration.
     */
    public enum TextDecoration {
        NONE,
        UNDERLINE,
        OVERLINE,
        LINE_THROUGH
    }

    /** Handling of the white space occurring within an inline box.
     * Same as CSS white-space.
     */
    public enum WhiteSpace {
        NORMAL, 
        PRE,
        NOWRAP
    }
    
    public static final Font DEFAULT_FONT = 
        new Font("SansSerif", Font.PLAIN, 12);

    //

    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    /** Radius of the 4 corners of a border. May be null.
     */
    public BorderRadius borderRadius;
    
    public BorderStyle borderStyle;

    public int borderWidth;
    public Color borderTopColor;
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;

    // Adjusts the height of "lines" of text within the box.
    // A value of 1 means single spacing. Double spacing is a value of 2,
    // and so on.
    // Inherited.
    public double lineHeight;

    public VerticalAlign verticalAlign;

    /** Inherited for an inline box.
     */
    public Color color;

    public Color backgroundColor;
    public BackgroundImage backgroundImage;

    /** Inherited for an inline box.
     */
    public Font font;

    /** A negative value means negative indentation aka "outdenting".
     */
    // Inherited.
    public int textIndent;
    
    public TextAlign textAlign;
    public TextDecoration textDecoration;
    public WhiteSpace whiteSpace;
    
    // Only for a "list item".
    public ListStyle listStyle;

    //--------------------------------------------------------------------

    public Style()
    {
        // Inherited properties are set first, then the non-inherited ones, so the border colors
        // start out as the default color.
        reset();
    }

    /** Resets the properties which are not inherited.
     */
    public void resetNonInherited()
    {
        // From CSS2.1: The 'margin', 'padding' and 'border' shorthand 
        // properties can set all of the margin, padding, and border 
        // properties for the four sides (top, right, bottom and left).
        // => No surprise that the initial value of the following
        // properties is 0 ("margin: 0" and "padding: 0") and none 
        // ("border: none").
        marginTop = marginRight = marginBottom = marginLeft = 0;
        paddingTop = paddingRight = paddingBottom = paddingLeft = 0;
        borderRadius = null;
        borderStyle = BorderStyle.NONE;
        borderWidth = 0;

        // Border colors default to the foreground color.
        borderTopColor = borderRightColor = 
        borderBottomColor = borderLeftColor = color;

        verticalAlign = VerticalAlign.BASELINE;
        textDecoration = TextDecoration.NONE;

        // From CSS2.1: assume a transparent color.
        backgroundColor = null;
        backgroundImage = null;
    }

    public void reset()
    {
        // Web defaults.
        color = Color.black;
        font = DEFAULT_FONT;

        lineHeight = 1;
        textIndent = 0;
        textAlign = TextAlign.LEFT;
        whiteSpace = WhiteSpace.NORMAL;

	// Only "list item" boxes use this. Null means no list style, which equals() and hashCode()
	// both accept.
	listStyle = null;

        // Must stay after the assignment to color, because resetNonInherited copies color into the
        // four border colors.
        resetNonInherited();
    }

    //--------------------------------------------------------------------

    public void resetBox()
    {
        // Resets the same box properties as resetNonInherited, but leaves verticalAlign,
        // textDecoration and the background alone.
        marginTop = marginRight = marginBottom = marginLeft = 0;
        paddingTop = paddingRight = paddingBottom = paddingLeft = 0;
        borderRadius = null;
        borderStyle = BorderStyle.NONE;
        borderWidth = 0;
        borderTopColor = borderRightColor = 
        borderBottomColor = borderLeftColor = color;
    }
    
    public boolean hasBox()
    {
        // A border counts only if it has both a width and a style other than NONE. Any non-null
        // radius counts. Padding counts only when positive, but a margin counts when it is
        // non-zero, so a margin of -5 alone makes a box.
        return (borderWidth > 0 && borderStyle != BorderStyle.NONE) ||
               (borderRadius != null) ||
               (paddingTop > 0 || paddingRight > 0 || paddingBottom > 0 ||
                paddingLeft > 0) ||
               (marginTop != 0 || marginRight != 0 || marginBottom != 0 ||
                marginLeft != 0);
    }
    
    public void copyBox(Style src)
    {
        marginTop = src.marginTop;
        marginRight = src.marginRight;
        marginBottom = src.marginBottom;
        marginLeft = src.marginLeft;

        paddingTop = src.paddingTop;
        paddingRight = src.paddingRight;
        paddingBottom = src.paddingBottom;
        paddingLeft = src.paddingLeft;

        // Both styles now refer to the same BorderRadius object and the same Color objects.
        borderRadius = src.borderRadius;
        borderStyle = src.borderStyle;
        borderWidth = src.borderWidth;
        borderTopColor = src.borderTopColor;
        borderRightColor = src.borderRightColor;
        borderBottomColor = src.borderBottomColor;
        borderLeftColor = src.borderLeftColor;
    }

    public boolean hasBorderOrPadding()
    {
        // Margins are not taken into account here.
        return
            (borderWidth > 0 && borderStyle != BorderStyle.NONE) ||
            (borderRadius != null) ||
            (paddingTop > 0 || paddingRight > 0 || paddingBottom > 0 ||
            paddingLeft > 0);
    }
    
    //--------------------------------------------------------------------

    public Style copy()
    {
        try {
            // The copy is shallow: Font, Color, BorderRadius, BackgroundImage and ListStyle
            // references are shared with this style. Because the class is final and implements
            // Cloneable, the catch branch and its null result are not reached.
            return (Style) clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    //--------------------------------------------------------------------

    public boolean equals(Object obj)
    {
        // color and font are compared without a null check, so they must not be null on this
        // style. lineHeight is compared exactly with ==.
        if (obj != null && obj instanceof Style) {
            Style s = (Style) obj;

            return
                marginTop == s.marginTop &&
                marginRight == s.marginRight &&
                marginBottom == s.marginBottom &&
                marginLeft == s.marginLeft &&

                paddingTop == s.paddingTop &&
                paddingRight == s.paddingRight &&
                paddingBottom == s.paddingBottom &&
                paddingLeft == s.paddingLeft &&

                borderStyle == s.borderStyle &&
                ((borderRadius == null && s.borderRadius == null) ||
                (borderRadius != null && borderRadius.equals(s.borderRadius))) &&
                borderWidth == s.borderWidth &&
                ((borderTopColor == null && s.borderTopColor == null) ||
                 (borderTopColor != null && borderTopColor.equals(s.borderTopColor))) &&
                ((borderRightColor == null && s.borderRightColor == null) ||
                 (borderRightColor != null && borderRightColor.equals(s.borderRightColor))) &&
                ((borderBottomColor == null && s.borderBottomColor == null) ||
                 (borderBottomColor != null && borderBottomColor.equals(s.borderBottomColor))) &&
                ((borderLeftColor == null && s.borderLeftColor == null) ||
                 (borderLeftColor != null && borderLeftColor.equals(s.borderLeftColor))) &&

                lineHeight == s.lineHeight &&
                verticalAlign == s.verticalAlign &&
                color.equals(s.color) &&
                ((backgroundColor == null && s.backgroundColor == null) ||
                 (backgroundColor != null && backgroundColor.equals(s.backgroundColor))) &&
                ((backgroundImage == null && s.backgroundImage == null) ||
                 (backgroundImage != null && backgroundImage.equals(s.backgroundImage))) &&
                font.equals(s.font) &&
                textIndent == s.textIndent &&
                textAlign == s.textAlign &&
                textDecoration == s.textDecoration &&
                whiteSpace == s.whiteSpace &&
                ((listStyle == null && s.listStyle == null) ||
		 (listStyle != null && listStyle.equals(s.listStyle)));
        }
        
        return false;
    }

    /**
     * Equal styles always get equal hashes, because every field equals() compares feeds in here.
     * Fields that differ may still collide: int fields are cut to their low 8 bits, so margins 1
     * and 257 hash alike.
     */
    public int hashCode()
    {
        int i = 0;

        i = hashByte((byte) marginTop, i);
        i = hashByte((byte) marginRight, i);
        i = hashByte((byte) marginBottom, i);
        i = hashByte((byte) marginLeft, i);
        i = hashByte((byte) paddingTop, i);
        i = hashByte((byte) paddingRight, i);
        i = hashByte((byte) paddingBottom, i);
        i = hashByte((byte) paddingLeft, i);
        // The hash depends on each enum's declaration order through ordinal(), so reordering enum
        // constants changes every hash.
        i = hashByte((byte) borderStyle.ordinal(), i);
        i = hashInt(borderRadius == null ? 0 : borderRadius.hashCode(), i);
        i = hashByte((byte) borderWidth, i);
        i = hashInt(borderTopColor == null ? 0 : borderTopColor.hashCode(), i);
        i = hashInt(borderRightColor == null ? 0 : borderRightColor.hashCode(), i);
        i = hashInt(borderBottomColor == null ? 0 : borderBottomColor.hashCode(), i);
        i = hashInt(borderLeftColor == null ? 0 : borderLeftColor.hashCode(), i);
        // The cast drops the fraction, so lineHeight 1.0 and 1.5 both contribute 0 and only differ
        // in equals().
        i = hashByte((byte) (lineHeight - 1), i);
        i = hashByte((byte) verticalAlign.ordinal(), i);
        i = hashInt(color.hashCode(), i);
        i = hashInt(backgroundColor == null ? 0 : backgroundColor.hashCode(), i);
        i = hashInt(backgroundImage == null ? 0 : backgroundImage.hashCode(), i);
        i = hashInt(font.hashCode(), i);
        i = hashByte((byte) textIndent, i);
        i = hashByte((byte) textAlign.ordinal(), i);
        i = hashByte((byte) textDecoration.ordinal(), i);
        i = hashByte((byte) whiteSpace.ordinal(), i);
	i = hashInt(listStyle == null ? 0 : listStyle.hashCode(), i);

        return i;
    }

    /**
     * This is the ELF hash step. It shifts 4 bits in, folds the top nibble back into bits 4-7 and
     * clears it, so the result always has its top 4 bits clear and is never negative. For example,
     * h=0 and b=5 gives 5. A negative b, such as -1, is added sign-extended before the mask.
     */
    private static final int hashByte(byte b, int h)
    {
        h = (h << 4) + b;
        int g = h & 0xF0000000;

        if (g != 0) {
            h ^= (g >>> 24);
        }

        return h & ~g;
    }

    // Hashes the 4 bytes of v, most significant first.
    private static final int hashInt(int v, int h)
    {
        // Unlike hashByte, each byte here enters as an unsigned value from 0 to 255.
        h = (h << 4) + (v >>> 24);
        int g = h & 0xF0000000;
        if (g != 0) {
            h ^= (g >>> 24);
        }
        h = ((h & ~g) << 4) + ((v >>> 16) & 0xff);
        g = h & 0xF0000000;
        if (g != 0) {
            h ^= (g >>> 24);
        }
        h = ((h & ~g) << 4) + ((v >>> 8) & 0xff);
        g = h & 0xF0000000;
        if (g != 0) {
            h ^= (g >>> 24);
        }
        h = ((h & ~g) << 4) + (v & 0xff);
        g = h & 0xF0000000;
        if (g != 0) {
            h ^= (g >>> 24);
        }

        return h & ~g;
    }
}
