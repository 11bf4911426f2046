/*
 * Holds one set of stylesheet property values, one public StyleValue field per property, where
 * null means the property is unset. Specs are built up by calling clear to empty an instance and
 * then put repeatedly to overlay other specs' set values, so later puts win. copy makes a shallow
 * duplicate that shares the StyleValue objects. specifiesStyle reports whether any of the box,
 * border, background, font, text or list fields is set.
 */
package com.obdelio.xmledit.stylesheet;

/**
 * Implements Cloneable so that Object.clone, used by copy, duplicates the instance instead of
 * throwing CloneNotSupportedException; the class is final, so no subclass adds fields that a clone
 * would need to handle.
 */
public final class StyleSpec implements Cloneable
{
    /**
     * Every field starts null, meaning this spec says nothing about that property; put only copies
     * non-null values and specifiesStyle only counts non-null ones, so null is the single marker
     * for unset, with no separate default stored here.
     */
    public StyleValue marginTop = null;
    public StyleValue marginRight = null;
    public StyleValue marginBottom = null;
    public StyleValue marginLeft = null;
    /**
     * Paddings, like the margins above, are four separate side fields, so put can override one
     * side from an earlier spec while keeping the other three.
     */
    public StyleValue paddingTop = null;
    public StyleValue paddingRight = null;
    public StyleValue paddingBottom = null;
    public StyleValue paddingLeft = null;
    /**
     * Border style and width are single values, while color is kept per side and radius per
     * corner; put and clear treat each of these as an independent field, so setting borderTopColor
     * does not touch the other three colors.
     */
    public StyleValue borderStyle = null;
    public StyleValue borderWidth = null;
    public StyleValue borderTopColor = null;
    public StyleValue borderRightColor = null;
    public StyleValue borderBottomColor = null;
    public StyleValue borderLeftColor = null;
    public StyleValue borderTopRightRadius = null;
    public StyleValue borderBottomRightRadius = null;
    public StyleValue borderBottomLeftRadius = null;
    public StyleValue borderTopLeftRadius = null;
    /**
     * Background and font properties are also kept as separate fields, so a later put that sets
     * only backgroundColor keeps an earlier backgroundImage.
     */
    public StyleValue backgroundColor = null;
    public StyleValue backgroundImage = null;
    public StyleValue backgroundRepeat = null;
    public StyleValue backgroundPosition = null;
    public StyleValue color = null;
    public StyleValue fontFamily = null;
    public StyleValue fontStyle = null;
    public StyleValue fontWeight = null;
    public StyleValue fontSize = null;
    public StyleValue textDecoration = null;
    public StyleValue textAlign = null;
    public StyleValue textIndent = null;
    public StyleValue verticalAlign = null;
    public StyleValue lineHeight = null;
    public StyleValue whiteSpace = null;
    public StyleValue listStyleType = null;
    public StyleValue listStylePosition = null;
    public StyleValue listStyleImage = null;
    /**
     * Fields from display down to showAttribute are copied by put and reset by clear like the
     * rest, but specifiesStyle does not look at them, so a spec holding only, say, display or
     * width still reports false.
     */
    public StyleValue display = null;
    public StyleValue counterReset = null;
    public StyleValue counterIncrement = null;
    public StyleValue content = null;
    public StyleValue markerOffset = null;
    public StyleValue width = null;
    public StyleValue height = null;
    public StyleValue captionSide = null;
    public StyleValue borderHorizontalSpacing = null;
    public StyleValue borderVerticalSpacing = null;
    public StyleValue columnCount = null;
    public StyleValue rowSpan = null;
    public StyleValue columnSpan = null;
    public StyleValue startColumn = null;
    public StyleValue showRowColumnLabels = null;
    public StyleValue collapsible = null;
    public StyleValue collapsed = null;
    public StyleValue notCollapsibleHead = null;
    public StyleValue notCollapsibleFoot = null;
    public StyleValue collapsedContent = null;
    public StyleValue collapsedContentAlign = null;
    public StyleValue attributeContentLeft = null;
    public StyleValue attributeContentMiddle = null;
    public StyleValue attributeContentRight = null;
    public StyleValue showAttribute = null;

    /**
     * Resets every property to null so the instance can be reused as an empty accumulator before a
     * new series of put calls; afterwards specifiesStyle returns false, and putting this spec into
     * another changes nothing.
     */
    public void clear()
    {
        // Every field must be listed here as well as in put; a field added to the class but left
        // out of clear would keep its old value across reuse.
        marginTop = null;
        marginRight = null;
        marginBottom = null;
        marginLeft = null;
        paddingTop = null;
        paddingRight = null;
        paddingBottom = null;
        paddingLeft = null;
        borderStyle = null;
        borderWidth = null;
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
    }

