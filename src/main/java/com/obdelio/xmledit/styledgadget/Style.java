/*
 * Holds the full set of CSS-like properties for one styled gadget: box values (margins, padding,
 * borders, background), text values (color, font, line height, alignment, decoration, white space)
 * and list style. The nested enums turn lowercase keywords into constants, and their toString
 * gives the keywords back. reset, resetNonInherited and resetBox form a chain: each one resets its
 * own group of fields and then calls the next. resetBox copies the current color into the four
 * border colors, so color must be set before it runs. equals and hashCode cover every property and
 * compare fontSpec by identity.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Color;

public final class Style implements Cloneable {
    /**
     * The border keywords, plus gridline; fromString and toString convert between keyword and
     * constant.
     */
    public enum BorderStyle {
        NONE, SOLID, DOTTED, DASHED, DOUBLE, GROOVE, RIDGE, INSET, OUTSET,
        GRIDLINE,
        HIDDEN;

        /**
         * Matches exact, case-sensitive keywords; "Solid", an unknown word or null all return
         * null, so callers must check for null.
         */
        static public BorderStyle fromString(String value) {
            if ("none".equals(value)) {
                return NONE;
            } else if ("solid".equals(value)) {
                return SOLID;
            } else if ("dotted".equals(value)) {
                return DOTTED;
            } else if ("dashed".equals(value)) {
                return DASHED;
            } else if ("double".equals(value)) {
                return DOUBLE;
            } else if ("groove".equals(value)) {
                return GROOVE;
            } else if ("ridge".equals(value)) {
                return RIDGE;
            } else if ("inset".equals(value)) {
                return INSET;
            } else if ("outset".equals(value)) {
                return OUTSET;
            } else if ("gridline".equals(value)) {
                return GRIDLINE;
            } else if ("hidden".equals(value)) {
                return HIDDEN;
            }

            return null;
        }

        @Override
        public String toString() {
            // Gives the lowercase keyword, the reverse of fromString; the final return exists only
            // because a switch over an enum is not treated as exhaustive.
            switch (this) {
                case NONE:
                    return "none";
                case SOLID:
                    return "solid";
                case DOTTED:
                    return "dotted";
                case DASHED:
                    return "dashed";
                case DOUBLE:
                    return "double";
                case GROOVE:
                    return "groove";
                case RIDGE:
                    return "ridge";
                case GRIDLINE:
                    return "gridline";
                case INSET:
                    return "inset";
                case OUTSET:
                    return "outset";
                case HIDDEN:
                    return "hidden";
            }

            return "???";
        }
    }

    public enum VerticalAlign {
        BASELINE, SUB, SUPER, TOP, TEXT_TOP, MIDDLE, BOTTOM, TEXT_BOTTOM;

        /**
         * Hyphenated keywords map to underscored constants, e.g. "text-top" to TEXT_TOP; anything
         * else, including null, gives null.
         */
        static public VerticalAlign fromString(String value) {
            if ("baseline".equals(value)) {
                return BASELINE;
            } else if ("sub".equals(value)) {
                return SUB;
            } else if ("super".equals(value)) {
                return SUPER;
            } else if ("top".equals(value)) {
                return TOP;
            } else if ("text-top".equals(value)) {
                return TEXT_TOP;
            } else if ("middle".equals(value)) {
                return MIDDLE;
            } else if ("bottom".equals(value)) {
                return BOTTOM;
            } else if ("text-bottom".equals(value)) {
                return TEXT_BOTTOM;
            }

            return null;
        }

        @Override
        public String toString() {
            switch (this) {
                case BASELINE:
                    return "baseline";
                case SUB:
                    return "sub";
                case SUPER:
                    return "super";
                case TOP:
                    return "top";
                case TEXT_TOP:
                    return "text-top";
                case MIDDLE:
                    return "middle";
                case BOTTOM:
                    return "bottom";
                case TEXT_BOTTOM:
                    return "text-bottom";
            }

            return "???";
        }
    }

    public enum TextAlign {
        LEFT, RIGHT, CENTER;

        /**
         * Only left, right and center are known; any other value returns null.
         */
        static public TextAlign fromString(String value) {
            if ("left".equals(value)) {
                return LEFT;
            } else if ("right".equals(value)) {
                return RIGHT;
            } else if ("center".equals(value)) {
                return CENTER;
            }

            return null;
        }

        @Override
        public String toString() {
            switch (this) {
                case LEFT:
                    return "left";
                case RIGHT:
                    return "right";
                case CENTER:
                    return "center";
            }

            return "???";
        }
    }

    /**
     * Neither this enum nor TextDecoration has string conversion here.
     */
    public enum WhiteSpace {
        NORMAL, PRE, NOWRAP;
    }

    /**
     * ParagraphText.paintText draws a line for each value except NONE.
     */
    public enum TextDecoration {
        NONE, UNDERLINE, OVERLINE, LINE_THROUGH;
    }

    /**
     * hasBox treats any non-zero margin as a box, negative values included, while paddings count
     * only when positive.
     */
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int marginLeft;

    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int paddingLeft;

    public BorderRadius borderRadius;
    public BorderStyle borderTopStyle;
    public BorderStyle borderRightStyle;
    public BorderStyle borderBottomStyle;
    public BorderStyle borderLeftStyle;
    /**
     * Applies to all four sides; a border takes effect in hasBox only when this is positive and
     * some side's style is not NONE.
     */
    public int borderWidth; // single value for all four borders

    /**
     *  Defaults to this.color.
     */
    public Color borderTopColor;
    /**
     * These three, like the top color, get the value color had when resetBox ran; changing color
     * later does not update them.
     */
    public Color borderRightColor;
    public Color borderBottomColor;
    public Color borderLeftColor;

    /**
     *  Not proportional to font but <em>relative</em> to font:
     *  1 == font height.
     */
    public double lineHeight;

    /**
     * Non-inherited: resetNonInherited sets it back to BASELINE, while reset's inherited fields
     * stay as they are.
     */
    public VerticalAlign verticalAlign;

    public Color color;

    /**
     * ParagraphText.paint uses this fill only when backgroundPaint is null.
     */
    public Color backgroundColor;

    public BackgroundPaint backgroundPaint;

    /**
     * Compared by reference in equals and by identityHashCode in hashCode, so equal fonts must
     * share one pooled instance.
     */
    public FontSpec fontSpec;

    public int textIndent;

    public TextAlign textAlign;
    public TextDecoration textDecoration;
    public WhiteSpace whiteSpace;

    /**
     * null means no list style; it is reset with the inherited properties.
     */
    public ListStyle listStyle;

    /**
     *  Note: sets inherited and non-inherited properties to their default
     *  value.
     */
    public Style() {
        // A new style starts with every property at its default value.
        reset();
    }

    /**
     *  Resets all properties.
     */
    public void reset() {
        // color is set first, because resetBox, reached through resetNonInherited, copies it into
        // the border colors.
        this.color = Color.black;
        this.fontSpec = FontSpec.getDefault();
        this.lineHeight = 1.;
        this.textIndent = 0;
        this.textAlign = TextAlign.LEFT;
        this.whiteSpace = WhiteSpace.NORMAL;
        this.listStyle = null;

        resetNonInherited();
    }

    /**
     *  Resets non-inherited properties.
     */
    public void resetNonInherited() {
        // Leaves color, font, line height, indent, alignment, white space and list style
        // unchanged.
        this.verticalAlign = VerticalAlign.BASELINE;
        this.textDecoration = TextDecoration.NONE;

        resetBox();
    }

    public void resetBox() {
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.marginLeft = 0;

        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.paddingLeft = 0;

        this.borderRadius = null;
        this.borderTopStyle = BorderStyle.NONE;
        this.borderRightStyle = BorderStyle.NONE;
        this.borderBottomStyle = BorderStyle.NONE;
        this.borderLeftStyle = BorderStyle.NONE;
        this.borderWidth = 0;
        // Border colors follow the color in effect now; if reset has not run first, they take the
        // current, possibly custom, color.
        this.borderTopColor = this.color;
        this.borderRightColor = this.color;
        this.borderBottomColor = this.color;
        this.borderLeftColor = this.color;

        this.backgroundColor = null;
        this.backgroundPaint = null;
    }

    /**
     *  Returns true if this style specifies a visible border, a
     *  border-radius, a background, a padding or a margin.
     */
    public boolean hasBox() {
        // Border styles count only with a positive width: width 2 with all four styles NONE adds
        // nothing, while HIDDEN on any side counts.
        return (this.borderWidth > 0 &&
                (this.borderTopStyle != BorderStyle.NONE ||
                 this.borderRightStyle != BorderStyle.NONE ||
                 this.borderBottomStyle != BorderStyle.NONE ||
                 this.borderLeftStyle != BorderStyle.NONE)) ||
               this.borderRadius != null ||
               this.backgroundColor != null || this.backgroundPaint != null ||
               this.paddingTop > 0 || this.paddingRight > 0 ||
               this.paddingBottom > 0 || this.paddingLeft > 0 ||
               this.marginTop != 0 || this.marginRight != 0 ||
               this.marginBottom != 0 || this.marginLeft != 0;
    }

    /**
     *  Copies margins, paddings, background and borders (including
     *  border-radius).
     */
    public void copyBox(Style src) {
        // borderRadius, backgroundPaint and the colors are copied by reference, so both styles
        // share those objects; vertical alignment and text properties are not copied.
        this.marginTop = src.marginTop;
        this.marginRight = src.marginRight;
        this.marginBottom = src.marginBottom;
        this.marginLeft = src.marginLeft;
        this.paddingTop = src.paddingTop;
        this.paddingRight = src.paddingRight;
        this.paddingBottom = src.paddingBottom;
        this.paddingLeft = src.paddingLeft;
        this.backgroundColor = src.backgroundColor;
        this.backgroundPaint = src.backgroundPaint;

        this.borderRadius = src.borderRadius;
        this.borderTopStyle = src.borderTopStyle;
        this.borderRightStyle = src.borderRightStyle;
        this.borderBottomStyle = src.borderBottomStyle;
        this.borderLeftStyle = src.borderLeftStyle;
        this.borderWidth = src.borderWidth;
        this.borderTopColor = src.borderTopColor;
        this.borderRightColor = src.borderRightColor;
        this.borderBottomColor = src.borderBottomColor;
        this.borderLeftColor = src.borderLeftColor;
    }

    /**
     *  Returns true if the box defines a visible border, a border-radius,
     *  or a top or bottom padding.
     */
    public boolean hasVerticalBorderOrPadding() {
        // A border on any side counts, including left or right only; margins and background are
        // ignored here, unlike hasBox.
        return (this.borderWidth > 0 &&
                (this.borderTopStyle != BorderStyle.NONE ||
                 this.borderRightStyle != BorderStyle.NONE ||
                 this.borderBottomStyle != BorderStyle.NONE ||
                 this.borderLeftStyle != BorderStyle.NONE)) ||
               this.borderRadius != null ||
               this.paddingTop > 0 || this.paddingBottom > 0;
    }

    /**
     * Style extends Object and is Cloneable, so clone gives a shallow field copy: fontSpec,
     * borderRadius, backgroundPaint and listStyle stay shared with the original.
     */
    public Style copy() {
        Style copy = null;
        try {
            copy = (Style) this.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            copy = null;
        }

        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Nullable fields are equal when both are null or when equals holds; color is compared
        // with equals directly, and lineHeight with ==.
        if (other != null && other instanceof Style) {
            final Style o = (Style) other;

            return
                this.marginTop == o.marginTop &&
                this.marginRight == o.marginRight &&
                this.marginBottom == o.marginBottom &&
                this.marginLeft == o.marginLeft &&
                this.paddingTop == o.paddingTop &&
                this.paddingRight == o.paddingRight &&
                this.paddingBottom == o.paddingBottom &&
                this.paddingLeft == o.paddingLeft &&
                this.borderTopStyle == o.borderTopStyle &&
                this.borderRightStyle == o.borderRightStyle &&
                this.borderBottomStyle == o.borderBottomStyle &&
                this.borderLeftStyle == o.borderLeftStyle &&
                ((this.borderRadius == null && o.borderRadius == null) ||
                 (this.borderRadius != null &&
                  this.borderRadius.equals(o.borderRadius))) &&
                this.borderWidth == o.borderWidth &&
                ((this.borderTopColor == null && o.borderTopColor == null) ||
                 (this.borderTopColor != null &&
                  this.borderTopColor.equals(o.borderTopColor))) &&
                ((this.borderRightColor == null &&
                  o.borderRightColor == null) ||
                 (this.borderRightColor != null &&
                  this.borderRightColor.equals(o.borderRightColor))) &&
                ((this.borderBottomColor == null &&
                  o.borderBottomColor == null) ||
                 (this.borderBottomColor != null &&
                  this.borderBottomColor.equals(o.borderBottomColor))) &&
                ((this.borderLeftColor == null && o.borderLeftColor == null) ||
                 (this.borderLeftColor != null &&
                  this.borderLeftColor.equals(o.borderLeftColor))) &&
                this.lineHeight == o.lineHeight &&
                this.verticalAlign == o.verticalAlign &&
                this.color.equals(o.color) &&
                ((this.backgroundColor == null && o.backgroundColor == null) ||
                 (this.backgroundColor != null &&
                  this.backgroundColor.equals(o.backgroundColor))) &&
                ((this.backgroundPaint == null && o.backgroundPaint == null) ||
                 (this.backgroundPaint != null &&
                  this.backgroundPaint.equals(o.backgroundPaint))) &&
                // FontSpec(s) are normalized: the same fontSpec always maps to
                // the same "pooled" instance.
                this.fontSpec == o.fontSpec &&
                this.textIndent == o.textIndent &&
                this.textAlign == o.textAlign &&
                this.textDecoration == o.textDecoration &&
                this.whiteSpace == o.whiteSpace &&
                ((this.listStyle == null && o.listStyle == null) ||
                 (this.listStyle != null &&
                  this.listStyle.equals(o.listStyle)));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // XOR of a term for each property compared in equals, so equal styles get equal hashes.
        // Values can cancel: marginTop 3 and marginBottom 3 give 0 together. The lineHeight term
        // is 0 for the default 1.0 and 500 for 1.5.
        return this.marginTop ^ this.marginRight ^
               this.marginBottom ^ this.marginLeft ^
               this.paddingTop ^ this.paddingRight ^
               this.paddingBottom ^ this.paddingLeft ^
               this.borderTopStyle.ordinal() ^ this.borderRightStyle.ordinal() ^
               this.borderBottomStyle.ordinal() ^ this.borderLeftStyle.ordinal() ^
               (this.borderRadius == null ? 0 : this.borderRadius.hashCode()) ^
               this.borderWidth ^
               (this.borderTopColor == null ? 0 : this.borderTopColor.hashCode()) ^
               (this.borderRightColor == null ? 0 : this.borderRightColor.hashCode()) ^
               (this.borderBottomColor == null ? 0 : this.borderBottomColor.hashCode()) ^
               (this.borderLeftColor == null ? 0 : this.borderLeftColor.hashCode()) ^
               (int) ((this.lineHeight-1.)*1000) ^ // arbitrary
               this.verticalAlign.ordinal() ^
               this.color.hashCode() ^
               (this.backgroundColor == null ? 0 : this.backgroundColor.hashCode()) ^
               (this.backgroundPaint == null ? 0 : this.backgroundPaint.hashCode()) ^
               // FontSpec(s) are normalized: the same fontSpec always maps to
               // the same "pooled" instance.
               System.identityHashCode(this.fontSpec) ^
               this.textIndent ^
               this.textAlign.ordinal() ^
               this.textDecoration.ordinal() ^
               this.whiteSpace.ordinal() ^
               (this.listStyle == null ? 0 : this.listStyle.hashCode());
    }
}
