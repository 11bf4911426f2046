/*
 * Renders a table that can itself be placed as a cell of an enclosing table, so it supplies both
 * table layout and cell placement. Placement (width, start column, spans) is captured from the
 * view parameters at initialization. If none of it is given, no settings object is created, and
 * every cell getter returns the default for "not specified".
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class SubtableView extends TableView implements TableCellView
{
    /**
     * Null unless the parameters held some placement information; every TableCellView getter
     * checks for null.
     */
    private CellViewSettings settings_;

    public SubtableView(Element elem, Style containerBoxStyle)
    {
	super(elem, containerBoxStyle);
    }

    @Override
    public void initView(ViewParameters params, ViewParameters tableParams,
	Style tableStyle, ViewParameters captionParams, Style captionStyle,
	StyledViewFactory viewFactory)
    {
	// Each test compares against the ViewParameters default (width -1, proportionalWidth -1,
	// startColumn -1, spans 1). A width of 0 therefore counts as unspecified.
	if (params.width > 0 || params.proportionalWidth >= 0 ||
	    params.startColumn >= 0 ||
	    params.columnSpan > 1 || params.rowSpan > 1) {

	    settings_ = new CellViewSettings(params.width,
		params.widthIsPercent, params.proportionalWidth,
		params.startColumn, params.columnSpan, params.rowSpan);
	}

	// Now the "real" initialization.

	super.initView(params, tableParams, tableStyle,
	    captionParams, captionStyle, viewFactory);
    }

    // ---------------------------------------------------------------------
    // TableCellView
    // ---------------------------------------------------------------------

    @Override
    public int getStartColumn() { return settings_ == null ? -1 : settings_.startColumn; }

    @Override
    public int getColumnSpan() { return settings_ == null ? 1 : settings_.columnSpan; }
    @Override
    public int getRowSpan() { return settings_ == null ? 1 : settings_.rowSpan; }

    @Override
    public int getWidthSpec1() { return settings_ == null ? -1 : settings_.widthSpec1; }
    @Override
    public boolean isWidthSpec1Percent() { return settings_ == null ? false : settings_.widthSpec1IsPercent; }
    @Override
    public int getWidthSpec2() { return settings_ == null ? -1 : settings_.widthSpec2; }

    // ---------------------------------------------------------------------
    // StyledView
    // ---------------------------------------------------------------------

    @Override
    public Display getDisplay() { return Display.SUBTABLE; }
    @Override
    public boolean isInlineDisplay() { return false; }
}
