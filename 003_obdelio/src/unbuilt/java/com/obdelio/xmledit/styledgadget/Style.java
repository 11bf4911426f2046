/*
 * Holds the layout and rendering attributes of a styled gadget as public mutable fields, with
 * enums for the keyword-valued ones. Resetting is layered: reset sets color, font, line height,
 * indent, alignment, white space and list style, then calls resetNonInherited, which sets vertical
 * alignment, decoration and background and then calls resetBox to clear margins, padding and
 * borders. hasBox, hasVerticalBorderOrPadding and copyBox work on the box group alone. equals and
 * hashCode cover every field, so styles can be compared or used as hash keys, and copy gives a
 * shallow clone.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Color;
import java.awt.Font;

/**
  A styling information for StyledGadget.
*/
public final class Style implements Cloneable
{
    /**
     * NONE turns the border off in hasBox and hasVerticalBorderOrPadding even when borderWidth is
     * positive.
     */
    public enum BorderStyle
    {
        NONE,
        SOLID,
        DOTTED,
        DASHED,
        DOUBLE,
        GROOVE,
        RIDGE,
        INSET,
        OUTSET
    } // enum BorderStyle.

    public enum VerticalAlign
    {
        BASELINE,
        SUB,
        SUPER,
        TOP,
        TEXT_TOP,
        MIDDLE,
        BOTTOM,
        TEXT_BOTTOM
    }

    public enum TextAlign
    {
        LEFT,
        RIGHT,
        CENTER
    }

    public enum TextDecoration
    {
        NONE,
        UNDERLINE,
        OVERLINE,
        LINE_THROUGH
    }

    public enum WhiteSpace
    {
        NORMAL,
        PRE,
        NOWRAP
    }

    /**
      The initial font.
    */
    public static final Font DEFAULT_FONT =
	new Font("SansSerif", Font.PLAIN, 12);

    //
    // attributes
    //

    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    /**
     * Padding counts toward hasBox only when positive, whereas any non-zero margin, negative ones
     * included, counts.
     */
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    /**
     * Null means no radius; copyBox and copy share the BorderRadius object rather than duplicating
     * it.
     */
    public BorderRadius borderRadius;
    public BorderStyle borderStyle;
    public int borderWidth;

    /**
     * The four border colors start as whatever color holds when resetBox runs, so they do not
     * follow later changes to color.
     */
    public Color borderTopColor;
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;

    /**
     * Starts at 1.0; hashCode scales its offset from 1.0 by 1000, so 1.5 contributes 500 and 1.0
     * contributes 0.
     */
    public double lineHeight;
    public VerticalAlign verticalAlign;

    /**
     * color and font are compared with equals without a null check, so both must stay non-null for
     * equals and hashCode to work.
     */
    public Color color;
    public Color backgroundColor; // null by default.
    public BackgroundImage backgroundImage; // null by default.

    public Font font;

    public int textIndent;
    public TextAlign textAlign;
    public TextDecoration textDecoration;
    public WhiteSpace whiteSpace;

    public ListStyle listStyle; // null by default.

    //
    //
    //

    public Style()
    {
	// Every field gets its initial value here, because reset chains through resetNonInherited and
	// resetBox.
	reset();
    }

    /**
      Strip this Style of all its attributes, reset them to their initial
      values.
    */
    public void reset()
    {
	// color has to be assigned before resetBox runs at the end of the chain, because the border
	// colors are copied from it.
	color = Color.black;
	font = DEFAULT_FONT;

	lineHeight = 1.0;
	textIndent = 0;
	textAlign = TextAlign.LEFT;
	whiteSpace = WhiteSpace.NORMAL;

	listStyle = null;

	resetNonInherited();
    }

    /**
     * Resets vertical alignment, decoration and background, then the whole box group; color, font,
     * line height, indent, text alignment, white space and list style keep their values.
     */
    public void resetNonInherited()
    {
	verticalAlign = VerticalAlign.BASELINE;

	textDecoration = TextDecoration.NONE;
	backgroundColor = null;
	backgroundImage = null;

	resetBox();
    }

    /**
     * Clears margins, padding, radius and border to zero or none; called alone, it leaves every
     * other attribute as it is.
     */
    public void resetBox()
    {
	marginLeft = 0;
	marginBottom = 0;
	marginRight = 0;
	marginTop = 0;

	paddingLeft = 0;
	paddingBottom = 0;
	paddingRight = 0;
	paddingTop = 0;

	borderRadius = null;
	borderStyle = BorderStyle.NONE;
	borderWidth = 0;

	// Border colors default to the current text color.
	borderTopColor = color;
	borderRightColor = color;
	borderBottomColor = color;
	borderLeftColor = color;
    }

    /**
      Does this Style have any border, padding or margin attribute.
    */
    public boolean hasBox()
    {
	// A border counts only with both a positive width and a style other than NONE, while a radius
	// alone is enough. For example, width 2 with style NONE and no padding or margin gives false.
	return ((borderWidth > 0) && (borderStyle != BorderStyle.NONE)) ||
	    (borderRadius != null) ||
	    (paddingTop > 0) || (paddingRight > 0) ||
	    (paddingBottom > 0) || (paddingLeft > 0) ||
	    (marginTop != 0) || (marginRight != 0) ||
	    (marginBottom != 0) || (marginLeft != 0);
    }

