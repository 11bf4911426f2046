/*
 * Holds one mutable set of CSS-like box and text properties as public fields, and the int codes
 * above name the allowed values for the enumerated fields. The reset methods nest: reset sets the
 * inherited text properties and then calls resetNonInherited, which clears alignment, decoration
 * and background and then calls resetBox. copy, equals and hashCode treat every field as part of
 * the value, so two styles can be compared and used as hash keys. Because the fields are public, a
 * style changed after being stored as a key also changes its hash code.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Color;
import java.awt.Font;

/**
 * An object of class Style holds the subset of CSS properties
 * supported by the styled-text gadget.
 */
public final class Style implements Cloneable
{
    // -----------------------------------------------------------------
    // Values for BorderStyle
    // -----------------------------------------------------------------

    public static final int BORDER_STYLE_NONE = 0;
    public static final int BORDER_STYLE_DOTTED = 1;
    public static final int BORDER_STYLE_DASHED = 2;
    public static final int BORDER_STYLE_SOLID = 3;
    public static final int BORDER_STYLE_DOUBLE = 4;
    public static final int BORDER_STYLE_GROOVE = 5;
    public static final int BORDER_STYLE_RIDGE = 6;
    public static final int BORDER_STYLE_INSET = 7;
    public static final int BORDER_STYLE_OUTSET = 8;

    // -----------------------------------------------------------------
    // Values for VerticalAlign
    // -----------------------------------------------------------------

    public static final int VERTICAL_ALIGN_BASELINE = 0;
    public static final int VERTICAL_ALIGN_SUB = 1;
    public static final int VERTICAL_ALIGN_SUPER = 2;
    public static final int VERTICAL_ALIGN_TOP = 3;
    public static final int VERTICAL_ALIGN_TEXT_TOP = 4;
    public static final int VERTICAL_ALIGN_MIDDLE = 5;
    public static final int VERTICAL_ALIGN_BOTTOM = 6;
    public static final int VERTICAL_ALIGN_TEXT_BOTTOM = 7;

    // -----------------------------------------------------------------
    // Values for TextAlign
    // -----------------------------------------------------------------

    public static final int TEXT_ALIGN_LEFT = 0;
    public static final int TEXT_ALIGN_RIGHT = 1;
    public static final int TEXT_ALIGN_CENTER = 2;
    // TEXT_ALIGN_JUSTIFY not supported.

    // -----------------------------------------------------------------
    // Values for TextDecoration
    // -----------------------------------------------------------------

    public static final int TEXT_DECORATION_NONE = 0;
    public static final int TEXT_DECORATION_UNDERLINE = 1;
    public static final int TEXT_DECORATION_OVERLINE = 2;
    public static final int TEXT_DECORATION_LINE_THROUGH = 3;
    // TEXT_DECORATION_BLINK not supported.

    // -----------------------------------------------------------------
    // Values for WhiteSpace
    // -----------------------------------------------------------------

    public static final int WHITE_SPACE_NORMAL = 0;
    public static final int WHITE_SPACE_PRE = 1;

    public static final int WHITE_SPACE_NOWRAP = 2;
    // WHITE_SPACE_PRE_WRAP and WHITE_SPACE_PRE_LINE not supported.
    
    // -----------------------------------------------------------------

