package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.ElementView;

/**
 * The view of an element.
 */
public interface StyledElementView extends ElementView, Styled, StyledView
{//<editor-fold defaultstate="collapsed">

    /**
     * Returns {@code true} if this view is a custom view.
     */
    public boolean isCustomView();
    //</editor-fold>

    //// ElementView ////////////////////////////////////////////////////////////

    /**
     * Initializes this view.
     *
     * @param vp view parameters.
     * @param slvp start label view parameters.
     * @param slstyle start label style.
     * @param elvp end label view parameters.
     * @param elstyle end label style.
     * @param vf view factory.
     */
    public void initView(ViewParameters vp,
                         ViewParameters slvp,
                         Style slstyle,
                         ViewParameters elvp,
                         Style elstyle,
                         StyledViewFactory vf);
}
