/*
 * A paragraph view whose divisions can be collapsed. initView copies the collapsed state, the head
 * and foot counts, the image and the alignment from the parameters into fields before the
 * superclass initView runs. createDivision then applies those fields to each CollapsibleDivisionVP
 * it creates for this view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Image;

/**
 * @exclude
 */
public class CollapsibleParagraphView extends ParagraphView
    implements CollapsibleView {

    // Instance variables

    protected boolean collapsed;
    /**
     * Kept as bytes clamped to the range 0 to 127.
     */
    protected byte notCollapsibleHead;
    protected byte notCollapsibleFoot;

    protected Style.TextAlign collapsedImageAlign;
    protected Image collapsedImage;

    // Implementation

    public CollapsibleParagraphView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        collapsed = parameters.collapsed;

        // Clamping keeps the cast from wrapping: -3 becomes 0, 200 becomes 127 and 5 stays 5.
        notCollapsibleHead = (byte) 
            ((parameters.notCollapsibleHead < 0) ? 0 :
             ((parameters.notCollapsibleHead > 127) ? 127 : 
              parameters.notCollapsibleHead));

        notCollapsibleFoot = (byte)
            ((parameters.notCollapsibleFoot < 0) ? 0 :
             ((parameters.notCollapsibleFoot > 127) ? 127 : 
              parameters.notCollapsibleFoot));

        // With no collapsed content there is no image, but the alignment is copied either way.
        collapsedImage = (parameters.collapsedContent == null) ? null :
            contentToImage(parameters.collapsedContent);
        collapsedImageAlign = parameters.collapsedContentAlign;

        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, viewFactory);
    }

    /**
     * Returns a CollapsibleDivisionVP for the given view and role, preset from the stored collapse
     * fields.
     */
    @Override
    protected Division createDivision(Style style,
                                      StyledElementView view,
                                      StyledElementViewPart.Role role) {
        CollapsibleDivision division = 
            new CollapsibleDivisionVP(style, view, role);

        // This calls the override in CollapsibleDivisionVP, which also refreshes this view's label
        // toggles among its current gadgets.
        division.setCollapsed(collapsed);

        division.setNotCollapsibleHead(notCollapsibleHead);
        division.setNotCollapsibleFoot(notCollapsibleFoot);

        division.setCollapsedImage(collapsedImage);
        division.setCollapsedImageAlign(collapsedImageAlign);

        return division;
    }
}
