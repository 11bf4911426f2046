package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Container;

/**
 * A DocumentView whose view factory is a StyledViewFactory.
 */
public class StyledDocumentView extends DocumentView
{//<editor-fold defaultstate="collapsed">

    public StyledDocumentView(Container container)
    {
        super(container);
    }
    //</editor-fold>

    //// ViewFactory ////////////////////////////////////////////////////////////

    protected ViewFactory createViewFactory()
    {//<editor-fold defaultstate="collapsed">
        // Every view this document creates is built by a StyledViewFactory, which is what lets
        // getStyledViewFactory cast without a check.
        return new StyledViewFactory(this);
    }
    //</editor-fold>

    public StyledViewFactory getStyledViewFactory()
    {//<editor-fold defaultstate="collapsed">
        // The cast holds only as long as createViewFactory is not overridden to return another
        // kind of factory.
        return (StyledViewFactory)getViewFactory();
    }
    //</editor-fold>
}
