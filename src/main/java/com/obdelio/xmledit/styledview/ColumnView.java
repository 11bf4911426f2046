/*
 * A tree view for a table column. It stores the width given in its parameters and a flag saying
 * whether that width is a percentage, and does this before the superclass initializes.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * @exclude
 */
public class ColumnView extends StyledTreeView {
    /**
     * The width stays -1 until initView runs, then takes whatever width the parameters carry.
     */
    private int widthSpec = -1;
    private boolean widthSpecIsPercent;

    public ColumnView(Element element, Style style) {
        super(element, false, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle,
                         ViewParameters endLabelParameters, Style endLabelStyle,
                         StyledViewFactory viewFactory) {
        // Stored before the superclass initView, so the width is already set while that call runs.
        widthSpec = parameters.width;
        widthSpecIsPercent = parameters.widthIsPercent;

        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, viewFactory);
    }

    public int getWidthSpec() {
        return widthSpec;
    }

    public boolean isWidthSpecPercent() {
        return widthSpecIsPercent;
    }

    @Override
    public StyledView.Display getDisplay() {
        return StyledView.Display.TABLE_COLUMN;
    }
}
