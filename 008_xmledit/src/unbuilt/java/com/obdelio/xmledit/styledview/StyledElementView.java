/*
 * Element view that is also styled and inline or block, adding an initializer taking three view
 * parameter sets, two styles and a factory, plus a custom view query.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.view.ElementView;

public interface StyledElementView
    extends ElementView, Styled, InlineOrBlockView
{
    void initView(ViewParameters vp, ViewParameters pvp, Style ps,
	ViewParameters gvp, Style gs, StyledViewFactory factory);

    boolean isCustomView();
}
