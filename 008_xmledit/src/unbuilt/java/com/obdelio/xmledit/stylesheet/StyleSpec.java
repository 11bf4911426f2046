/*
 * Holds a set of style property values, one nullable reference per property, where null means "not
 * specified". Specs are combined by calling clear to empty one and then put repeatedly to lay
 * other specs over it, so a later put wins for every property it sets. copy gives a shallow
 * duplicate, and specifiesStyle tests whether any of the box, colour, font and text properties is
 * set. The field list, clear and put must stay in step: a field added without a matching line in
 * clear and put would keep stale values or never be merged.
 */
package com.obdelio.xmledit.stylesheet;

/**
    A StyleSpec holds the StyleValues of a subset of CSS properties,
    one public field per property. A null field means that the
    property is not specified.
    **/
public final class StyleSpec implements Cloneable
{
    /**
     * Fields are plain references to StyleValue objects; put assigns them from one spec to another
     * without copying, so two specs can share one StyleValue instance.
     */
    public StyleValue marginTop = null;
    public StyleValue marginRight = null;
    public StyleValue marginBottom = null;
    public StyleValue marginLeft = null;

    public StyleValue paddingTop = null;
    public StyleValue paddingRight = null;
    public StyleValue paddingBottom = null;
    public StyleValue paddingLeft = null;

    /**
     * Border style and width are single values for all four sides, while border colour below is
     * kept per side.
     */
    public StyleValue borderStyle = null;
    public StyleValue borderWidth = null;

    public StyleValue borderTopColor = null;
    public StyleValue borderRightColor = null;
    public StyleValue borderBottomColor = null;
    public StyleValue borderLeftColor = null;

    public StyleValue backgroundColor = null;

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

    /**
     * From display onward, fields are merged by put and reset by clear but are ignored by
     * specifiesStyle, so a spec holding only these reports no style.
     */
    public StyleValue display = null;

    public StyleValue content = null;
    public StyleValue markerOffset = null;

    public StyleValue width = null;
    public StyleValue height = null;
    public StyleValue captionSide = null;

    /**
     * Spacing between bordered cells is split into a horizontal and a vertical value.
     */
    public StyleValue borderHorizontalSpacing = null;
    public StyleValue borderVerticalSpacing = null;

    public StyleValue rowSpan = null;
    public StyleValue columnSpan = null;
    public StyleValue startColumn = null;

    public StyleValue showRowColumnLabels = null;

