/*
 * Holds one nullable StyleValue per style property, where null means the property is not set by
 * this spec. Callers read and assign the public fields directly. put layers another spec over this
 * one field by field, and only non-null values overwrite, so applying several specs in order lets
 * later ones win. clear returns every field to the unset state, and copy makes a shallow clone.
 * specifiesStyle reports whether any field from marginTop through listStyleImage is set, and it
 * ignores the fields declared after those.
 */
package com.obdelio.xmledit.stylesheet;

/**
 * The margin-*, padding-*, border-*, background-*, color, font-*,
 * text-* and related properties.
 */
public final class StyleSpec implements Cloneable {
    /**
     * Every field starts as null and stays null until assigned. Null is the "unspecified" marker
     * that clear restores, that put skips when reading the other spec, and that specifiesStyle
     * tests for.
     */
    public StyleValue marginTop;
    public StyleValue marginRight;
    public StyleValue marginBottom;
    public StyleValue marginLeft;
    public StyleValue paddingTop;
    public StyleValue paddingRight;
    public StyleValue paddingBottom;
    public StyleValue paddingLeft;
    /**
     * The border properties are split by both aspect and side: style, width and color each get
     * their own top, right, bottom and left field, so each one is merged and cleared separately.
     */
    public StyleValue borderTopStyle;
    public StyleValue borderRightStyle;
    public StyleValue borderBottomStyle;
    public StyleValue borderLeftStyle;
    public StyleValue borderTopWidth;
    public StyleValue borderRightWidth;
    public StyleValue borderBottomWidth;
    public StyleValue borderLeftWidth;
    public StyleValue borderTopColor;
    public StyleValue borderRightColor;
    public StyleValue borderBottomColor;
    public StyleValue borderLeftColor;
    /**
     * The corner radii follow a clockwise order starting at the top right, unlike the side fields
     * above, which start at the top. clear, put and specifiesStyle all use this same order.
     */
    public StyleValue borderTopRightRadius;
    public StyleValue borderBottomRightRadius;
    public StyleValue borderBottomLeftRadius;
    public StyleValue borderTopLeftRadius;
    public StyleValue backgroundColor;
    public StyleValue backgroundImage;
    public StyleValue backgroundRepeat;
    public StyleValue backgroundPosition;
    public StyleValue color;
    public StyleValue fontFamily;
    public StyleValue fontStyle;
    public StyleValue fontWeight;
    public StyleValue fontSize;
    public StyleValue textDecoration;
    public StyleValue textAlign;
    public StyleValue textIndent;
    public StyleValue verticalAlign;
    public StyleValue lineHeight;
    public StyleValue whiteSpace;
    /**
     * The three list-style fields are the last ones that specifiesStyle examines. Any field
     * declared below them can be set without making that method return true.
     */
    public StyleValue listStyleType;
    public StyleValue listStylePosition;
    public StyleValue listStyleImage;
    /**
     * From display down to fontFaceSrc, fields are reset by clear and merged by put but never read
     * by specifiesStyle. A spec that sets only display, for example, still reports that it
     * specifies no style.
     */
    public StyleValue display;
    public StyleValue listItemCounter;
    public StyleValue counterReset;
    public StyleValue counterIncrement;
    public StyleValue content;
    public StyleValue markerOffset;
    public StyleValue width;
    public StyleValue height;
    public StyleValue captionSide;
    public StyleValue borderCollapse;
    public StyleValue borderHorizontalSpacing;
    public StyleValue borderVerticalSpacing;
    public StyleValue columnCount;
    public StyleValue rowSpan;
    public StyleValue columnSpan;
    public StyleValue startColumn;
    public StyleValue showRowColumnLabels;
    public StyleValue collapsible;
    public StyleValue collapsed;
    public StyleValue notCollapsibleHead;
    public StyleValue notCollapsibleFoot;
    public StyleValue collapsedContent;
    public StyleValue collapsedContentAlign;
    public StyleValue attributeContentLeft;
    public StyleValue attributeContentMiddle;
    public StyleValue attributeContentRight;
    public StyleValue showAttribute;
    public StyleValue hideTags;
    public StyleValue toolTipContent;
    /**
     * fontFaceSrc is the last field, and clear and put both handle it last. A new field has to be
     * added to clear and put as well, and to specifiesStyle if it should count, or it will keep
     * stale values or be dropped when specs are merged.
     */
    public StyleValue fontFaceSrc;