    /**
     * Overlays pssp onto this spec field by field: each non-null value in pssp replaces the value
     * here, and each null in pssp leaves the value here alone. For example, if this has color A
     * and fontSize B while pssp has color C and fontSize null, the result has color C and fontSize
     * B. Calling put with several specs in turn therefore lets the last one that sets a property
     * win. pssp must not be null, and values are shared by reference, not copied.
     */
    public void put(StyleSpec pssp)
    {
        // The null test is what makes put a merge rather than an assignment; without it an unset
        // field in pssp would erase a value set earlier, and it also means put can never unset a
        // property.
        if (pssp.marginTop != null)
        {
            marginTop = pssp.marginTop;
        }
        if (pssp.marginRight != null)
        {
            marginRight = pssp.marginRight;
        }
        if (pssp.marginBottom != null)
        {
            marginBottom = pssp.marginBottom;
        }
        if (pssp.marginLeft != null)
        {
            marginLeft = pssp.marginLeft;
        }
        if (pssp.paddingTop != null)
        {
            paddingTop = pssp.paddingTop;
        }
        if (pssp.paddingRight != null)
        {
            paddingRight = pssp.paddingRight;
        }
        if (pssp.paddingBottom != null)
        {
            paddingBottom = pssp.paddingBottom;
        }
        if (pssp.paddingLeft != null)
        {
            paddingLeft = pssp.paddingLeft;
        }
        if (pssp.borderStyle != null)
        {
            borderStyle = pssp.borderStyle;
        }
        if (pssp.borderWidth != null)
        {
            borderWidth = pssp.borderWidth;
        }
        if (pssp.borderTopColor != null)
        {
            borderTopColor = pssp.borderTopColor;
        }
        if (pssp.borderRightColor != null)
        {
            borderRightColor = pssp.borderRightColor;
        }
        if (pssp.borderBottomColor != null)
        {
            borderBottomColor = pssp.borderBottomColor;
        }
        if (pssp.borderLeftColor != null)
        {
            borderLeftColor = pssp.borderLeftColor;
        }
        if (pssp.borderTopRightRadius != null)
        {
            borderTopRightRadius = pssp.borderTopRightRadius;
        }
        if (pssp.borderBottomRightRadius != null)
        {
            borderBottomRightRadius = pssp.borderBottomRightRadius;
        }
        if (pssp.borderBottomLeftRadius != null)
        {
            borderBottomLeftRadius = pssp.borderBottomLeftRadius;
        }
        if (pssp.borderTopLeftRadius != null)
        {
            borderTopLeftRadius = pssp.borderTopLeftRadius;
        }
        if (pssp.backgroundColor != null)
        {
            backgroundColor = pssp.backgroundColor;
        }
        if (pssp.backgroundImage != null)
        {
            backgroundImage = pssp.backgroundImage;
        }
        if (pssp.backgroundRepeat != null)
        {
            backgroundRepeat = pssp.backgroundRepeat;
        }
        if (pssp.backgroundPosition != null)
        {
            backgroundPosition = pssp.backgroundPosition;
        }
        if (pssp.color != null)
        {
            color = pssp.color;
        }
        if (pssp.fontFamily != null)
        {
            fontFamily = pssp.fontFamily;
        }
        if (pssp.fontStyle != null)
        {
            fontStyle = pssp.fontStyle;
        }
        if (pssp.fontWeight != null)
        {
            fontWeight = pssp.fontWeight;
        }
        if (pssp.fontSize != null)
        {
            fontSize = pssp.fontSize;
        }
        if (pssp.textDecoration != null)
        {
            textDecoration = pssp.textDecoration;
        }
        if (pssp.textAlign != null)
        {
            textAlign = pssp.textAlign;
        }
        if (pssp.textIndent != null)
        {
            textIndent = pssp.textIndent;
        }
        if (pssp.verticalAlign != null)
        {
            verticalAlign = pssp.verticalAlign;
        }
        if (pssp.lineHeight != null)
        {
            lineHeight = pssp.lineHeight;
        }
        if (pssp.whiteSpace != null)
        {
            whiteSpace = pssp.whiteSpace;
        }
        if (pssp.listStyleType != null)
        {
            listStyleType = pssp.listStyleType;
        }
        if (pssp.listStylePosition != null)
        {
            listStylePosition = pssp.listStylePosition;
        }
        if (pssp.listStyleImage != null)
        {
            listStyleImage = pssp.listStyleImage;
        }
        if (pssp.display != null)
        {
            display = pssp.display;
        }
        if (pssp.counterReset != null)
        {
            counterReset = pssp.counterReset;
        }
        if (pssp.counterIncrement != null)
        {
            counterIncrement = pssp.counterIncrement;
        }
        if (pssp.content != null)
        {
            content = pssp.content;
        }
        if (pssp.markerOffset != null)
        {
            markerOffset = pssp.markerOffset;
        }
        if (pssp.width != null)
        {
            width = pssp.width;
        }
        if (pssp.height != null)
        {
            height = pssp.height;
        }
        if (pssp.captionSide != null)
        {
            captionSide = pssp.captionSide;
        }
        if (pssp.borderHorizontalSpacing != null)
        {
            borderHorizontalSpacing = pssp.borderHorizontalSpacing;
        }
        if (pssp.borderVerticalSpacing != null)
        {
            borderVerticalSpacing = pssp.borderVerticalSpacing;
        }
        if (pssp.columnCount != null)
        {
            columnCount = pssp.columnCount;
        }
        if (pssp.rowSpan != null)
        {
            rowSpan = pssp.rowSpan;
        }
        if (pssp.columnSpan != null)
        {
            columnSpan = pssp.columnSpan;
        }
        if (pssp.startColumn != null)
        {
            startColumn = pssp.startColumn;
        }
        if (pssp.showRowColumnLabels != null)
        {
            showRowColumnLabels = pssp.showRowColumnLabels;
        }
        if (pssp.collapsible != null)
        {
            collapsible = pssp.collapsible;
        }
        if (pssp.collapsed != null)
        {
            collapsed = pssp.collapsed;
        }
        if (pssp.notCollapsibleHead != null)
        {
            notCollapsibleHead = pssp.notCollapsibleHead;
        }
        if (pssp.notCollapsibleFoot != null)
        {
            notCollapsibleFoot = pssp.notCollapsibleFoot;
        }
        if (pssp.collapsedContent != null)
        {
            collapsedContent = pssp.collapsedContent;
        }
        if (pssp.collapsedContentAlign != null)
        {
            collapsedContentAlign = pssp.collapsedContentAlign;
        }
        if (pssp.attributeContentLeft != null)
        {
            attributeContentLeft = pssp.attributeContentLeft;
        }
        if (pssp.attributeContentMiddle != null)
        {
            attributeContentMiddle = pssp.attributeContentMiddle;
        }
        if (pssp.attributeContentRight != null)
        {
            attributeContentRight = pssp.attributeContentRight;
        }
        if (pssp.showAttribute != null)
        {
            showAttribute = pssp.showAttribute;
        }
    }

