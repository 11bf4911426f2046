/*
 * A table view whose divisions can be collapsed. Its initView runs the superclass first and only
 * then stores the collapsed state, the clamped head and foot counts, the image built from the
 * collapsed content, and the alignment. createDivision applies these fields to each
 * CollapsibleDivisionVP it makes, using whatever values the fields hold at that moment.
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
public class CollapsibleTableView extends TableView
    implements CollapsibleView {

    // Instance variables

    protected boolean collapsed;
    /**
     * Stored as bytes, so both counts are clamped to 0 through 127 before the cast.
     */
    protected byte notCollapsibleHead;
    protected byte notCollapsibleFoot;

    protected Style.TextAlign collapsedImageAlign;
    protected Image collapsedImage;

    // Implementation

    public CollapsibleTableView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters, 
                         ViewParameters startLabelParameters, Style startLabelStyle, 
                         ViewParameters endLabelParameters, Style endLabelStyle, 
                         StyledViewFactory viewFactory) {
        super.initView(parameters, 
                       startLabelParameters, startLabelStyle, 
                       endLabelParameters, endLabelStyle, viewFactory);

        collapsed = parameters.collapsed;

        // Negative counts become 0 and large ones cap at 127: for example, -1 gives 0, 300 gives
        // 127 and 12 stays 12.
        notCollapsibleHead = (byte) 
            ((parameters.notCollapsibleHead < 0) ? 0 :
             ((parameters.notCollapsibleHead > 127) ? 127 : 
              parameters.notCollapsibleHead));

        notCollapsibleFoot = (byte)
            ((parameters.notCollapsibleFoot < 0) ? 0 :
             ((parameters.notCollapsibleFoot > 127) ? 127 : 
              parameters.notCollapsibleFoot));

        // The image is null when no collapsed content was given, while the alignment is copied
        // unconditionally.
        collapsedImage = (parameters.collapsedContent == null) ? null :
            contentToImage(parameters.collapsedContent);
        collapsedImageAlign = parameters.collapsedContentAlign;
    }

    /**
     * Wraps the table's content in a collapsible division for the given view and role, instead of
     * a plain division.
     */
    @Override
    protected Division createDivision(Style style,
                                      StyledElementView view,
                                      StyledElementViewPart.Role role) {
        CollapsibleDivision division = 
            new CollapsibleDivisionVP(style, view, role);

        // Because this is the CollapsibleDivisionVP override, setting the state also updates the
        // start and end label toggles of this view.
        division.setCollapsed(collapsed);

        division.setNotCollapsibleHead(notCollapsibleHead);
        division.setNotCollapsibleFoot(notCollapsibleFoot);

        division.setCollapsedImage(collapsedImage);
        division.setCollapsedImageAlign(collapsedImageAlign);
        
        return division;
    }
}
