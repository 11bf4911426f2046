/*
 * Paints an operator's text and stretches it by drawing with a scaled copy of its font. stretchOp
 * clamps the requested width and/or height between minimum and maximum sizes derived from the
 * natural text size. It turns the results into horizontal and vertical scale factors and keeps the
 * derived font until the scales change, while unstretch goes back to the style's font. Both paths
 * lay the label out again, and a vertical stretch also resets the baseline and recomputes the
 * axis. getFont returns the current, possibly scaled, font.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.TextAccess;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmledit.styledgadget.Style;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.AffineTransform;

class MoLabel extends MathLabel implements StretchyOp, Constants
{
    /**
     * Same flag bits and size limits as the creating view: a length of -1 means its factor is
     * used, a factor of NaN means its length is used, and a maximum factor of Double.MAX_VALUE
     * means no maximum.
     */
    private short flags;
    private int maxsizeLength;
    private double maxsizeFactor;
    private int minsizeLength;
    private double minsizeFactor;

    /**
     * The font used for painting, derived from style.fontSpec.font by scaling. It is reset to style.fontSpec.font
     * whenever both scales return to 1.
     */
    private Font font;
    /**
     * Scales of the current font; both are 1.0 when unstretched, and neither is ever set below
     * 1.0.
     */
    private double fontScaleX;
    private double fontScaleY;
    
    public MoLabel(Style style, TextAccess text, 
                   short flags, int maxsizeLength, double maxsizeFactor,
                   int minsizeLength, double minsizeFactor)
    {
        super(style, text);
        
        this.flags = flags;
        this.maxsizeLength = maxsizeLength;
        this.maxsizeFactor = maxsizeFactor;
        this.minsizeLength = minsizeLength;
        this.minsizeFactor = minsizeFactor;

        this.font = style.fontSpec.font;
        this.fontScaleY = 1.0;
        this.fontScaleX = 1.0;
    }

    protected Font getFont()
    {
        return font;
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
     * A width, or an above-plus-below sum, of zero or less (such as the -1 sent for an unused
     * direction) leaves that direction at its natural size.
     */
    public void stretchOp(int width, int above, int below)
    {
        boolean stx = isStretchX();
        boolean sty = isStretchY();
        if (!stx && !sty) {
            unstretch();
            return;
        }
        
        char[] chars = text.getTextChars();
        int nchars = text.getTextLength();
        // Empty text has no natural size to scale, so the label is reset.
        if (nchars <= 0) {
            unstretch();
            return;
        }

        // Natural sizes are measured with the unscaled style font, not the current scaled one, so
        // repeated calls do not compound.
        FontMetrics fm = getFontMetrics(style.fontSpec.font);
        double fontScaleX = 1.0;
        double fontScaleY = 1.0;

        if (stx && width > 0) {
            int natural = 
                PaintUtil.charsWidth(fm, chars, 0, nchars);
            
            int minsize;
            // Example: a minsizeFactor of 1.0 and a natural width of 12 give a minsize of 12; NaN
            // switches to the pixel length.
            if (!Double.isNaN(minsizeFactor))
                minsize = (int) Math.rint(minsizeFactor * natural);
            else
                minsize = minsizeLength;
            
            int maxsize;
            if (!Double.isNaN(maxsizeFactor)) {
                // MAX_VALUE marks "no maximum" and is mapped to Integer.MAX_VALUE instead of being
                // multiplied.
                if (maxsizeFactor == Double.MAX_VALUE)
                    maxsize = Integer.MAX_VALUE;
                else
                    maxsize = (int) Math.rint(maxsizeFactor * natural);
            } else
                maxsize = maxsizeLength;

            // Constrain specified width to minsize <= width <= maxsize
            if (minsize <= 0)
                minsize = 1; // In case natural == 0.
            // If the limits cross, the minimum wins.
            if (maxsize < minsize)
                maxsize = minsize;
            
            if (width < minsize)
                width = minsize;
            else if (width > maxsize)
                width = maxsize;
            
            // Example: with a natural width of 10, a request of 25 and no maximum, the scale is
            // 2.5; a request below the natural width is raised so the scale never shrinks the
            // glyph.
            fontScaleX = (double) width / (double) natural;
            if (fontScaleX < 1.0)
                fontScaleX = 1.0;
        }

        if (sty && above + below > 0) {
            int natural = fm.getAscent() + fm.getDescent();
            
            int minsize;
            if (!Double.isNaN(minsizeFactor))
                minsize = (int) Math.rint(minsizeFactor * natural);
            else
                minsize = minsizeLength;
            
            int maxsize;
            if (!Double.isNaN(maxsizeFactor)) {
                if (maxsizeFactor == Double.MAX_VALUE)
                    maxsize = Integer.MAX_VALUE;
                else
                    maxsize = (int) Math.rint(maxsizeFactor * natural);
            } else
                maxsize = maxsizeLength;

            // Constrain specified height to minsize <= height <= maxsize
            if (minsize <= 0)
                minsize = 1; // In case natural == 0.
            if (maxsize < minsize)
                maxsize = minsize;

            // A symmetric operator must reach equally above and below, so it is sized from twice
            // the larger part: above 30 and below 10 give 60 rather than 40.
            int height;
            if (isSymmetric())
                height = 2 * Math.max(above, below);
            else
                height = above + below;
            
            if (height < minsize)
                height = minsize;
            else if (height > maxsize)
                height = maxsize;
            
            fontScaleY = (double) height / (double) natural;
            if (fontScaleY < 1.0)
                fontScaleY = 1.0;
        }

        // When both directions stretch, the larger scale is used for both so the glyph keeps its
        // proportions.
        if (stx && sty) {
            if (fontScaleY > fontScaleX)
                fontScaleX = fontScaleY;
            else
                fontScaleY = fontScaleX;
        } else {
            // Stretched vertically only: widen a little too.
            if (sty && fontScaleY > 2.0 && fontScaleX == 1.0)
                fontScaleX = 1.0 + (fontScaleY - 2.0) / 8.0;
            
            // Stretched horizontally only: heighten a little too.
            if (stx && fontScaleX > 2.0 && fontScaleY == 1.0)
                fontScaleY = 1.0 + (fontScaleX - 2.0) / 8.0;
        }

        // A new font is derived only when a scale has changed, and the label goes back to the
        // style's own font at 1.0 by 1.0.
        if (this.fontScaleX != fontScaleX 
            || this.fontScaleY != fontScaleY) {
            
            if (fontScaleX == 1.0 && fontScaleY == 1.0)
                this.font = style.fontSpec.font;
            else {
                this.font = style.fontSpec.font.deriveFont(
                    AffineTransform.getScaleInstance(fontScaleX, fontScaleY));
            }

            this.fontScaleX = fontScaleX;
            this.fontScaleY = fontScaleY;
        }

        // Layout runs with the new font; after a vertical stretch the baseline is then cleared to
        // -1 and the axis is set from the laid-out height.
        layout(1, 1, false);
        if (fontScaleY != 1.0) {
            baseLine = -1;
            // A non-symmetric request splits the height in the ratio of above to below: above 30,
            // below 10 and height 44 give an axis of 33; otherwise the axis is the middle.
            if (!isSymmetric() && above + below > 0)
                axis = above * height / (above + below);
            else
                axis = height/2;
        }
    }

    /**
     * Drops any scaling and lays out at the font's natural size.
     */
    private void unstretch()
    {
        this.font = style.fontSpec.font;
        this.fontScaleX = 1.0;
        this.fontScaleY = 1.0;
        layout(1, 1, false);
    }

    private boolean isSymmetric()
    {
        return (flags & SYMMETRIC_FLAG) != 0;
    }
}

// class MoLabel
