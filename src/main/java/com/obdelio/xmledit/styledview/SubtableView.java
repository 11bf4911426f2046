package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * A TableView displaying an element having {@code display: subtable}.
 *
 * <p>A SubtableView is a TableView which also implements
 * {@link TableCellView}.
 */
public class SubtableView extends TableView implements TableCellView
{//<editor-fold defaultstate="collapsed">

    /**
     * Stays null unless initView finds cell-specific parameters, and the getters then answer
     * default cell values.
     */
    private CellViewSettings settings;

//// TableView /////////////////////////////////////////////////////////////////

    public SubtableView(Element elem, Style style)
    {//<editor-fold defaultstate="collapsed">
        super(elem, style);
    }
    //</editor-fold>

    //// StyledElementView //////////////////////////////////////////////////////

    @Override
    public void initView(ViewParameters vp, 
                         ViewParameters slvp, 
                         Style slstyle, 
                         ViewParameters elvp, 
                         Style elstyle,
                         StyledViewFactory vf)
    {//<editor-fold defaultstate="collapsed">
        // Only a subtable with an explicit width, position or span gets its own cell settings.
        if( vp.width > 0 || vp.proportionalWidth >= 0 ||
            vp.startColumn >= 0 || vp.columnSpan > 1 || vp.rowSpan > 1 ) {

            // Cell settings of this subtable.
            this.settings =
                new CellViewSettings(
                    vp.width, vp.widthIsPercent, vp.proportionalWidth,
                    vp.startColumn, vp.columnSpan, vp.rowSpan);
        }

        // Called after the cell settings are set, so the table setup sees them.
        super.initView(vp, slvp, slstyle, elvp, elstyle, vf);
    }
    //</editor-fold>

    //// TableCellView //////////////////////////////////////////////////////////

    @Override
    public int getStartColumn()
    {//<editor-fold defaultstate="collapsed">
        // -1 means no explicit start column.
        return settings == null ? -1 : settings.startColumn;
    }
    //</editor-fold>

    @Override
    public int getColumnSpan()
    {//<editor-fold defaultstate="collapsed">
        return settings == null ? 1 : settings.columnSpan;
    }
    //</editor-fold>

    @Override
    public int getRowSpan()
    {//<editor-fold defaultstate="collapsed">
        return settings == null ? 1 : settings.rowSpan;
    }
    //</editor-fold>

    @Override
    public int getWidthSpec1()
    {//<editor-fold defaultstate="collapsed">
        // -1 means no width given. With settings, the value comes from width, and
        // isWidthSpec1Percent tells whether it is a percentage.
        return settings == null ? -1 : settings.widthSpec1;
    }
    //</editor-fold>

    @Override
    public boolean isWidthSpec1Percent()
    {//<editor-fold defaultstate="collapsed">
        return settings == null ? false : settings.widthSpec1IsPercent;
    }
    //</editor-fold>

    @Override
    public int getWidthSpec2()
    {//<editor-fold defaultstate="collapsed">
        // -1 means no proportional width.
        return settings == null ? -1 : settings.widthSpec2;
    }
    //</editor-fold>
    
    //// StyledView /////////////////////////////////////////////////////////
    
    public Display getDisplay() 
    {//<editor-fold defaultstate="collapsed">
        return Display.SUBTABLE;
    }
    //</editor-fold>

    public boolean isInlineDisplay()
    {//<editor-fold defaultstate="collapsed">
        return false;
    }
    //</editor-fold>
}