    // Non-standard properties: collapsing and attribute display.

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
     * Resets every field to null, returning the spec to the state of a new instance so it can be
     * reused as the target of a fresh series of put calls.
     */
    public void clear()
    {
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

        backgroundColor = null;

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

        display = null;

        content = null;
        markerOffset = null;

        width = null;
        height = null;
        captionSide = null;
    
        borderHorizontalSpacing = null;
        borderVerticalSpacing = null;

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
     * Overlays s onto this spec field by field: a non-null value in s replaces the current one and
     * a null in s leaves the current one alone, so nothing can be unset through put. For example,
     * with this.color = A and this.fontSize = null, putting a spec with color null and fontSize B
     * gives color A and fontSize B. s must not be null, or the first field access throws
     * NullPointerException; s itself is not changed.
     */
    public void put(StyleSpec s)
    {
        if (s.marginTop != null)
        { marginTop = s.marginTop; }

        if (s.marginRight != null)
        { marginRight = s.marginRight; }

        if (s.marginBottom != null)
        { marginBottom = s.marginBottom; }

        if (s.marginLeft != null)
        { marginLeft = s.marginLeft; }

        if (s.paddingTop != null)
        { paddingTop = s.paddingTop; }

        if (s.paddingRight != null)
        { paddingRight = s.paddingRight; }

        if (s.paddingBottom != null)
        { paddingBottom = s.paddingBottom; }

        if (s.paddingLeft != null)
        { paddingLeft = s.paddingLeft; }

        if (s.borderStyle != null)
        { borderStyle = s.borderStyle; }

        if (s.borderWidth != null)
        { borderWidth = s.borderWidth; }

        if (s.borderTopColor != null)
        { borderTopColor = s.borderTopColor; }

        if (s.borderRightColor != null)
        { borderRightColor = s.borderRightColor; }

        if (s.borderBottomColor != null)
        { borderBottomColor = s.borderBottomColor; }

        if (s.borderLeftColor != null)
        { borderLeftColor = s.borderLeftColor; }

        if (s.backgroundColor != null)
        { backgroundColor = s.backgroundColor; }

        if (s.color != null)
        { color = s.color; }

        if (s.fontFamily != null)
        { fontFamily = s.fontFamily; }

        if (s.fontStyle != null)
        { fontStyle = s.fontStyle; }

        if (s.fontWeight != null)
        { fontWeight = s.fontWeight; }

        if (s.fontSize != null)
        { fontSize = s.fontSize; }

        if (s.textDecoration != null)
        { textDecoration = s.textDecoration; }

        if (s.textAlign != null)
        { textAlign = s.textAlign; }

        if (s.textIndent != null)
        { textIndent = s.textIndent; }

        if (s.verticalAlign != null)
        { verticalAlign = s.verticalAlign; }

        if (s.lineHeight != null)
        { lineHeight = s.lineHeight; }

        if (s.whiteSpace != null)
        { whiteSpace = s.whiteSpace; }

        if (s.display != null)
        { display = s.display; }

        if (s.content != null)
        { content = s.content; }

        if (s.markerOffset != null)
        { markerOffset = s.markerOffset; }

        if (s.width != null)
        { width = s.width; }

        if (s.height != null)
        { height = s.height; }

        if (s.captionSide != null)
        { captionSide = s.captionSide; }

        if (s.borderHorizontalSpacing != null)
        { borderHorizontalSpacing = s.borderHorizontalSpacing; }

        if (s.borderVerticalSpacing != null)
        { borderVerticalSpacing = s.borderVerticalSpacing; }

        if (s.rowSpan != null)
        { rowSpan = s.rowSpan; }

        if (s.columnSpan != null)
        { columnSpan = s.columnSpan; }

        if (s.startColumn != null)
        { startColumn = s.startColumn; }

        if (s.showRowColumnLabels != null)
        { showRowColumnLabels = s.showRowColumnLabels; }

        if (s.collapsible != null)
        { collapsible = s.collapsible; }

        if (s.collapsed != null)
        { collapsed = s.collapsed; }

        if (s.notCollapsibleHead != null)
        { notCollapsibleHead = s.notCollapsibleHead; }

        if (s.notCollapsibleFoot != null)
        { notCollapsibleFoot = s.notCollapsibleFoot; }

        if (s.collapsedContent != null)
        { collapsedContent = s.collapsedContent; }

        if (s.collapsedContentAlign != null)
        { collapsedContentAlign = s.collapsedContentAlign; }

        if (s.attributeContentLeft != null)
        { attributeContentLeft = s.attributeContentLeft; }

        if (s.attributeContentMiddle != null)
        { attributeContentMiddle = s.attributeContentMiddle; }

        if (s.attributeContentRight != null)
        { attributeContentRight = s.attributeContentRight; }

        if (s.showAttribute != null)
        { showAttribute = s.showAttribute; }
    }

    /**
     * Makes a shallow copy through Object.clone: the new spec has its own fields, so a later put
     * or clear on either one does not affect the other, but both point at the same StyleValue
     * objects.
     */
    public StyleSpec copy()
    {
        StyleSpec s = null;

        try {
            // The class implements Cloneable, so Object.clone does not throw here and s is not
            // left null.
            s = (StyleSpec) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Returns true as soon as any of the 26 fields from marginTop through whiteSpace is non-null.
     * The fields from display onward are not tested, so a spec that sets only display returns
     * false.
     */
    public boolean specifiesStyle()
    {
        return (marginTop != null ||
            marginRight != null ||
            marginBottom != null ||
            marginLeft != null ||
            paddingTop != null ||
            paddingRight != null ||
            paddingBottom != null ||
            paddingLeft != null ||
            borderStyle != null ||
            borderWidth != null ||
            borderTopColor != null ||
            borderRightColor != null ||
            borderBottomColor != null ||
            borderLeftColor != null ||
            backgroundColor != null ||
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
            whiteSpace != null);
    }
}
