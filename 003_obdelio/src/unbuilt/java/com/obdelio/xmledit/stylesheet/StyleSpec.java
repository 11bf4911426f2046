/*
 * Holds one nullable StyleValue per supported style property, where null means the property is not
 * specified. Specs are layered by calling put, which copies only the other spec's non-null values,
 * so a spec applied later wins field by field. clear returns every field to unspecified and copy
 * makes a shallow clone through Object.clone that shares the same StyleValue objects.
 * specifiesStyle reports whether any box model, background, font, text or list value is present,
 * ignoring the other groups.
 */
package com.obdelio.xmledit.stylesheet;

/**
 * Every property is a public field listed by hand in clear, put and specifiesStyle, so a new
 * property must be added to clear and put, and to specifiesStyle if it should count as visual
 * style.
 */
public final class StyleSpec implements Cloneable {
    /*
     * Box Model.
     */

    public StyleValue marginTop, marginRight, marginBottom, marginLeft;

    /**
     * Padding, like margin, follows top, right, bottom, left order, and all four sides are set and
     * merged independently.
     */
    public StyleValue paddingTop, paddingRight, paddingBottom, paddingLeft;

    /**
     * Border style, width and color each have a separate field per side, so a spec can override
     * one side's color without touching its width or style.
     */
    public StyleValue borderTopStyle, borderRightStyle, borderBottomStyle, borderLeftStyle;

    public StyleValue borderTopWidth, borderRightWidth, borderBottomWidth,
            borderLeftWidth;

    public StyleValue borderTopColor, borderRightColor, borderBottomColor,
            borderLeftColor;

    /**
     * Unlike the other side groups, the radii are declared from the top-right corner clockwise to
     * the top-left corner.
     */
    public StyleValue borderTopRightRadius, borderBottomRightRadius,
            borderBottomLeftRadius, borderTopLeftRadius;

    /**
     * The background group is the last one counted by specifiesStyle before the font and text
     * group.
     */
    public StyleValue backgroundColor, backgroundImage, backgroundRepeat,
            backgroundPosition;

    /**
     * Fields from color through listStyleImage are the last ones specifiesStyle examines, and any
     * one of them being non-null makes it return true.
     */
    public StyleValue color, fontFamily, fontStyle, fontWeight, fontSize,
            textDecoration, textAlign, textIndent, verticalAlign, lineHeight,
            whiteSpace, listStyleType, listStylePosition, listStyleImage;

    /*
     * Generated Content, Automatic Numbering, and Lists
     */

    public StyleValue display, listItemCounter, counterReset, counterIncrement,
            content, markerOffset;

    /*
     * Table-specific CSS.
     */

    public StyleValue width, height, captionSide, borderHorizontalSpacing,
            borderVerticalSpacing, columnCount, rowSpan, columnSpan,
            startColumn, showRowColumnLabels;

    /**
     * These fields, with the generated content and table groups above, are merged by put and reset
     * by clear but never make specifiesStyle return true.
     */
    public StyleValue collapsible, collapsed, notCollapsibleHead,
            notCollapsibleFoot, collapsedContent, collapsedContentAlign,
            attributeContentLeft, attributeContentMiddle,
            attributeContentRight, showAttribute, hideTags;

    /**
     * toolTipContent is the final field handled by both clear and put.
     */
    public StyleValue toolTipContent;

    /**
     * After this call specifiesStyle returns false, and passing this spec to another spec's put
     * changes nothing there, because every field is skipped as null.
     */
    public void clear() {
        marginTop = null;
        marginRight = null;
        marginBottom = null;
        marginLeft = null;

        paddingTop = null;
        paddingRight = null;
        paddingBottom = null;
        paddingLeft = null;

        borderTopStyle = null;
        borderRightStyle = null;
        borderBottomStyle = null;
        borderLeftStyle = null;

        borderTopWidth = null;
        borderRightWidth = null;
        borderBottomWidth = null;
        borderLeftWidth = null;

        borderTopColor = null;
        borderRightColor = null;
        borderBottomColor = null;
        borderLeftColor = null;

        borderTopRightRadius = null;
        borderBottomRightRadius = null;
        borderBottomLeftRadius = null;
        borderTopLeftRadius = null;

        backgroundColor = null;
        backgroundImage = null;
        backgroundRepeat = null;
        backgroundPosition = null;

        color = null;
        fontFamily = null;
        fontStyle = null;
        fontWeight = null;
        fontSize = null;
        textDecoration = null;
        textAlign = null;
        textIndent = null;
        verticalAlign = null;
        lineHeight = null;
        whiteSpace = null;
        listStyleType = null;
        listStylePosition = null;
        listStyleImage = null;

        display = null;
        listItemCounter = null;
        counterReset = null;
        counterIncrement = null;
        content = null;
        markerOffset = null;

        width = null;
        height = null;
        captionSide = null;
        borderHorizontalSpacing = null;
        borderVerticalSpacing = null;
        columnCount = null;
        rowSpan = null;
        columnSpan = null;
        startColumn = null;
        showRowColumnLabels = null;

        collapsible = null;
        collapsed = null;
        notCollapsibleHead = null;
        notCollapsibleFoot = null;
        collapsedContent = null;
        collapsedContentAlign = null;
        attributeContentLeft = null;
        attributeContentMiddle = null;
        attributeContentRight = null;
        showAttribute = null;
        hideTags = null;

        toolTipContent = null;
    }

