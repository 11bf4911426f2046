/*
 * Mutable bundle of display settings for building a view: sizes, table and cell geometry, content
 * parts and collapse behaviour. The constructor gives each field its default, and callers then
 * overwrite fields directly.
 */
package com.obdelio.xmledit.styledview;

public class ViewParameters {
    public int display;

    public int markerOffset;
    public int width;
    public int height;
    
    // For tables.
    public int captionSide;
    public int borderHorizontalSpacing;
    public int borderVerticalSpacing;
    
    // For cells.
    public int rowSpan;
    public int columnSpan;

    // -1 when unknown.
    public int startColumn;

    public boolean widthIsPercent;
    public int proportionalWidth;

    public boolean showRowColumnLabels;
    
    /**
     * Null until assigned, like collapsedContent.
     */
    public StyledElementViewPart[] content;

    public boolean collapsible;
    public boolean collapsed;
    public int notCollapsibleHead;
    public int notCollapsibleFoot;

    // Content displayed when collapsed, aligned as specified
    // by .collapsedContentAlign.
    public StyledElementViewPart[] collapsedContent;
    public int collapsedContentAlign;

    /**
     * The default value of .markerOffset.
     */
    public static final int DEFAULT_MARKER_OFFSET = 5;

    public ViewParameters() {
	display = 75;
	markerOffset = DEFAULT_MARKER_OFFSET;
	width = -1;
	height = -1;
	captionSide = 66;
	// Spans default to 1, so a cell covers a single row and column unless a caller sets otherwise.
	rowSpan = 1;
	columnSpan = 1;
	startColumn = -1;
	widthIsPercent = false;
	proportionalWidth = -1;
	collapsedContentAlign = -1;
    }
}
