package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.TreeView;

/**
 * A TreeView displaying an element having {@code display: tree}.
 *
 * <p>A StyledTreeView is actually a TreeView which also implements
 * StyledElementView.
 */
public class StyledTreeView extends TreeView
    implements StyledElementView, StyledElementViewPart
{//<editor-fold defaultstate="collapsed">

    /**
     * Used by the margin getters, so it must be non-null before they are called.
     */
    private Style style;

    public StyledTreeView(Element element, Style style)
    {
        super(element);
        this.style = style;
    }
    //</editor-fold>

    //// Styled /////////////////////////////////////////////////////////////////

    @Override
    public void setStyle(Style style)
    {//<editor-fold defaultstate="collapsed">
        this.style = style;
    }
    //</editor-fold>

    @Override
    public Style getStyle()
    {//<editor-fold defaultstate="collapsed">
        return style;
    }
    //</editor-fold>

    //// StyledViewPart /////////////////////////////////////////////////////////

    @Override
    public boolean hasDynamicVerticalMargins()
    {//<editor-fold defaultstate="collapsed">
        // Margins come straight from the style and are fixed.
        return false;
    }
    //</editor-fold>

    @Override
    public int getMarginTop()
    {//<editor-fold defaultstate="collapsed">
        return style.marginTop;
    }
    //</editor-fold>

    @Override
    public int getMarginBottom()
    {//<editor-fold defaultstate="collapsed">
        return style.marginBottom;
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
        // Only the settings and the collapsed state are taken; the label parameters and styles are
        // not used by a tree view.
        this.settings = vf.getSettings();
        this.collapsed = vp.collapsed;
    }
    //</editor-fold>

    @Override
    public boolean isCustomView()
    {//<editor-fold defaultstate="collapsed">
        return false;
    }
    //</editor-fold>

    //// StyledElementViewPart //////////////////////////////////////////////////

    @Override
    public StyledElementView getStyledElementView()
    {//<editor-fold defaultstate="collapsed">
        return this;
    }
    //</editor-fold>

    @Override
    public Role getRole()
    {//<editor-fold defaultstate="collapsed">
        // A tree view has no separate labels; it is the element's standard view.
        return Role.STANDARD_VIEW;
    }
    //</editor-fold>

    @Override
    public void detachingViewFromModel(Document doc, int index) 
    {//<editor-fold defaultstate="collapsed">
        // noop.
    }
    //</editor-fold>

    //// DisplayedView /////////////////////////////////////////////////////////
    
    public Display getDisplay() 
    {//<editor-fold defaultstate="collapsed">
        return Display.TREE;
    }
    //</editor-fold>

    @Override
    public boolean isInlineDisplay() 
    {//<editor-fold defaultstate="collapsed">
        return false;
    }
    //</editor-fold>
}
