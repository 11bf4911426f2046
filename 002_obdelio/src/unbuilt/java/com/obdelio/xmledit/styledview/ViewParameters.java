package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Style information not included in the computed style.
 */
public class ViewParameters
{
    /**
     * Default list marker offset, in pixels; markerOffset starts at this value.
     */
    public static final int DEFAULT_MARKER_OFFSET = 5;
    
    /**
     * A new instance holds the defaults: inline display, top caption, a 1-row by 1-column span, no
     * content, and -1 for every unspecified size, count or start column.
     */
    public ViewParameters()
    {
    }

    /**
     * Display type.
     */
    public StyleValue.Keyword display = StyleValue.Keyword.INLINE;

    /**
     * Extra values of the display specification.
     */
    public StyleValue[] customDisplaySpec = null;

    /**
     * List marker offset in pixels.
     */
    public int markerOffset = DEFAULT_MARKER_OFFSET;

    /**
     * Width in pixels. Unspecified value is -1.
     */
    public int width = -1;

    /**
     * Height in pixels. Unspecified value is -1.
     */
    public int height = -1;

    /**
     * Caption side: top (default) or bottom.
     */
    public StyleValue.Keyword captionSide = StyleValue.Keyword.TOP;

    /**
     * Horizontal border spacing in pixels. Defaults to 0.
     */
    public int borderHorizontalSpacing = 0;

    /**
     * Vertical border spacing in pixels. Defaults to 0.
     */
    public int borderVerticalSpacing = 0;

    /**
     * Number of columns. Unspecified value is -1.
     */
    public int columnCount = -1;

    /**
     * Number of rows spanned by the table cell.
     */
    public int rowSpan = 1;

    /**
     * Number of columns spanned by the table cell.
     */
    public int columnSpan = 1;

    /**
     * Start column (first column counts as 0) spanned by the table
     * cell. Unspecified value is -1.
     */
    public int startColumn = -1;

    /**
     * When widthIsPercent is true, proportionalWidth is a percentage;
     * otherwise it is an absolute width. Unspecified value is -1.
     */
    public boolean widthIsPercent = false;
    public int proportionalWidth = -1;

    /**
     * Row-and-column labels visibility.
     */
    public boolean showRowColumnLabels = false;

    /**
     * Content as styled element view parts.
     */
    public StyledElementViewPart[] content = null;

    /**
     * Whether the view can be collapsed.
     */
    public boolean collapsible = false;

    /**
     * Whether the view is collapsed.
     */
    public boolean collapsed = false;

    public int notCollapsibleHead = 0;
    public int notCollapsibleFoot = 0;

    /**
     * Collapsed content as styled element view parts.
     */
    public StyledElementViewPart[] collapsedContent = null;
    public Style.TextAlign collapsedContentAlign = null;
}
