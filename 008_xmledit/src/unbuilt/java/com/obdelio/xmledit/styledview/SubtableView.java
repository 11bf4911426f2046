/*
 * Table view that can itself sit in a cell of an enclosing table, reporting its column, span and
 * width settings through TableCellView. initView records those settings before passing control to
 * TableView's own initialisation.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

public class SubtableView
    extends TableView
    implements TableCellView
{
    private CellViewSettings settings;

    public SubtableView(Element elem, Style style) {
        super(elem, style);
    }

    // TableCellView
    //

    public void initView(ViewParameters content,
        ViewParameters before, Style beforeStyle,
        ViewParameters after, Style afterStyle,
        StyledViewFactory context) {
        // Cell settings are only kept when one of them differs
        // from its default.

        if (content.width > 0 ||
            content.proportionalWidth >= 0 ||
            content.startColumn >= 0 ||
            content.columnSpan > 1 ||
            content.rowSpan > 1) {
            // When no setting was given, settings stays null and the getters below return their
            // defaults.
            this.settings = new CellViewSettings(content.width, content.widthIsPercent,
                content.proportionalWidth, content.startColumn,
                content.columnSpan, content.rowSpan);
        }

        super.initView(content, before, beforeStyle, after, afterStyle, context);
    }

    /**
     * Defaults when no settings were kept: start column -1, column and row spans 1, both width
     * specs -1, and no percentage.
     */
    public int getStartColumn() {
        return (settings == null)? -1 : settings.startColumn;
    }

    public int getColumnSpan() {
        return (settings == null)? 1 : settings.columnSpan;
    }

    public int getRowSpan() {
        return (settings == null)? 1 : settings.rowSpan;
    }

    public int getWidthSpec1() {
        return (settings == null)? -1 : settings.widthSpec1;
    }

    public boolean isWidthSpec1Percent() {
        return (settings == null)? false : settings.widthSpec1IsPercent;
    }

    public int getWidthSpec2() {
        return (settings == null)? -1 : settings.widthSpec2;
    }
}
