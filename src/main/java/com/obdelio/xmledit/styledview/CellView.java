/*
 * A paragraph view that acts as a table cell and records width, column and span settings. initView
 * creates a settings object only when some parameter differs from its default. The table cell
 * getters fall back to fixed defaults when there is no settings object.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class CellView extends ParagraphView
    implements TableCellView {

    /**
     * Null for a cell with default layout. The getters then return -1 for the start column and
     * both width specs, 1 for both spans, and false for percent.
     */
    private CellViewSettings settings;

    public CellView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        // Settings are needed when any value leaves its default: width above 0, proportional width
        // of 0 or more, start column of 0 or more, or a span above 1. For example, width 0,
        // proportional width -1, start column -1 and spans of 1 leave settings null.
        if (parameters.width > 0 || 
            parameters.proportionalWidth >= 0 || 
            parameters.startColumn >= 0 ||
            parameters.columnSpan > 1 ||
            parameters.rowSpan > 1) {
            settings = new CellViewSettings(
                parameters.width, parameters.widthIsPercent, 
                parameters.proportionalWidth,
                parameters.startColumn, parameters.columnSpan, 
                parameters.rowSpan);
        }

        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, 
                       viewFactory);
    }

    // Implementation of TableCellView.

    @Override
    public int getStartColumn() {
        return (settings == null) ? -1 : settings.startColumn;
    }

    @Override
    public int getColumnSpan() {
        return (settings == null) ? 1 : settings.columnSpan;
    }

    @Override
    public int getRowSpan() {
        return (settings == null) ? 1 : settings.rowSpan;
    }

    /**
     * Both width specs and the percent flag are as CellViewSettings derived them from the width,
     * percent flag and proportional width given to its constructor.
     */
    @Override
    public int getWidthSpec1() {
        return (settings == null) ? -1 : settings.widthSpec1;
    }

    @Override
    public boolean isWidthSpec1Percent() {
        return (settings == null) ? false : settings.widthSpec1IsPercent;
    }

    @Override
    public int getWidthSpec2() {
        return (settings == null) ? -1 : settings.widthSpec2;
    }

    @Override
    public StyledView.Display getDisplay() {
        return StyledView.Display.TABLE_CELL;
    }

    @Override
    public boolean isInlineDisplay() {
        return false;
    }
}