    /**
     * Returns a new StyleSpec with the same field values, so the copy can take further put or
     * clear calls without changing this one; on a clone failure it prints the stack trace and
     * returns null.
     */
    public StyleSpec copy()
    {
        try
        {
            // Object.clone copies each field reference, so the copy and this spec point to the
            // same StyleValue objects; reassigning a field in either is independent, but changes
            // made inside a shared StyleValue are seen by both.
            StyleSpec pssp = (StyleSpec)clone();
            // The cast cannot fail because clone returns an object of the runtime class, which is
            // always StyleSpec since the class is final.
            return pssp;
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true as soon as one of the checked fields is non-null, because the || chain
     * short-circuits; for example a spec with only fontWeight set returns true, while a freshly
     * cleared spec returns false.
     */
    public boolean specifiesStyle()
    {
        return
            (marginTop != null) ||
            (marginRight != null) ||
            (marginBottom != null) ||
            (marginLeft != null) ||
            (paddingTop != null) ||
            (paddingRight != null) ||
            (paddingBottom != null) ||
            (paddingLeft != null) ||
            (borderStyle != null) ||
            (borderWidth != null) ||
            (borderTopColor != null) ||
            (borderRightColor != null) ||
            (borderBottomColor != null) ||
            (borderLeftColor != null) ||
            (borderTopRightRadius != null) ||
            (borderBottomRightRadius != null) ||
            (borderBottomLeftRadius != null) ||
            (borderTopLeftRadius != null) ||
            (backgroundColor != null) ||
            (backgroundImage != null) ||
            (backgroundRepeat != null) ||
            (backgroundPosition != null) ||
            (color != null) ||
            (fontFamily != null) ||
            (fontStyle != null) ||
            (fontWeight != null) ||
            (fontSize != null) ||
            (textDecoration != null) ||
            (textAlign != null) ||
            (textIndent != null) ||
            (verticalAlign != null) ||
            (lineHeight != null) ||
            (whiteSpace != null) ||
            (listStyleType != null) ||
            (listStylePosition != null) ||
            (listStyleImage != null);
    }
}
