/*
 * Table view whose divisions can collapse. initView copies the collapse settings from the view
 * parameters, and createDivision gives them to each CollapsibleDivisionVP it builds.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

public class CollapsibleTableView extends TableView
    implements CollapsibleView
{
    private boolean collapsed;
    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;
    private Style.TextAlign collapsedImageAlign;
    private Image collapsedImage;

    public CollapsibleTableView(Element element, Style style)
    {
        super(element, style);
    }

    public void initView(ViewParameters viewParams, 
                         ViewParameters startLabelParams,
                         Style startLabelStyle,
                         ViewParameters endLabelParams,
                         Style endLabelStyle, 
                         StyledViewFactory factory)
    {
        // Here, unlike the paragraph variant, the collapse settings are stored only after the
        // superclass initialisation returns.
        super.initView(viewParams, startLabelParams, startLabelStyle, 
                       endLabelParams, endLabelStyle, factory);

        collapsed = viewParams.collapsed;
        // Clamped to 0..127 so the byte cast keeps the value; for example 300 becomes 127 and a
        // negative value becomes 0.
        notCollapsibleHead = (byte)
            ((viewParams.notCollapsibleHead < 0) ? 0 :
             ((viewParams.notCollapsibleHead > 127) ? 127 :
              viewParams.notCollapsibleHead));
        notCollapsibleFoot = (byte)
            ((viewParams.notCollapsibleFoot < 0) ? 0 :
             ((viewParams.notCollapsibleFoot > 127) ? 127 :
              viewParams.notCollapsibleFoot));
        // Null when no collapsed content is supplied; otherwise the content is converted once to
        // an image.
        collapsedImage = (viewParams.collapsedContent == null) ? null :
            contentToImage(viewParams.collapsedContent);
        collapsedImageAlign = viewParams.collapsedContentAlign;
    }

    //----------------------------------------------------------------------

    protected Division createDivision(Style style, StyledElementView view, 
                                      StyledElementViewPart.Role role)
    {
        // Each division gets the current field values at the moment it is created.
        CollapsibleDivision division = new CollapsibleDivisionVP(
            style, view, role);
        division.setCollapsed(collapsed);
        division.setNotCollapsibleHead(notCollapsibleHead);
        division.setNotCollapsibleFoot(notCollapsibleFoot);
        division.setCollapsedImage(collapsedImage);
        division.setCollapsedImageAlign(collapsedImageAlign);

        return division;
    }
}
