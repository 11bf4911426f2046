/*
 * Holds the display settings computed for one view, passed to initView. Fields are public and
 * mutable, and the defaults stand for "not specified": -1 for sizes, proportional width and
 * columns, and 1 for spans.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class ViewParameters
{
    public static final int DEFAULT_MARKER_OFFSET = 5;

    public StyleValue.Keyword display = StyleValue.Keyword.INLINE;

    // For custom display values -- those which cannot be
    // represented by a StyleValue.Keyword.

    public StyleValue customDisplaySpec[] = null;

    /**
     * Used unless a style supplies another offset.
     */
    public int markerOffset = DEFAULT_MARKER_OFFSET;

    public int width = -1;
    public int height = -1;

    public StyleValue.Keyword captionSide = StyleValue.Keyword.TOP;
    public int borderHorizontalSpacing = 0;
    public int borderVerticalSpacing = 0;

    public int columnCount = -1;

    public int rowSpan = 1;
    public int columnSpan = 1;

    public int startColumn = -1;

    public boolean widthIsPercent = false;
    public int proportionalWidth = -1;

    public boolean showRowColumnLabels = false;

    public StyledElementViewPart[] content = null;

    public boolean collapsible = false;
    public boolean collapsed = false;

    public int notCollapsibleHead = 0;
    public int notCollapsibleFoot = 0;

    public StyledElementViewPart[] collapsedContent = null;
    public Style.TextAlign collapsedContentAlign = null;

    public boolean hideTags = false;

    public String toolTip = null;
}
