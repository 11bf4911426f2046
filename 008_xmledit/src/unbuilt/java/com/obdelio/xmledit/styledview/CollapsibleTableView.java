/*
 * Makes a table view whose division can be collapsed, reading the collapse settings from the view
 * parameters in initView and copying them into a CollapsibleDivisionVP from createDivision.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

/**
 * A table view displayed in a collapsible division.
 */
public class CollapsibleTableView extends TableView
{
    private boolean collapsed;

    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;

    private byte collapsedImageAlign;
    private Image collapsedImage;

    public CollapsibleTableView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewps, ViewParameters startps, 
        Style startStyle, ViewParameters endps, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // Here the table's own initialization runs first and the collapse settings are stored
        // afterwards.
        super.initView(viewps, startps, startStyle, endps, endStyle, viewFactory);

        collapsed = viewps.collapsed;

        // Clamped into 0..127 so the cast to byte cannot wrap: 200 gives 127, -1 gives 0, 3 stays
        // 3.
        notCollapsibleHead = (viewps.notCollapsibleHead < 0 ? (byte) 0 :
            (viewps.notCollapsibleHead > Byte.MAX_VALUE ? Byte.MAX_VALUE :
                (byte) viewps.notCollapsibleHead));
        notCollapsibleFoot = (viewps.notCollapsibleFoot < 0 ? (byte) 0 :
            (viewps.notCollapsibleFoot > Byte.MAX_VALUE ? Byte.MAX_VALUE :
                (byte) viewps.notCollapsibleFoot));

        // A null collapsed content leaves no image; the alignment value is narrowed to a byte
        // unchecked.
        collapsedImage = viewps.collapsedContent == null ? null :
            ViewBase.contentToImage(viewps.collapsedContent);
        collapsedImageAlign = (byte) viewps.collapsedContentAlign;
    }

    // Override
    protected Division createDivision(Style style, StyledElementView view, int role)
    {
        // The division is bound to the given view and role, so its setCollapsed can refresh that
        // view's label toggles.
        CollapsibleDivision division =
            new CollapsibleDivisionVP(style, view, role);

        division.setCollapsed(collapsed);

        division.setNotCollapsibleHead(notCollapsibleHead);
        division.setNotCollapsibleFoot(notCollapsibleFoot);

        division.setCollapsedImage(collapsedImage);
        division.setCollapsedImageAlign(collapsedImageAlign);

        return(division);
    }
}
