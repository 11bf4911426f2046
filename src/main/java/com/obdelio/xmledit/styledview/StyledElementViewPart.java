package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styledgadget.Styleable;
import com.obdelio.xmledit.view.ElementViewPart;

public interface StyledElementViewPart extends ElementViewPart, Styleable
{//<editor-fold defaultstate="collapsed">

//// StyledElementViewPart /////////////////////////////////////////////////////

    public StyledElementView getStyledElementView();

    /**
     * The part a view plays within the display of one element: the element view itself, one of its
     * labels, or a custom view.
     */
    public enum Role
    {//<editor-fold defaultstate="collapsed">
        STANDARD_VIEW,
        START_LABEL,
        CUSTOM_VIEW,
        END_LABEL,
        OTHER_LABEL
        //</editor-fold>
    }

    public Role getRole();

    /**
     * Called when this view is about to be detached from its model.
     */
    public void detachingViewFromModel(Document doc, int listenerIndex);
    //</editor-fold>
}