    /*
     * Copies every property which is specified in other, overriding the
     * current value.
     */

    public void put(StyleSpec other) {
        // A null field in other never erases a value here, and assigned values are the same
        // StyleValue references, not copies. For example, with this.color set to red, other.color
        // null and other.fontSize 12pt, color stays red and fontSize becomes 12pt. other itself
        // must be non-null or the first field access throws, and passing this spec to itself
        // leaves it unchanged.
        if (other.marginTop != null)
            marginTop = other.marginTop;
        if (other.marginRight != null)
            marginRight = other.marginRight;
        if (other.marginBottom != null)
            marginBottom = other.marginBottom;
        if (other.marginLeft != null)
            marginLeft = other.marginLeft;
        if (other.paddingTop != null)
            paddingTop = other.paddingTop;
        if (other.paddingRight != null)
            paddingRight = other.paddingRight;
        if (other.paddingBottom != null)
            paddingBottom = other.paddingBottom;
        if (other.paddingLeft != null)
            paddingLeft = other.paddingLeft;
        if (other.borderTopStyle != null)
            borderTopStyle = other.borderTopStyle;
        if (other.borderRightStyle != null)
            borderRightStyle = other.borderRightStyle;
        if (other.borderBottomStyle != null)
            borderBottomStyle = other.borderBottomStyle;
        if (other.borderLeftStyle != null)
            borderLeftStyle = other.borderLeftStyle;
        if (other.borderTopWidth != null)
            borderTopWidth = other.borderTopWidth;
        if (other.borderRightWidth != null)
            borderRightWidth = other.borderRightWidth;
        if (other.borderBottomWidth != null)
            borderBottomWidth = other.borderBottomWidth;
        if (other.borderLeftWidth != null)
            borderLeftWidth = other.borderLeftWidth;
        if (other.borderTopColor != null)
            borderTopColor = other.borderTopColor;
        if (other.borderRightColor != null)
            borderRightColor = other.borderRightColor;
        if (other.borderBottomColor != null)
            borderBottomColor = other.borderBottomColor;
        if (other.borderLeftColor != null)
            borderLeftColor = other.borderLeftColor;
        if (other.borderTopRightRadius != null)
            borderTopRightRadius = other.borderTopRightRadius;
        if (other.borderBottomRightRadius != null)
            borderBottomRightRadius = other.borderBottomRightRadius;
        if (other.borderBottomLeftRadius != null)
            borderBottomLeftRadius = other.borderBottomLeftRadius;
        if (other.borderTopLeftRadius != null)
            borderTopLeftRadius = other.borderTopLeftRadius;
        if (other.backgroundColor != null)
            backgroundColor = other.backgroundColor;
        if (other.backgroundImage != null)
            backgroundImage = other.backgroundImage;
        if (other.backgroundRepeat != null)
            backgroundRepeat = other.backgroundRepeat;
        if (other.backgroundPosition != null)
            backgroundPosition = other.backgroundPosition;
        // color is merged under the same non-null rule as every other field.
        if (other.color != null) {
            color = other.color;
        }
        if (other.fontFamily != null)
            fontFamily = other.fontFamily;
        if (other.fontStyle != null)
            fontStyle = other.fontStyle;
        if (other.fontWeight != null)
            fontWeight = other.fontWeight;
        if (other.fontSize != null)
            fontSize = other.fontSize;
        if (other.textDecoration != null)
            textDecoration = other.textDecoration;
        if (other.textAlign != null)
            textAlign = other.textAlign;
        if (other.textIndent != null)
            textIndent = other.textIndent;
        if (other.verticalAlign != null)
            verticalAlign = other.verticalAlign;
        if (other.lineHeight != null)
            lineHeight = other.lineHeight;
        if (other.whiteSpace != null)
            whiteSpace = other.whiteSpace;
        if (other.listStyleType != null)
            listStyleType = other.listStyleType;
        if (other.listStylePosition != null)
            listStylePosition = other.listStylePosition;
        if (other.listStyleImage != null)
            listStyleImage = other.listStyleImage;
        if (other.display != null)
            display = other.display;
        if (other.listItemCounter != null)
            listItemCounter = other.listItemCounter;
        if (other.counterReset != null)
            counterReset = other.counterReset;
        if (other.counterIncrement != null)
            counterIncrement = other.counterIncrement;
        if (other.content != null)
            content = other.content;
        if (other.markerOffset != null)
            markerOffset = other.markerOffset;
        if (other.width != null)
            width = other.width;
        if (other.height != null)
            height = other.height;
        if (other.captionSide != null)
            captionSide = other.captionSide;
        if (other.borderHorizontalSpacing != null)
            borderHorizontalSpacing = other.borderHorizontalSpacing;
        if (other.borderVerticalSpacing != null)
            borderVerticalSpacing = other.borderVerticalSpacing;
        if (other.columnCount != null)
            columnCount = other.columnCount;
        if (other.rowSpan != null)
            rowSpan = other.rowSpan;
        if (other.columnSpan != null)
            columnSpan = other.columnSpan;
        if (other.startColumn != null)
            startColumn = other.startColumn;
        if (other.showRowColumnLabels != null)
            showRowColumnLabels = other.showRowColumnLabels;
        if (other.collapsible != null)
            collapsible = other.collapsible;
        if (other.collapsed != null)
            collapsed = other.collapsed;
        if (other.notCollapsibleHead != null)
            notCollapsibleHead = other.notCollapsibleHead;
        if (other.notCollapsibleFoot != null)
            notCollapsibleFoot = other.notCollapsibleFoot;
        if (other.collapsedContent != null)
            collapsedContent = other.collapsedContent;
        if (other.collapsedContentAlign != null)
            collapsedContentAlign = other.collapsedContentAlign;
        if (other.attributeContentLeft != null)
            attributeContentLeft = other.attributeContentLeft;
        if (other.attributeContentMiddle != null)
            attributeContentMiddle = other.attributeContentMiddle;
        if (other.attributeContentRight != null)
            attributeContentRight = other.attributeContentRight;
        if (other.showAttribute != null)
            showAttribute = other.showAttribute;
        if (other.hideTags != null)
            hideTags = other.hideTags;
        if (other.toolTipContent != null)
            toolTipContent = other.toolTipContent;
    }

