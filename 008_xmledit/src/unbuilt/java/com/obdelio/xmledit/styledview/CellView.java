package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A paragraph view used as a table cell. A CellView implements interface
 * {@link TableCellView}, see {@link TableCellView TableCellView} for
 * information about the purpose the various accessors.
 */
public class CellView extends ParagraphView implements TableCellView
{
    /**
     * Stays null when the cell has no explicit width, column or span.
     */
    private CellViewSettings settings;
    // - Set by initView().

    /**
     * Creates a CellView for specified element and style.
     *
     * @param element the element to be displayed by this view.
     * @param style the element's style.
     */
    public CellView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewps, ViewParameters startps, 
        Style startStyle, ViewParameters endps, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // Settings are allocated only when some value differs from its default. Otherwise the
        // getters below report the defaults.
        if(viewps.width > 0 || viewps.proportionalWidth >= 0 ||
            viewps.startColumn >= 0 || viewps.columnSpan > 1 || viewps.rowSpan > 1) {
            settings =
                new CellViewSettings(
                    viewps.width, viewps.widthIsPercent,
                    viewps.proportionalWidth, 
                    viewps.startColumn, viewps.columnSpan, viewps.rowSpan);
        }
        
        super.initView(viewps, startps, startStyle, endps, endStyle, viewFactory);
    }

    //from TableCellView
    public int getStartColumn()
    {
        // Without settings, the start column is -1 and both spans are 1. The width specs are -1
        // and not a percentage.
        return(settings == null ? -1 : settings.startColumn);
    }

    //from TableCellView
    public int getColumnSpan()
    {
        return(settings == null ? 1 : settings.columnSpan);
    }
    
    //from TableCellView
    public int getRowSpan()
    {
        return(settings == null ? 1 : settings.rowSpan);
    }

    //from TableCellView
    public int getWidthSpec1()
    {
        return(settings == null ? -1 : settings.widthSpec1);
    }

    //from TableCellView
    public boolean isWidthSpec1Percent()
    {
        return(settings == null ? false : settings.widthSpec1IsPercent);
    }

    //from TableCellView
    public int getWidthSpec2()
    {
        return(settings == null ? -1 : settings.widthSpec2);
    }
}
