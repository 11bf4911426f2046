/*
 * Holds the element and computed style shared by styled element views, answers margins straight
 * from the style, and gives subclasses helpers for building gadgets. contentToGadget turns an
 * array of view parts into one gadget, contentToImage paints parts into an off-screen image, and
 * getViewFactory fetches a listener's styled view factory. detachingFromModel walks every gadget
 * the subclass reports for a listener and notifies the parts that belong to this view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** @exclude */
public abstract class ViewBase implements StyledElementView
{
    /* Abstract base class for implementing StyledElementView. */

    protected ViewBase(
        Element element, Style style)
    {
        this.element = element;
        this.style = style;
    }

    public Style getStyle()
    {
        return style;
    }

    /**
     * Vertical margins are fixed: getMarginTop and getMarginBottom return the style's values
     * unchanged.
     */
    public boolean hasDynamicVerticalMargins()
    {
        return false;
    }

    public int getMarginTop()
    {
        return style.marginTop;
    }

    public int getMarginBottom()
    {
        return style.marginBottom;
    }
    
    //--------------------------------------------------------------------
    
    public Node getModel()
    {
        return element;
    }

    public void detachingFromModel(Document document, int listener)
    {
        // A local list, so the call shares no state; getGadgets comes from the concrete subclass.
        GadgetListImpl gadgetList = new GadgetListImpl();
        getGadgets(gadgetList, listener);
            
        for (int i = 0; i < gadgetList.size; ++i) {
            detachingViewFromModel(this, gadgetList.list[i], document, listener);
        }
    }

    /**
     * Visits the whole gadget tree. A part is notified only when this view owns it, but the
     * children of every container are visited, including containers owned by other views.
     */
    private static final void detachingViewFromModel(
        StyledElementView view, Gadget gadget,
        Document document, int listener)
    {
        if (gadget instanceof StyledElementViewPart) {
            StyledElementViewPart vp = (StyledElementViewPart) gadget;

            if (vp.getStyledElementView() == view) {
                vp.detachingViewFromModel(document, listener);
            }
        }
        
        if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();

            for (int i = 0; i < children.length; ++i) {
                detachingViewFromModel(view, children[i], document, listener);
            }
        }
    }
    
    //--------------------------------------------------------------------

    public Element getElement()
    {
        return element;
    }
    
    //--------------------------------------------------------------------
    
    protected Gadget contentToGadget(
        StyledElementViewPart[] content, Style style,
        StyledElementViewPart.Role role, boolean nowrap,
        StyledViewFactory viewFactory)
    {
        // A single part is returned as is, unless nowrap is requested and it is a TextLabelVP,
        // which still gets wrapped in a paragraph. When style has a box, the part receives a copy
        // of its own style with that box copied in, shared through the factory.
        if (content.length == 1) {
            StyledElementViewPart vp = content[0];

            if (nowrap == false || (vp instanceof TextLabelVP) == false) {
                if (style.hasBox()) {
                    Style style2 = vp.getStyle().copy();
                    style2.copyBox(style);
                    vp.setStyle(viewFactory.shareStyle(style2));
                }

                return (Gadget) vp;
            }
        }

        Style style2;
        // Under nowrap the paragraph style must have NOWRAP white space; a copy is made and shared
        // only when style lacks it.
        if (nowrap) {
            if (style.whiteSpace == Style.WhiteSpace.NOWRAP) {
                style2 = style;
            } else {
                Style nowrapStyle = style.copy();
                nowrapStyle.whiteSpace = Style.WhiteSpace.NOWRAP;
                style2 = viewFactory.shareStyle(nowrapStyle);
            }
        } else {
            style2 = style;
        }

        ParagraphVP paragraph = new ParagraphVP(style2, this, role);

        for (int i = 0; i < content.length; ++i) {
            Gadget child;
            
            if (content[i] instanceof TextLabelVP) {
                /* Convert to ParagraphTextVP. */
                TextLabelVP gadget = (TextLabelVP) content[i];

                // The label's style and text carry over; the new part is owned by this view with
                // the given role.
                child =
                    new ParagraphTextVP(
                        gadget.getStyle(), gadget.getText(),
                        this, role);
            } else {
                /* Any other part is added as is. */
                child = (Gadget) content[i];
            }

            paragraph.addChild(child);
        }

        return paragraph;
    }

    /**
     * The listener must be a DocumentView whose factory is a StyledViewFactory; otherwise a cast
     * throws ClassCastException.
     */
    protected StyledViewFactory getViewFactory(int listener)
    {
        return (StyledViewFactory)
            ((DocumentView) element.getDocument().getDocumentListener(listener, true)).getViewFactory();
    }

    protected static Image contentToImage(
        StyledElementViewPart[] content)
    {
        /* Lay out all content in a paragraph and paint this paragraph
         * to an off-screen Image.
         */

        if (content == null || content.length == 0) {
            // Null or empty content gives null, as does a layout with zero width or height.
            return null;
        }

        Paragraph paragraph = new Paragraph();
        for (int i = 0; i < content.length; ++i) {
            paragraph.addChild((Gadget) content[i]);
        }

        int maxWidth = -1;
        int maxHeight = -1;
        paragraph.layout(maxWidth, maxHeight, true);

        if (paragraph.width > 0 && paragraph.height > 0) {
            BufferedImage image =
                new BufferedImage(
                    paragraph.width, paragraph.height,
                    BufferedImage.TYPE_INT_ARGB);

            Graphics g = image.getGraphics();
            try {
                // A fully transparent fill, so areas the paragraph does not paint stay transparent
                // in the ARGB image.
                Color bg = new Color(255, 255, 255, 0);

                g.setColor(bg);
                g.fillRect(0, 0, paragraph.width, paragraph.height);
                paragraph.paint(g);
            } finally {
                // Releases the Graphics even when painting throws.
                g.dispose();
            }

            return image;
        }

        return null;
    }
    
    //--------------------------------------------------------------------
    
    protected Element element;
    protected Style style;
}
