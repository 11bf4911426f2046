/*
 * Builds the layout view for a MathML operator element and lets it be stretched to a requested
 * width or height. The constructor turns the operator data into flag bits plus minimum and maximum
 * size limits, each held either as a pixel length or as a factor of the natural size.
 * createTextNodeView passes these settings on to each MoTextView it makes for the operator's text.
 * stretchOp forwards a stretch request to that text view and then lays out again.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * View of a MathML <code>mo</code> element. Its text is rendered by a
 * MoTextView which may be stretched.
 *
 * @see MoTextView
 **/
class Mo extends TokenView implements StretchyOp
{
    /**
     * Bit set tested against MOVABLELIMITS_FLAG, STRETCH_X_FLAG and STRETCH_Y_FLAG; it is zero
     * when no operator data is given.
     */
    private short flags;
    /**
     * For each limit, only one of the length (in pixels) and the factor is in use: a length of -1
     * means the factor applies, and a factor of NaN means the length applies.
     */
    private int maxsizeLength;
    private double maxsizeFactor;
    private int minsizeLength;
    private double minsizeFactor;
    
    public Mo(Element element, Style style, EmbellishedOp eop,
              StyledViewFactory viewFactory)
    {
        super(element, style, viewFactory);

        // Defaults when there is no operator data: no maximum (Double.MAX_VALUE stands for
        // unbounded) and a minimum equal to the natural size (factor 1.0).
        if (eop == null) {
            this.flags = 0;
            this.maxsizeLength = -1;
            this.maxsizeFactor = Double.MAX_VALUE;
            this.minsizeLength = -1;
            this.minsizeFactor = 1.0;
        } else {
            this.flags = eop.getFlags();
            
            if (eop.maxsizeLength != null) {
                Length len = eop.maxsizeLength;
                
                // A percentage becomes a factor, e.g. 150% gives 1.5, and the length is marked
                // unused with -1.
                if (len.unit == StyleValue.Type.PERCENTAGE) {
                    this.maxsizeFactor = len.value / 100.0;
                    this.maxsizeLength = -1;
                } else {
                    // Absolute lengths are converted to pixels with the metrics of this view's
                    // font, and the factor is set to NaN so that the length is the one used.
                    this.maxsizeLength = 
                        StyledViewFactoryUtil.lengthToPixels(len.unit, len.value,
                            viewFactory.getDocumentView().getFontMetrics(style.fontSpec.font));
                    this.maxsizeFactor = Double.NaN;
                }
            } else {
                // With no explicit length, the operator data's own factor is copied.
                this.maxsizeFactor = eop.maxsizeFactor;
                this.maxsizeLength = -1;
            }

            if (eop.minsizeLength != null) {
                Length len = eop.minsizeLength;
                
                if (len.unit == StyleValue.Type.PERCENTAGE) {
                    this.minsizeFactor = len.value / 100.0;
                    this.minsizeLength = -1;
                } else {
                    this.minsizeLength = 
                        StyledViewFactoryUtil.lengthToPixels(len.unit, len.value,
                            viewFactory.getDocumentView().getFontMetrics(style.fontSpec.font));
                    this.minsizeFactor = Double.NaN;
                }
            } else {
                this.minsizeFactor = eop.minsizeFactor;
                this.minsizeLength = -1;
            }
        }
    }

    public boolean hasMovablelimits()
    {
        return (flags & MOVABLELIMITS_FLAG) != 0;
    }
    
    public boolean isStretchX()
    {
        return (flags & STRETCH_X_FLAG) != 0;
    }

    public boolean isStretchY()
    {
        return (flags & STRETCH_Y_FLAG) != 0;
    }
    
    /**
     * Passes the requested size to the text view only in the directions this operator allows; a
     * direction with no usable size is sent as -1.
     */
    public void stretchOp(int width, int above, int below)
    {
        boolean stx = isStretchX();
        boolean sty = isStretchY();
        // Neither direction stretches, so a plain layout is enough.
        if (!stx && !sty) {
            // A quick win:
            layout(1, 1, true);
            return;
        }
        
        StretchyOp sop = null;
        for (int i = 0; i < children.length; ++i) {
            if (children[0] instanceof MoTextView) {
                if (sop == null)
                    sop = (StretchyOp) children[0];
                else
                    sop = null;
                break;
            }
        }
        // There is no stretchable text child to resize, so the view is laid out unstretched.
        if (sop == null) {
            layout(1, 1, true);
            return;
        }

        // -1 tells the text view to leave that direction at its natural size.
        int width2 = -1;
        int above2 = -1;
        int below2 = -1;

        // A zero or negative size is not passed on, so that direction stays at -1.
        if (stx && width > 0)
            width2 = width;

        if (sty && above + below > 0) {
            above2 = above;
            below2 = below;
        }

        sop.stretchOp(width2, above2, below2);
        // The text child may have changed size, so this view's content must be laid out again.
        layoutContent();
    }

    /**
     * Each text view receives this operator's flags and size limits, so it can scale its own
     * glyphs when stretchOp is called.
     */
    public TextNodeView createTextNodeView(TextNode child, Style style,
                 StyledViewFactory viewFactory)
    {
        // Only plain text nodes get a view.
        if (child.getType() != Node.Type.TEXT)
            return null;

        // The style is copied before its margins change, so the style given to this element keeps
        // its own margins.
        Style parentStyle = style.copy();
        // The text view itself has no horizontal margins.
        parentStyle.marginRight = 0;
        parentStyle.marginLeft = 0;
        
        // The style returned by the factory is the one handed to the text view.
        parentStyle = viewFactory.shareStyle(parentStyle);
        
        return new MoTextView(parentStyle, (Text) child,
                    this.flags, this.maxsizeLength, this.maxsizeFactor,
                    this.minsizeLength, this.minsizeFactor);
    }
}

// class Mo
