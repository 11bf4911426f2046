/*
 * Table cell view that keeps its width, column and span settings in an optional CellViewSettings,
 * created only when some parameter differs from the defaults. Each getter falls back to the
 * default for its field when no settings object was created.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class CellView extends ParagraphView implements TableCellView
{
    private CellViewSettings settings;

    public CellView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams,
                         Style startLabelStyle,
                         ViewParameters endLabelParams,
                         Style endLabelStyle, 
                         StyledViewFactory factory)
    {
        // With width 0, proportionalWidth -1, startColumn -1 and both spans 1, no settings object
        // is made, and the getters return exactly those defaults.
        if (viewParams.width > 0 || viewParams.proportionalWidth >= 0 ||
            viewParams.startColumn >= 0 || 
            viewParams.columnSpan > 1 || viewParams.rowSpan > 1) {
            settings = new CellViewSettings(
                viewParams.width, viewParams.widthIsPercent,
                viewParams.proportionalWidth,
                viewParams.startColumn,
                viewParams.columnSpan, viewParams.rowSpan);
        }

        // The settings are stored before the superclass initialisation runs.
        super.initView(viewParams, startLabelParams, startLabelStyle, 
                       endLabelParams, endLabelStyle, factory);
    }

    //----------------------------------------------------------------------

    public int getStartColumn()
    {
        return (settings == null) ? -1 : settings.startColumn;
    }

    public int getColumnSpan()
    {
        return (settings == null) ? 1 : settings.columnSpan;
    }

    public int getRowSpan()
    {
        return (settings == null) ? 1 : settings.rowSpan;
    }

    /**
     * widthSpec1 comes from viewParams.width and widthSpec2 from viewParams.proportionalWidth; -1
     * means not specified.
     */
    public int getWidthSpec1()
    {
        return (settings == null) ? -1 : settings.widthSpec1;
    }

    public boolean isWidthSpec1Percent()
    {
        return (settings == null) ? false : settings.widthSpec1IsPercent;
    }

    public int getWidthSpec2()
    {
        return (settings == null) ? -1 : settings.widthSpec2;
    }

    //----------------------------------------------------------------------

    public DisplayedView.Display getDisplay()
    {
        return DisplayedView.Display.TABLE_CELL;
    }

    public boolean isInlineDisplay()
    {
        return false;
    }
}