    /**
      Copy all border, padding and margin attributes of the non-inherited
      resetBox "family" of attributes from another Style.
    */
    public void copyBox(Style source)
    {
	// Copies field by field, so the BorderRadius and Color objects end up shared with source;
	// source must not be null.
	marginTop = source.marginTop;
	marginRight = source.marginRight;
	marginBottom = source.marginBottom;
	marginLeft = source.marginLeft;

	paddingTop = source.paddingTop;
	paddingRight = source.paddingRight;
	paddingBottom = source.paddingBottom;
	paddingLeft = source.paddingLeft;

	borderRadius = source.borderRadius;
	borderStyle = source.borderStyle;
	borderWidth = source.borderWidth;

	borderTopColor = source.borderTopColor;
	borderRightColor = source.borderRightColor;
	borderBottomColor = source.borderBottomColor;
	borderLeftColor = source.borderLeftColor;
    }

    /**
      Does this Style have any vertical border or padding attribute.
    */
    public boolean hasVerticalBorderOrPadding()
    {
	// Unlike hasBox, margins and left and right padding are ignored, while a border or radius
	// counts whatever its sides.
	return ((borderWidth > 0) && (borderStyle != BorderStyle.NONE)) ||
	    (borderRadius != null) ||
	    (paddingTop > 0) || (paddingBottom > 0);
    }

    /**
     * Style implements Cloneable and is final, so Object.clone does not throw here and the catch
     * only meets the checked exception; the clone is shallow and shares Color, Font and the other
     * referenced objects.
     */
    public Style copy()
    {
	try {
	    return (Style)clone();
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public boolean equals(Object that0)
    {
	if (that0 == null || (that0 instanceof Style) == false) {
	    return false;
	}

	Style that = (Style)that0;

	if (this.marginTop != that.marginTop ||
	    this.marginRight != that.marginRight ||
	    this.marginBottom != that.marginBottom ||
	    this.marginLeft != that.marginLeft) {
	    return false;
	}

	if (this.paddingTop != that.paddingTop ||
	    this.paddingRight != that.paddingRight ||
	    this.paddingBottom != that.paddingBottom ||
	    this.paddingLeft != that.paddingLeft) {
	    return false;
	}

	if (this.borderStyle != that.borderStyle) {
	    return false;
	}

	// Each nullable attribute matches when both sides are null, or when this side is non-null and
	// its equals accepts the other.
	if (!((this.borderRadius == null && that.borderRadius == null) ||
	    (this.borderRadius != null &&
	    this.borderRadius.equals(that.borderRadius)))) {
	    return false;
	}

	if (this.borderWidth != that.borderWidth) {
	    return false;
	}

	if (!((this.borderTopColor == null && that.borderTopColor == null) ||
	    (this.borderTopColor != null &&
	    this.borderTopColor.equals(that.borderTopColor)))) {
	    return false;
	}

	if (!((this.borderRightColor == null && that.borderRightColor == null) ||
	    (this.borderRightColor != null &&
	    this.borderRightColor.equals(that.borderRightColor)))) {
	    return false;
	}

	if (!((this.borderBottomColor == null && that.borderBottomColor == null) ||
	    (this.borderBottomColor != null &&
	    this.borderBottomColor.equals(that.borderBottomColor)))) {
	    return false;
	}

	if (!((this.borderLeftColor == null && that.borderLeftColor == null) ||
	    (this.borderLeftColor != null &&
	    this.borderLeftColor.equals(that.borderLeftColor)))) {
	    return false;
	}

	if (this.lineHeight != that.lineHeight ||
	    this.verticalAlign != that.verticalAlign) {
	    return false;
	}

	if (!this.color.equals(that.color)) {
	    return false;
	}

	if (!((this.backgroundColor == null && that.backgroundColor == null) ||
	    (this.backgroundColor != null &&
	    this.backgroundColor.equals(that.backgroundColor)))) {
	    return false;
	}

	if (!((this.backgroundImage == null && that.backgroundImage == null) ||
	    (this.backgroundImage != null &&
	    this.backgroundImage.equals(that.backgroundImage)))) {
	    return false;
	}

	if (!this.font.equals(that.font)) {
	    return false;
	}

	if (this.textIndent != that.textIndent ||
	    this.textAlign != that.textAlign ||
	    this.textDecoration != that.textDecoration ||
	    this.whiteSpace != that.whiteSpace) {
	    return false;
	}

	if (!((this.listStyle == null && that.listStyle == null) ||
	    (this.listStyle != null &&
	    this.listStyle.equals(that.listStyle)))) {
	    return false;
	}

	return true;
    }

    public int hashCode()
    {
	// XOR of every field that equals compares, so equal styles hash alike; enums add their ordinal
	// and null references add 0.
	return marginTop ^ marginRight ^ marginBottom ^ marginLeft ^
	    paddingTop ^ paddingRight ^ paddingBottom ^ paddingLeft ^
	    borderStyle.ordinal() ^
	    (borderRadius == null ? 0 : borderRadius.hashCode()) ^
	    borderWidth ^
	    (borderTopColor == null ? 0 : borderTopColor.hashCode()) ^
	    (borderRightColor == null ? 0 : borderRightColor.hashCode()) ^
	    (borderBottomColor== null ? 0 : borderBottomColor.hashCode()) ^
	    (borderLeftColor == null ? 0 : borderLeftColor.hashCode()) ^
	    (int)((lineHeight - 1) * 1000) ^ verticalAlign.ordinal() ^
	    color.hashCode() ^
	    (backgroundColor == null ? 0 : backgroundColor.hashCode()) ^
	    (backgroundImage == null ? 0 : backgroundImage.hashCode()) ^
	    font.hashCode() ^
	    textIndent ^ textAlign.ordinal() ^ textDecoration.ordinal() ^
	    whiteSpace.ordinal() ^
	    (listStyle == null ? 0 : listStyle.hashCode());
    }
}