    public static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN,
        12);

    /**
     * Box properties. Any nonzero margin, negative included, makes hasBox true, while padding
     * counts only when positive. equals compares all eight, but only their low 8 bits feed
     * hashCode.
     */
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    /**
     * A border counts for hasBox only when borderStyle is not BORDER_STYLE_NONE and borderWidth is
     * above zero. TextLabel subtracts borderWidth twice, once per side, to get the width used for
     * aligning lines.
     */
    public int borderStyle;
    public int borderWidth;
    public Color borderTopColor;
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;

    /**
     * Multiplies the font height. TextLabel makes each line round(fontHeight * lineHeight) pixels
     * tall; for example, 15 * 1.2 gives 18.
     */
    public double lineHeight; // 1.0 by default
    public int verticalAlign; // baseline by default

    public Color color;
    /**
     * getDimmedColor in StyledGadgetUtil treats a null background like any color other than its
     * lighter dim color.
     */
    public Color backgroundColor; // transparent by default (null)
    public Font font;
    
    public int textIndent;
    public int textAlign; // left by default
    public int textDecoration; // none by default
    public int whiteSpace;

    /**
     * Every new style starts with the same values reset sets, so two freshly built styles are
     * equal.
     */
    public Style()
    {
        reset();
    }

    /**
     * Sets all style properties to their initial values.
     *
     * @see #resetNonInherited
     * @see #resetBox
     */
    public void reset()
    {
        // color must be set before resetNonInherited runs, because resetBox at the end of that
        // chain copies it into the four border colors; after reset the borders are therefore
        // black.
        color = Color.black;
        font = DEFAULT_FONT;
        lineHeight = 1.0;
        textIndent = 0;
        textAlign = TEXT_ALIGN_LEFT;
        whiteSpace = WHITE_SPACE_NORMAL;
        
        resetNonInherited();
    }

    /**
     * Sets non-inherited style properties to their initial values.
     * Also resets box properties.
     *
     * @see #reset
     */
    public void resetNonInherited()
    {
        verticalAlign = VERTICAL_ALIGN_BASELINE;
        textDecoration = TEXT_DECORATION_NONE;
        backgroundColor = null;

        // Runs last, so the border colors pick up whatever color holds at this point. Calling
        // resetNonInherited on its own leaves color, font, lineHeight, textIndent, textAlign and
        // whiteSpace unchanged.
        resetBox();
    }

    /**
     * Resets box properties.
     *
     * @see #reset
     */
    public void resetBox()
    {
        marginLeft = marginBottom = marginRight = marginTop = 0;
        paddingLeft = paddingBottom = paddingRight = paddingTop = 0;
        borderStyle = BORDER_STYLE_NONE;
        borderWidth = 0;
        // The border colors follow the current text color, not a fixed default, so calling
        // resetBox after changing color gives the borders that new color.
        borderTopColor = borderRightColor = borderBottomColor =
            borderLeftColor = color;
    }

    /**
     * Returns a boolean indicating whether this style has any box
     * property set.
     */
    public boolean hasBox()
    {
        // && binds tighter than ||, so the border counts only when borderWidth > 0 and the style
        // is not NONE together. Any positive padding or any nonzero margin is enough on its own.
        // For example, borderWidth 2 with BORDER_STYLE_NONE and no spacing returns false.
        return borderWidth > 0 && borderStyle != BORDER_STYLE_NONE ||
            paddingTop > 0 || paddingRight > 0 || paddingBottom > 0 ||
            paddingLeft > 0 ||
            marginTop != 0 || marginRight != 0 || marginBottom != 0 ||
            marginLeft != 0;
    }

    /**
     * Copies box styles of specified style into this style.
     */
    public void putBox(Style srcStyle)
    {
        // Copies exactly the fields that resetBox clears. The Color references are shared with
        // srcStyle, not duplicated, and srcStyle must not be null.
        marginTop = srcStyle.marginTop;
        marginRight = srcStyle.marginRight;
        marginBottom = srcStyle.marginBottom;
        marginLeft = srcStyle.marginLeft;

        paddingTop = srcStyle.paddingTop;
        paddingRight = srcStyle.paddingRight;
        paddingBottom = srcStyle.paddingBottom;
        paddingLeft = srcStyle.paddingLeft;

        borderStyle = srcStyle.borderStyle;
        borderWidth = srcStyle.borderWidth;

        borderTopColor = srcStyle.borderTopColor;
        borderRightColor = srcStyle.borderRightColor;
        borderBottomColor = srcStyle.borderBottomColor;
        borderLeftColor = srcStyle.borderLeftColor;
    }

    /**
     * Shallow copy through Object.clone: int and double fields are duplicated, while the Color and
     * Font references stay shared with this style.
     */
    public Style copy()
    {
        try {
            return (Style)this.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace(); // Should never occur.
            return null;
        }
    }

    /**
     * Two styles are equal only when every box property and every text property matches.
     */
    public boolean equals(Object other)
    {
        if (other != null && other instanceof Style) {
            Style o = (Style)other;

            // The border colors and backgroundColor are compared so that two nulls match. color
            // and font are compared with equals directly, so neither may be null on this style.
            return
                marginTop == o.marginTop &&
                marginRight == o.marginRight &&
                marginBottom == o.marginBottom &&
                marginLeft == o.marginLeft &&

                paddingTop == o.paddingTop &&
                paddingRight == o.paddingRight &&
                paddingBottom == o.paddingBottom &&
                paddingLeft == o.paddingLeft &&

                borderWidth == o.borderWidth &&
                (
                    (borderTopColor == null && o.borderTopColor == null) ||
                    (
                        borderTopColor != null &&
                        borderTopColor.equals(o.borderTopColor)
                    )
                ) &&
                (
                    (borderRightColor == null && o.borderRightColor == null) ||
                    (
                        borderRightColor != null &&
                        borderRightColor.equals(o.borderRightColor)
                    )
                ) &&
                (
                    (borderBottomColor == null && o.borderBottomColor == null) ||
                    (
                        borderBottomColor != null &&
                        borderBottomColor.equals(o.borderBottomColor)
                    )
                ) &&
                (
                    (borderLeftColor == null && o.borderLeftColor == null) ||
                    (
                        borderLeftColor != null &&
                        borderLeftColor.equals(o.borderLeftColor)
                    )
                ) &&

                borderStyle == o.borderStyle &&

                lineHeight == o.lineHeight &&

                verticalAlign == o.verticalAlign &&

                color.equals(o.color) &&
                (
                    (backgroundColor == null && o.backgroundColor == null) ||
                    ( 
                        backgroundColor != null &&
                        backgroundColor.equals(o.backgroundColor)
                    )
                ) &&
                font.equals(o.font) &&
                
                textIndent == o.textIndent &&
                textAlign == o.textAlign &&

                textDecoration == o.textDecoration &&

                whiteSpace == o.whiteSpace;
        }

        return false;
    }

    /**
     * Folds every field into one value, in a fixed order, using hashByte and hashInt. Styles that
     * are equal under equals always produce the same code.
     */
    public int hashCode()
    {
        // Starts from 0; each step shifts the running code left by 4 bits before adding the next
        // value.
        int code = 0;

        // The byte cast keeps only the low 8 bits of an int field, so margins 1 and 257 hash
        // alike; equals still tells them apart.
        code = hashByte((byte)marginTop, code);
        code = hashByte((byte)marginRight, code);
        code = hashByte((byte)marginBottom, code);
        code = hashByte((byte)marginLeft, code);

        code = hashByte((byte)paddingTop, code);
        code = hashByte((byte)paddingRight, code);
        code = hashByte((byte)paddingBottom, code);
        code = hashByte((byte)paddingLeft, code);

        code = hashByte((byte)borderStyle, code);
        code = hashByte((byte)borderWidth, code);
        // A null Color contributes 0, which fits equals treating two null colors as equal.
        code = hashInt(borderTopColor == null ? 0 : borderTopColor.hashCode(), code);
        code = hashInt(borderRightColor == null ? 0 : borderRightColor.hashCode(), code);
        code = hashInt(borderBottomColor == null ? 0 : borderBottomColor.hashCode(), code);
        code = hashInt(borderLeftColor == null ? 0 : borderLeftColor.hashCode(), code);

        // Only the whole-number part of lineHeight - 1.0 survives the cast. Values 1.0 and 1.5
        // both give 0, while 2.0 gives 1.
        code = hashByte((byte)(lineHeight-1.0), code);

        code = hashByte((byte)verticalAlign, code);

        code = hashInt(color.hashCode(), code);
        code = hashInt(backgroundColor == null ? 0 : backgroundColor.hashCode(), code);
        code = hashInt(font.hashCode(), code);

        code = hashByte((byte)textIndent, code);
        code = hashByte((byte)textAlign, code);

        code = hashByte((byte)textDecoration, code);
        code = hashByte((byte)whiteSpace, code);

        return code;
    }

    /**
     * Adds one signed byte to the running code: shift left by 4 and add. If any of the top 4 bits
     * are now set, they are XORed back into bits 4 to 7 and then cleared. The result is therefore
     * never negative and always below 2^28.
     */
    private final static int hashByte(byte b, int code)
    {
        // Example: code 0 with b 3 gives 3. b is sign-extended, so a byte of -1 sets the top bits,
        // which the folding below then clears.
        code = (code << 4) + b;
        int mask = code & 0xF0000000;
        if (mask != 0) {
            code ^= mask >>> 24;
        }
        return code & ~mask;
    }
    
    /**
     * Applies the same step as hashByte to each of the four bytes of i, most significant first,
     * taking each byte as unsigned (0 to 255). The result also stays below 2^28.
     */
    private final static int hashInt(int i, int code)
    {
        // i >>> 24 yields the top byte as 0 to 255, with no sign extension.
        code = (code << 4) + (i >>> 24);
        int mask = code & 0xf0000000;
        if (mask != 0) {
            code ^= mask >>> 24;
        }
        // Clearing the folded top nibble before the next shift keeps the running code within 28
        // bits between steps.
        code = (code & ~mask) << 4;
        code += (i >>> 16) & 0xff;
        mask = code & 0xF0000000;
        if (mask != 0) {
            code ^= mask >>> 24;
        }
        code = (code & ~mask) << 4;
        code += (i >>> 8) & 0xff;
        mask = code & 0xF0000000;
        if (mask != 0) {
            code ^= mask >>> 24;
        }
        code = (code & ~mask) << 4;
        code += (i & 0xff);
        mask = code & 0xF0000000;
        if (mask != 0) {
            code ^= mask >>> 24;
        }
        return code & ~mask;
    }
}
