/*
 * Holds the public, mutable layout settings of a styled view, grouped by the layout that reads
 * them: grid, grid-bag and monospaced layouts, plus collapsing, tag hiding and a tooltip. The
 * constructor seeds these fields, and the marker offset comes from a static default that is
 * computed once and then reused by every instance.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

public final class ViewParameters {
    public ViewParameters()
    {
	markerOffset = getDefaultMarkerOffset();

	// Width, height, column count, start column and proportional width start at -1 and the spans
	// at 1. Fields not assigned here keep the Java defaults 0, false and null, and display starts
	// as INLINE.
	height = -1;
	captionSide = StyleValue.Keyword.TOP;
	width = -1;

	// GridLayout ->
	columnCount = -1;
	// <-

	// GridBagLayout ->
	columnSpan = 1;
	rowSpan = 1;
	// <-

	// MonospacedLayout ->
	startColumn = -1;
	proportionalWidth = -1;
	// <-
    }

    public StyleValue.Keyword display = StyleValue.Keyword.INLINE;
    public StyleValue[] customDisplaySpec;

    public int markerOffset;

    public int width;
    public boolean widthIsPercent;
    public int height;

    public StyleValue.Keyword captionSide;

    public int borderHorizontalSpacing;
    public int borderVerticalSpacing;

    // GridLayout ->
    public int columnCount;
    // <-

    // GridBagLayout ->
    public int columnSpan;
    public int rowSpan;
    // <-

    // MonospacedLayout ->
    public int startColumn;
    public int proportionalWidth;
    public boolean showRowColumnLabels;
    public StyledElementViewPart[] content;
    // <-

    // Collapsible ->
    public boolean collapsible;
    public boolean collapsed;

    public int notCollapsibleHead;
    public int notCollapsibleFoot;

    public StyledElementViewPart[] collapsedContent;
    public Style.TextAlign collapsedContentAlign;
    // <-

    public boolean hideTags;

    public String toolTip;

    public static int getDefaultMarkerOffset()
    {
	// Computed lazily, then cached.
	if (DEFAULT_MARKER_OFFSET == 0) {
	    // Zero doubles as the not-yet-computed mark, so the cache holds only once AWTUtil.px(5)
	    // returns a nonzero value.
	    DEFAULT_MARKER_OFFSET = AWTUtil.px(5);
	}

	return DEFAULT_MARKER_OFFSET;
    }

    private static int DEFAULT_MARKER_OFFSET;
}
