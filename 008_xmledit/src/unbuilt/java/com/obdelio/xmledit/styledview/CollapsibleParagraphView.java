/*
 * Makes a paragraph view whose division can be collapsed: initView reads the collapse settings
 * from the view parameters into fields, and createDivision copies them into a
 * CollapsibleDivisionVP bound to this view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

/**
 * A paragraph view displayed in a collapsible division.
 */
public class CollapsibleParagraphView extends ParagraphView
{
    private boolean collapsed;

    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;

    private byte collapsedImageAlign;
    private Image collapsedImage;

    public CollapsibleParagraphView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewps, ViewParameters startps, 
        Style startStyle, ViewParameters endps, Style endStyle,
        StyledViewFactory viewFactory)
    {
        // The fields are filled before delegating, so any createDivision call that follows,
        // including one made from within super.initView, sees them.
        collapsed = viewps.collapsed;

        // Clamped into 0..127 to fit a byte: for example -5 becomes 0, 300 becomes 127 and 12
        // stays 12.
        notCollapsibleHead = (viewps.notCollapsibleHead < 0 ? (byte) 0 :
            (viewps.notCollapsibleHead > Byte.MAX_VALUE ? Byte.MAX_VALUE :
                (byte) viewps.notCollapsibleHead));
        notCollapsibleFoot = (viewps.notCollapsibleFoot < 0 ? (byte) 0 :
            (viewps.notCollapsibleFoot > Byte.MAX_VALUE ? Byte.MAX_VALUE :
                (byte) viewps.notCollapsibleFoot));

        // Without collapsed content no image is set, but the alignment is still copied.
        collapsedImage = viewps.collapsedContent == null ? null :
            ViewBase.contentToImage(viewps.collapsedContent);
        collapsedImageAlign = (byte) viewps.collapsedContentAlign;

        super.initView(viewps, startps, startStyle, endps, endStyle, viewFactory);
    }

    // Override
    protected Division createDivision(Style style, StyledElementView view, int role)
    {
        CollapsibleDivision division =
            new CollapsibleDivisionVP(style, view, role);

        // Each new division starts in the collapsed state read from the view parameters.
        division.setCollapsed(collapsed);

        division.setNotCollapsibleHead(notCollapsibleHead);
        division.setNotCollapsibleFoot(notCollapsibleFoot);

        division.setCollapsedImage(collapsedImage);
        division.setCollapsedImageAlign(collapsedImageAlign);

        return(division);
    }
}