    /**
     * Leaves every field null, so a fresh spec merges into another as a no-op through put, and
     * specifiesStyle returns false for it.
     */
    public StyleSpec() {
    }

    /**
     * Assigns null to each field, which puts the object back into the same state as a newly
     * constructed spec. It only drops references and does not touch the StyleValue objects
     * themselves, so another spec sharing them through put or copy keeps its values.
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

        borderCollapse = null;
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
        fontFaceSrc = null;
    }

    /**
     * Overlays other onto this spec. Each field of other that is non-null replaces the field here,
     * and each null field of other leaves the current value alone. For example, if this spec has
     * color set and fontSize null, while other has color null and fontSize set, then afterwards
     * color is unchanged and fontSize holds other's object. put cannot unset a property, because a
     * null in other never overwrites, and clear is the only way to do that. Passing a null other
     * throws NullPointerException at the first field read. The value objects are assigned by
     * reference, so both specs end up holding the same StyleValue instances.
     */
    public void put(StyleSpec other) {
        // This null test is what makes put a merge instead of a full overwrite. Without it, every
        // property that other leaves unspecified would erase the value already held here.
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

        if (other.color != null)
            color = other.color;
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

        // display is merged like any other field, even though specifiesStyle does not consider it.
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

        if (other.borderCollapse != null)
            borderCollapse = other.borderCollapse;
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

        // The collapse-related fields, and the attribute and tag fields below them, use the same
        // rule: a non-null value in other wins.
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

        if (other.fontFaceSrc != null)
            fontFaceSrc = other.fontFaceSrc;
    }

    /**
     * Uses Object.clone, which the Cloneable marker on this class enables. The result is a new
     * StyleSpec whose fields point at the same StyleValue objects as this one. Reassigning a field
     * on the copy, or calling put or clear on it, leaves the original untouched, but the value
     * objects themselves are shared.
     */
    public StyleSpec copy() {
        try {
            // Object.clone returns an object of the same runtime class, so the cast to StyleSpec
            // holds. Because the class implements Cloneable, clone does not throw
            // CloneNotSupportedException here.
            return (StyleSpec) clone();
        } catch (CloneNotSupportedException e) {
            // The catch block exists because clone declares a checked exception. If it ever ran,
            // the stack trace would go to standard error and callers would receive null instead of
            // a copy.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true as soon as any margin, padding, border, background, color, font, text,
     * vertical-align, line-height, white-space or list-style field is non-null. Layout, counter,
     * table, collapse, attribute, tooltip and font-face fields are not checked. For example, a
     * spec with only listStyleImage set returns true, while one with only width and height set
     * returns false.
     */
    public boolean specifiesStyle() {
        // The || chain short-circuits, so evaluation stops at the first non-null field. The result
        // depends only on whether each field is null, never on the contents of a StyleValue.
        return (marginTop != null ||
                marginRight != null ||
                marginBottom != null ||
                marginLeft != null ||

                paddingTop != null ||
                paddingRight != null ||
                paddingBottom != null ||
                paddingLeft != null ||

                borderTopStyle != null ||
                borderRightStyle != null ||
                borderBottomStyle != null ||
                borderLeftStyle != null ||
                borderTopWidth != null ||
                borderRightWidth != null ||
                borderBottomWidth != null ||
                borderLeftWidth != null ||
                borderTopColor != null ||
                borderRightColor != null ||
                borderBottomColor != null ||
                borderLeftColor != null ||
                borderTopRightRadius != null ||
                borderBottomRightRadius != null ||
                borderBottomLeftRadius != null ||
                borderTopLeftRadius != null ||

                backgroundColor != null ||
                backgroundImage != null ||
                backgroundRepeat != null ||
                backgroundPosition != null ||

                color != null ||
                fontFamily != null ||
                fontStyle != null ||
                fontWeight != null ||
                fontSize != null ||
                textDecoration != null ||
                textAlign != null ||
                textIndent != null ||
                verticalAlign != null ||
                lineHeight != null ||
                whiteSpace != null ||

                listStyleType != null ||
                listStylePosition != null ||
                listStyleImage != null);
    }
}