    /**
     * Object.clone copies the field references only, so reassigning a field of the copy leaves the
     * original alone, while any change made inside a shared StyleValue is seen by both specs.
     */
    public StyleSpec copy() {
        try {
            return (StyleSpec) clone();
        } catch (CloneNotSupportedException ignored) {
            ignored.printStackTrace();
        }
        // This null is returned only when clone throws CloneNotSupportedException and the catch
        // block above has printed its stack trace.
        return null;
    }

    /*
     * True if at least one of the box model, background, font, text or list
     * style properties is specified.
     */

    public boolean specifiesStyle() {
        // The test only reads fields and changes nothing. A spec with just display, width, content
        // or collapsed set returns false here, while one with only lineHeight set returns true.
        if (marginTop != null || marginRight != null ||
                marginBottom != null || marginLeft != null
                || paddingTop != null || paddingRight != null ||
                paddingBottom != null || paddingLeft != null
                || borderTopStyle != null || borderRightStyle != null ||
                borderBottomStyle != null || borderLeftStyle != null
                || borderTopWidth != null || borderRightWidth != null ||
                borderBottomWidth != null || borderLeftWidth != null
                || borderTopColor != null || borderRightColor != null ||
                borderBottomColor != null || borderLeftColor != null
                || borderTopRightRadius != null || borderBottomRightRadius != null ||
                borderBottomLeftRadius != null || borderTopLeftRadius != null
                || backgroundColor != null || backgroundImage != null ||
                backgroundRepeat != null || backgroundPosition != null
                || color != null || fontFamily != null
                || fontStyle != null || fontWeight != null
                || fontSize != null || textDecoration != null
                || textAlign != null || textIndent != null
                || verticalAlign != null || lineHeight != null
                || whiteSpace != null || listStyleType != null
                || listStylePosition != null || listStyleImage != null)
            return true;

        // Reached only when every field in the condition above is null.
        return false;
    }
}
