/*
 * Paragraph view whose divisions can collapse. initView copies the collapse settings from the view
 * parameters into fields, and createDivision hands those values to every CollapsibleDivisionVP it
 * builds.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

public class CollapsibleParagraphView extends ParagraphView
    implements CollapsibleView
{
    private boolean collapsed;
    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;
    private Style.TextAlign collapsedImageAlign;
    private Image collapsedImage;

    public CollapsibleParagraphView(Element element, Style style)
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
        collapsed = viewParams.collapsed;
        // Clamped to 0..127 so the cast to byte cannot wrap; for example 200 becomes 127 and -3
        // becomes 0.
        notCollapsibleHead = (byte)
            ((viewParams.notCollapsibleHead < 0) ? 0 :
             ((viewParams.notCollapsibleHead > 127) ? 127 :
              viewParams.notCollapsibleHead));
        notCollapsibleFoot = (byte)
            ((viewParams.notCollapsibleFoot < 0) ? 0 :
             ((viewParams.notCollapsibleFoot > 127) ? 127 :
              viewParams.notCollapsibleFoot));
        // Stays null when no collapsed content is given; otherwise the content is turned into an
        // image once and then shared by all divisions.
        collapsedImage = (viewParams.collapsedContent == null) ? null :
            contentToImage(viewParams.collapsedContent);
        collapsedImageAlign = viewParams.collapsedContentAlign;

        // The collapse fields are filled before super.initView runs.
        super.initView(viewParams, startLabelParams, startLabelStyle, 
                       endLabelParams, endLabelStyle, factory);
    }

    //----------------------------------------------------------------------

    protected Division createDivision(Style style, StyledElementView view, 
                                      StyledElementViewPart.Role role)
    {
        // Each new division starts from the same stored settings; later changes to one division do
        // not change these fields.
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
