/*
 * Gives a styled gadget a CSS-like box of border and padding around content that subclasses lay
 * out and paint. layout removes the border and padding from the space offered, lets layoutContent
 * size the content, then adds them back to width and height. paint draws background and border at
 * full size, shifts the origin to the content corner and calls paintContent. Static helpers draw
 * rectangular borders as stacks of one-pixel lines, or rounded boxes on an antialiased Graphics2D
 * copy with corner radii scaled to fit, using a small stroke cache; others derive content size
 * limits from a parent gadget and draw or size placeholders for empty content.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * Subclasses supply layoutContent and paintContent; the style held here supplies the margins,
 * border width and padding used around them.
 */
public abstract class Box extends Gadget implements Styleable
{
    /**
     * Shared by every box built with the no-argument constructor, so a change to this object's
     * fields shows in all of those boxes at once.
     */
    public static final Style DEFAULT_STYLE = new Style();

    /**
     * Held by reference as given; nothing here checks it for null, and layout, paint and the
     * margin getters all read its fields, so a null style makes them throw NullPointerException.
     */
    protected Style style;

    protected Box()
    {
        this(DEFAULT_STYLE);
    }

    protected Box(Style aStyle)
    {
        // Goes through setStyle, so a subclass that overrides setStyle has its version run here,
        // before the subclass's own field initializers.
        setStyle(aStyle);
    }

    public void setStyle(Style aStyle)
    {
        // Width and height are changed only in layout, so a new border or padding size shows in
        // them only after the next layout.
        style = aStyle;
    }

    public Style getStyle()
    {
        return style;
    }

    public boolean hasDynamicVerticalMargins()
    {
        // Always false here: the margin getters below return fixed style values.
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

    /**
     * Example: borderWidth 2, paddingLeft 3 and paddingRight 5 give wdth 2*2+3+5 = 12, so a
     * maximum width of 100 reaches layoutContent as 88, while a maximum of 10 would become -2 and
     * is raised to 1. The border counts twice because it sits on both sides.
     */
    public void layout(int aMaxWidth, int aMaxHeight, boolean aForce)
    {
        int wdth =
            2*style.borderWidth + style.paddingLeft + style.paddingRight;
        int hgt =
            2*style.borderWidth + style.paddingTop + style.paddingBottom;

        // Only positive limits are reduced; zero or a negative limit is handed to layoutContent
        // unchanged.
        if( aMaxWidth > 0 ) {
            aMaxWidth -= wdth;

            // Keeps a positive limit positive, so a box too small for its own border and padding
            // still offers its content one pixel instead of a limit that would read as
            // non-positive.
            if( aMaxWidth <= 0 )
                aMaxWidth = 1;
        }

        if( aMaxHeight > 0 ) {
            aMaxHeight -= hgt;

            if( aMaxHeight <= 0 )
                aMaxHeight = 1;
        }

        // layoutContent must leave width and height at the content size alone; the two additions
        // below build the outer size on top of those values, so a subclass that left the old outer
        // size in place would grow by wdth and hgt on each layout.
        layoutContent(aMaxWidth, aMaxHeight, aForce);

        // Adds back exactly what was removed: content 88 wide plus wdth 12 gives an outer width of
        // 100.
        width += wdth;
        height += hgt;
    }

    protected abstract void layoutContent(int aMaxWidth, int aMaxHeight,
                                          boolean aForce);

    public void paint(Graphics aG)
    {
        // Background and border are drawn in the box's own coordinates, before the shift below.
        drawBox(aG, style, width, height);

        // The translation is not undone, so aG stays shifted by border plus padding after paint
        // returns; paintContent draws with its origin at the top-left of the content area.
        aG.translate(
            style.borderWidth + style.paddingLeft,
            style.borderWidth + style.paddingTop);

        paintContent(aG);
    }

    protected abstract void paintContent(Graphics aG);

    //--

    public static final void drawBox(Graphics aG, Style aStyle,
                                     int aWidth, int aHeight)
    {
        // A non-null borderRadius sends the whole job, background included, to the rounded path.
        if( aStyle.borderRadius != null ) {
            // Round box:

            drawRoundBox(aG, aStyle, aWidth, aHeight);
            return;
        }

        //-- Normal box:

        //- BackgroundColor:

        Rectangle clip = null;

        if( aStyle.backgroundColor != null ) {
            aG.setColor(aStyle.backgroundColor);
            // The background fills the whole clip rectangle of aG rather than a width by height
            // rectangle, so the painted area is whatever the clip covers; getClipBounds returns
            // null when no clip is set.
            clip = aG.getClipBounds();
            aG.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        //- BackgroundImage:

        if( aStyle.backgroundImage != null ) {
            // Reuses the clip fetched for the background when there was one.
            if( clip == null )
                clip = aG.getClipBounds();

            // The image is given the box size plus the clip rectangle.
            aStyle.backgroundImage.paint(aG, aWidth, aHeight,
                                         clip.x, clip.y, clip.width,
                                         clip.height);
        }

        //- Border:

        if( aStyle.borderStyle == Style.BorderStyle.NONE ||
            aStyle.borderWidth <= 0 ) {
            // Neither NONE nor a zero or negative width draws any border; the background above has
            // already been painted.
            return;
        }

        // A side is drawn only when its color is set; a null color leaves that side blank and also
        // stops the neighbouring sides from stepping inward toward it.
        boolean drawTop = (aStyle.borderTopColor != null);
        boolean drawRight = (aStyle.borderRightColor != null);
        boolean drawBottom = (aStyle.borderBottomColor != null);
        boolean drawLeft = (aStyle.borderLeftColor != null);

        if( ! drawTop && ! drawRight && ! drawBottom && ! drawLeft ) {
            return;
        }

        // The clip is still null here when neither background step ran; the private overload
        // fetches it then.
        drawBorder(aG, aStyle, aWidth, aHeight, clip,
                   drawTop, drawRight, drawBottom, drawLeft);
    }

    /**
     * Same border checks as drawBox but with no background; the clip is always fetched inside the
     * private overload.
     */
    public static final void drawBorder(Graphics aG, Style aStyle,
                                        int aWidth, int aHeight)
    {
        if( aStyle.borderRadius != null ) {
            // Round box:

            drawRoundBorder(aG, aStyle, aWidth, aHeight);
            return;
        }

        if( aStyle.borderStyle == Style.BorderStyle.NONE ||
            aStyle.borderWidth <= 0 ) {
            return;
        }

        boolean drawTop = (aStyle.borderTopColor != null);
        boolean drawRight = (aStyle.borderRightColor != null);
        boolean drawBottom = (aStyle.borderBottomColor != null);
        boolean drawLeft = (aStyle.borderLeftColor != null);

        if( ! drawTop && ! drawRight && ! drawBottom && ! drawLeft ) {
            return;
        }

        drawBorder(aG, aStyle, aWidth, aHeight, null,
                   drawTop, drawRight, drawBottom, drawLeft);
    }

    /**
     * Turns the style into up to two bands per side, an outer band of outerWidth lines in color1
     * and, after a gap of outerOffset lines, an inner band of innerWidth lines in color2, then
     * draws the sides in the order top, right, bottom, left as one-pixel lines. DOTTED and DASHED
     * leave early through drawNonSolidBox instead.
     */
    private static final void drawBorder(Graphics aG, Style aStyle,
                                         int aWidth, int aHeight,
                                         Rectangle aClip,
                                         boolean aDrawTop,
                                         boolean aDrawRight,
                                         boolean aDrawBottom,
                                         boolean aDrawLeft)
    {
        if( aClip == null )
            aClip = aG.getClipBounds();

        int outerWidth, outerOffset, innerWidth;
        // The zero defaults leave innerWidth at 0 for the single-band styles, so their second band
        // is never drawn.
        outerWidth = outerOffset = innerWidth = 0;

        Color topColor1, topColor2;
        Color rightColor1, rightColor2;
        Color bottomColor1, bottomColor2;
        Color leftColor1, leftColor2;
        topColor1 = topColor2 = null;
        rightColor1 = rightColor2 = null;
        bottomColor1 = bottomColor2 = null;
        leftColor1 = leftColor2 = null;

        switch( aStyle.borderStyle ) {
        case DOUBLE:
            // Splits the width into thirds: for borderWidth 7, outerWidth and outerOffset are 7 /
            // 3 = 2 and innerWidth is 7 - 4 = 3, so two lines, a two-line gap, then three lines
            // fill all seven. With borderWidth 2 the outer band and gap are 0 and only the two
            // inner lines are drawn.
            outerWidth = outerOffset = aStyle.borderWidth / 3;

            innerWidth = aStyle.borderWidth - 2*outerWidth;

            if( aDrawTop )
                topColor1 = topColor2 = aStyle.borderTopColor;

            if( aDrawRight )
                rightColor1 = rightColor2 = aStyle.borderRightColor;

            if( aDrawBottom )
                bottomColor1 = bottomColor2 = aStyle.borderBottomColor;

            if( aDrawLeft )
                leftColor1 = leftColor2 = aStyle.borderLeftColor;

            break;

        case GROOVE:
            // The two bands touch with no gap: borderWidth 5 gives outerWidth 2 and innerWidth 3.
            // Top and left go darker then brighter while right and bottom go brighter then darker,
            // so opposite sides shade in reverse.
            outerWidth = aStyle.borderWidth / 2;
            outerOffset = 0;
            innerWidth = aStyle.borderWidth - outerWidth;

            if( aDrawTop ) {
                topColor1 = aStyle.borderTopColor.darker();
                topColor2 = aStyle.borderTopColor.brighter();
            }

            if( aDrawLeft ) {
                leftColor1 = aStyle.borderLeftColor.darker();
                leftColor2 = aStyle.borderLeftColor.brighter();
            }

            if( aDrawRight ) {
                rightColor1 = aStyle.borderRightColor.brighter();
                rightColor2 = aStyle.borderRightColor.darker();
            }

            if( aDrawBottom ) {
                bottomColor1 = aStyle.borderBottomColor.brighter();
                bottomColor2 = aStyle.borderBottomColor.darker();
            }

            break;

        case RIDGE:
            // The same split as GROOVE with each side's darker and brighter shades swapped.
            outerWidth = aStyle.borderWidth / 2;
            outerOffset = 0;
            innerWidth = aStyle.borderWidth - outerWidth;

            if( aDrawTop ) {
                topColor1 = aStyle.borderTopColor.brighter();
                topColor2 = aStyle.borderTopColor.darker();
            }

            if( aDrawLeft ) {
                leftColor1 = aStyle.borderLeftColor.brighter();
                leftColor2 = aStyle.borderLeftColor.darker();
            }

            if( aDrawRight ) {
                rightColor1 = aStyle.borderRightColor.darker();
                rightColor2 = aStyle.borderRightColor.brighter();
            }

            if( aDrawBottom ) {
                bottomColor1 = aStyle.borderBottomColor.darker();
                bottomColor2 = aStyle.borderBottomColor.brighter();
            }

            break;

        case INSET:
            // One band of the full width; top and left are darker, right and bottom brighter.
            outerWidth = aStyle.borderWidth;

            if( aDrawTop )
                topColor1 = aStyle.borderTopColor.darker();

            if( aDrawLeft )
                leftColor1 = aStyle.borderLeftColor.darker();

            if( aDrawRight )
                rightColor1 = aStyle.borderRightColor.brighter();

            if( aDrawBottom )
                bottomColor1 = aStyle.borderBottomColor.brighter();

            break;

        case OUTSET:
            // The mirror of INSET: top and left brighter, right and bottom darker.
            outerWidth = aStyle.borderWidth;

            if( aDrawTop )
                topColor1 = aStyle.borderTopColor.brighter();

            if( aDrawLeft )
                leftColor1 = aStyle.borderLeftColor.brighter();

            if( aDrawRight )
                rightColor1 = aStyle.borderRightColor.darker();

            if( aDrawBottom )
                bottomColor1 = aStyle.borderBottomColor.darker();

            break;

        case DOTTED:
            // BEWARE: not implemented using Graphics2D.setRenderingHint.
            outerWidth = aStyle.borderWidth;

            if( aDrawTop )
                topColor1 = aStyle.borderTopColor;

            if( aDrawRight )
                rightColor1 = aStyle.borderRightColor;

            if( aDrawBottom )
                bottomColor1 = aStyle.borderBottomColor;

            if( aDrawLeft )
                leftColor1 = aStyle.borderLeftColor;

            // The stroke is set on the caller's own Graphics cast to Graphics2D, so aG must be a
            // Graphics2D; the old stroke is put back once the lines are drawn.
            Graphics2D g2D = (Graphics2D) aG;
            Stroke oldStroke = g2D.getStroke();

            // outerWidth is at least 1 here, since both public callers return early when
            // borderWidth is zero or less, and getDotStroke needs that.
            g2D.setStroke(getDotStroke(outerWidth));

            drawNonSolidBox(aG,
                            aStyle,
                            aWidth, aHeight, aClip,
                            aDrawTop, aDrawRight, aDrawBottom, aDrawLeft,
                            topColor1, rightColor1, bottomColor1, leftColor1);

            g2D.setStroke(oldStroke);
            // Returns so the band loops below, which draw one-pixel lines, are skipped.
            return;

        case DASHED:
            // BEWARE: not implemented using Graphics2D.setRenderingHint.
            outerWidth = aStyle.borderWidth;

            if( aDrawTop )
                topColor1 = aStyle.borderTopColor;

            if( aDrawRight )
                rightColor1 = aStyle.borderRightColor;

            if( aDrawBottom )
                bottomColor1 = aStyle.borderBottomColor;

            if( aDrawLeft )
                leftColor1 = aStyle.borderLeftColor;

            // Reuses the locals declared in the DOTTED case, which share the switch block's scope.
            g2D = (Graphics2D) aG;
            oldStroke = g2D.getStroke();

            g2D.setStroke(getDashStroke(outerWidth));

            drawNonSolidBox(aG,
                            aStyle,
                            aWidth, aHeight, aClip,
                            aDrawTop, aDrawRight, aDrawBottom, aDrawLeft,
                            topColor1, rightColor1, bottomColor1, leftColor1);

            g2D.setStroke(oldStroke);
            return;

        default:
            // SOLID:
            outerWidth = aStyle.borderWidth;

            // Any style not named above, SOLID among them, gets one band of the full width in the
            // plain side colors.
            if( aDrawTop )
                topColor1 = aStyle.borderTopColor;

            if( aDrawRight )
                rightColor1 = aStyle.borderRightColor;

            if( aDrawBottom )
                bottomColor1 = aStyle.borderBottomColor;

            if( aDrawLeft )
                leftColor1 = aStyle.borderLeftColor;

            break;
        }

        int x1, y1, x2, y2;

        // top and bottom are the first and last clip rows; the vertical sides clamp their lines to
        // them, while horizontal lines rely on aG's own clip.
        int top = aClip.y;
        int bottom = top + aClip.height - 1;

        // The top side is skipped unless the clip starts inside the top band: with borderWidth 3
        // and a clip starting at y 10, no top lines are drawn.
        if( aDrawTop && top < aStyle.borderWidth ) {
            x1 = y1 = y2 = 0;
            x2 = aWidth - 1;

            aG.setColor(topColor1);

            // Each pass draws one row and then steps down a pixel, moving each end inward where
            // the adjacent side is drawn, so corners meet on a diagonal. For aWidth 100 and a
            // 3-pixel solid border on top, left and right, the rows span x 0..99, 1..98 and 2..97.
            for(int i = 0; i < outerWidth; i++) {
                aG.drawLine(x1, y1, x2, y2);

                if( aDrawLeft )
                    x1++;
                y1++;

                if( aDrawRight )
                    x2--;
                y2 = y1;
            }

            // The inner band starts where the outer loop stopped, then skips outerOffset more rows
            // and pulls its ends inward by the same amount, which leaves the DOUBLE gap.
            if( innerWidth > 0 ) {
                int x3, y3, x4, y4;
                x3 = x1;
                y3 = y1;

                x4 = x2;
                y4 = y2;

                if( aDrawLeft )
                    x3 += outerOffset;

                y3 += outerOffset;

                if( aDrawRight )
                    x4 -= outerOffset;

                y4 = y3;

                aG.setColor(topColor2);

                for(int i = 0; i < innerWidth; i++) {
                    aG.drawLine(x3, y3, x4, y4);

                    if( aDrawLeft )
                        x3++;
                    y3++;

                    if( aDrawRight )
                        x4--;
                    y4 = y3;
                }
            }
        }

        // Drawn only when the clip reaches past aWidth - borderWidth, that is, overlaps the right
        // band.
        if( aDrawRight &&
            (aClip.x + aClip.width) > (aWidth - aStyle.borderWidth) ) {
            // Starts at the rightmost column; each pass steps one column left.
            x1 = x2 = aWidth - 1;
            y1 = 0;
            y2 = aHeight - 1;

            aG.setColor(rightColor1);

            for(int i = 0; i < outerWidth; i++) {
                aG.drawLine(x1, (y1 < top ? top : y1),
                            x2, (y2 > bottom ? bottom : y2));

                // The ends move inward only toward a side that is drawn, matching the top side's
                // diagonal.
                x1--;
                if( aDrawTop )
                    y1++;
                x2 = x1;
                if( aDrawBottom )
                    y2--;
            }

            if( innerWidth > 0 ) {
                int x3, y3, x4, y4;
                x3 = x1;
                y3 = y1;

                x4 = x2;
                y4 = y2;

                // Like the top side's inner band, shifted by outerOffset columns and rows to leave
                // the DOUBLE gap.
                x3 -= outerOffset;

                if( aDrawTop )
                    y3 += outerOffset;

                x4 = x3;

                if( aDrawBottom )
                    y4 -= outerOffset;

                aG.setColor(rightColor2);

                for(int i = 0; i < innerWidth; i++) {
                    aG.drawLine(x3, (y3 < top ? top : y3),
                                x4, (y4 > bottom ? bottom : y4));

                    x3--;
                    if( aDrawTop )
                        y3++;
                    x4 = x3;
                    if( aDrawBottom )
                        y4--;
                }
            }
        }

        // The clip's end row, y plus height, must pass aHeight - borderWidth for the bottom band
        // to be visible.
        if( aDrawBottom &&
            (top + aClip.height) > (aHeight - aStyle.borderWidth) ) {
            x1 = x2 = 0;
            // The bottom row starts at aHeight - 1 across the full width, and each pass steps one
            // row up.
            y1 = y2 = aHeight - 1;
            x2 = aWidth - 1;

            aG.setColor(bottomColor1);

            for(int i = 0; i < outerWidth; i++) {
                aG.drawLine(x1, y1, x2, y2);

                if( aDrawLeft )
                    x1++;
                y1--;

                if( aDrawRight )
                    x2--;
                y2 = y1;
            }

            if( innerWidth > 0 ) {
                int x3, y3, x4, y4;
                x3 = x1;
                y3 = y1;

                x4 = x2;
                y4 = y2;

                if( aDrawLeft )
                    x3 += outerOffset;

                y3 -= outerOffset;

                if( aDrawRight )
                    x4 -= outerOffset;

                y4 = y3;

                aG.setColor(bottomColor2);

                for(int i = 0; i < innerWidth; i++) {
                    aG.drawLine(x3, y3, x4, y4);

                    if( aDrawLeft )
                        x3++;
                    y3--;

                    if( aDrawRight )
                        x4--;
                    y4 = y3;
                }
            }
        }

        // Drawn only when the clip starts left of borderWidth; lines step one column right per
        // pass.
        if( aDrawLeft && aClip.x < aStyle.borderWidth ) {
            x1 = x2 = y1 = 0;
            y2 = aHeight - 1;

            aG.setColor(leftColor1);

            for(int i = 0; i < outerWidth; i++) {
                aG.drawLine(x1, (y1 < top ? top : y1),
                            x2, (y2 > bottom ? bottom : y2));

                x1++;
                if( aDrawTop )
                    y1++;
                x2 = x1;
                if( aDrawBottom )
                    y2--;
            }

            if( innerWidth > 0 ) {
                int x3, y3, x4, y4;
                x3 = x1;
                y3 = y1;

                x4 = x2;
                y4 = y2;

                x3 += outerOffset;

                if( aDrawTop )
                    y3 += outerOffset;

                x4 = x3;

                if( aDrawBottom )
                    y4 -= outerOffset;

                aG.setColor(leftColor2);

                for(int i = 0; i < innerWidth; i++) {
                    aG.drawLine(x3, (y3 < top ? top : y3),
                                x4, (y4 > bottom ? bottom : y4));

                    x3++;
                    if( aDrawTop )
                        y3++;
                    x4 = x3;
                    if( aDrawBottom )
                        y4--;
                }
            }
        }
    }

    /**
     * Draws one line per side along the box's outer edge, letting the dotted or dashed stroke set
     * by the caller supply the thickness; the tests for which sides the clip touches are the same
     * as in drawBorder.
     */
    private static final void drawNonSolidBox(Graphics aG, Style aStyle,
                                              int aWidth, int aHeight,
                                              Rectangle aClip,
                                              boolean aDrawTop,
                                              boolean aDrawRight,
                                              boolean aDrawBottom,
                                              boolean aDrawLeft,
                                              Color aTopColor,
                                              Color aRightColor,
                                              Color aBottomColor,
                                              Color aLeftColor)
    {
        int x1, y1, x2, y2;

        int top = aClip.y;
        int bottom = aClip.y + aClip.height - 1;

        if( aDrawTop && top < aStyle.borderWidth ) {
            x1 = y1 = y2 = 0;
            x2 = aWidth - 1;

            aG.setColor(aTopColor);
            aG.drawLine(x1, y1, x2, y2);
        }

        if( aDrawRight &&
            (aClip.x + aClip.width) > (aWidth - aStyle.borderWidth) ) {
            x1 = x2 = aWidth - 1;
            y1 = 0;
            y2 = aHeight - 1;

            aG.setColor(aRightColor);
            aG.drawLine(x1, (y1 < top ? top : y1),
                        x2, (y2 > bottom ? bottom : y2));
        }

        if( aDrawBottom &&
            (aClip.y + aClip.height) > (aHeight - aStyle.borderWidth) ) {
            x1 = x2 = 0;
            y1 = y2 = aHeight - 1;
            x2 = aWidth - 1;

            aG.setColor(aBottomColor);
            aG.drawLine(x1, y1, x2, y2);
        }

        if( aDrawLeft && aClip.x < aStyle.borderWidth ) {
            x1 = x2 = y1 = 0;
            y2 = aHeight - 1;

            aG.setColor(aLeftColor);
            aG.drawLine(x1, (y1 < top ? top : y1),
                        x2, (y2 > bottom ? bottom : y2));
        }
    }

    /**
     * Returns early when there is neither border nor background. All drawing that needs
     * translation or antialiasing happens on a copy from aG.create(), disposed in finally, so
     * those settings never reach the caller's Graphics.
     */
    private static final void drawRoundBox(Graphics aG, Style aStyle,
                                           int aWidth, int aHeight)
    {
        boolean hasBorder =
            (aStyle.borderStyle != Style.BorderStyle.NONE &&
             aStyle.borderWidth > 0);

        if( ! hasBorder && aStyle.backgroundColor == null &&
            aStyle.backgroundImage == null ) {
            return;
        }

        Graphics2D g2D = (Graphics2D) aG.create();

        try {
            if( aStyle.borderWidth > 0 ) {
                // Deflate coord system by 1/2 border width so that drawing
                // will fall *on* (rather than *inside*) imaginary border
                // rectangle. We'll countract this by deflating dimension too.

                int hbw = aStyle.borderWidth / 2;

                // For borderWidth 5, hbw is 2, so a 100 by 60 box is drawn as 96 by 56 shifted by
                // 2, 2; an odd width loses its remainder to integer division.
                aWidth -= 2*hbw;
                aHeight -= 2*hbw;

                g2D.translate(hbw, hbw);
            }

            // Antialiasing applies to the copy only.
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);

            BorderRadius borderRadius = null;

            //- BackgroundColor:

            if( aStyle.backgroundColor != null ) {
                // Radii are scaled against the deflated size, and the result is kept for the
                // border below.
                borderRadius = adjustBorderRadius(aStyle.borderRadius,
                                                  aWidth, aHeight);

                g2D.setColor(aStyle.backgroundColor);

                // Fills with the background color through the deflated, translated copy.
                fillRoundBox(g2D, aWidth, aHeight, borderRadius);
            }

            //- BackgroundImage:

            if( aStyle.backgroundImage != null ) {
                // The image goes through aG, not the copy, so it gets neither the half-border
                // shift nor antialiasing, though it does get the deflated size; its clip also
                // comes from aG.
                Rectangle clip = aG.getClipBounds();

                aStyle.backgroundImage.paint(aG, aWidth, aHeight,
                                             clip.x, clip.y, clip.width,
                                             clip.height);
            }

            //- Border:

            if( hasBorder ) {
                // Computes the radii only when the background step did not already.
                if( borderRadius == null ) {
                    borderRadius = adjustBorderRadius(aStyle.borderRadius,
                                                      aWidth, aHeight);
                }

                drawRoundBorder(g2D, aStyle, aWidth, aHeight, borderRadius);
            }
        } finally {
            g2D.dispose();
        }
    }

    /**
     * Border-only counterpart of drawRoundBox, reached from the public drawBorder, with the same
     * half-border deflation on its own disposable copy.
     */
    private static final void drawRoundBorder(Graphics aG, Style aStyle,
                                              int aWidth, int aHeight)
    {
        if( aStyle.borderStyle == Style.BorderStyle.NONE ||
            aStyle.borderWidth <= 0 ) {
            return;
        }

        Graphics2D g2D = (Graphics2D) aG.create();

        try {
            // borderWidth is at least 1 here, so the deflation always applies; borderWidth 1 gives
            // hbw 0 and no change.
            int hbw = aStyle.borderWidth / 2;

            aWidth -= 2*hbw;
            aHeight -= 2*hbw;

            g2D.translate(hbw, hbw);

            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);

            BorderRadius borderRadius =
                adjustBorderRadius(aStyle.borderRadius, aWidth, aHeight);

            drawRoundBorder(g2D, aStyle, aWidth, aHeight, borderRadius);
        } finally {
            g2D.dispose();
        }
    }

    /**
     * Strokes a rounded outline of the deflated size; the caller's translation and antialiasing on
     * aG2D are kept, while its stroke and color are replaced.
     */
    private static final void drawRoundBorder(Graphics2D aG2D, Style aStyle,
                                              int aWidth, int aHeight,
                                              BorderRadius aBorderRadius)
    {
        Color topColor = aStyle.borderTopColor;
        Color rightColor = aStyle.borderRightColor;
        Color bottomColor = aStyle.borderBottomColor;
        Color leftColor = aStyle.borderLeftColor;

        // One color on all four sides lets strokeRoundBox draw plainly; any difference switches it
        // to per-side colors with gradient corners.
        boolean singleColor =
            ObjectUtil.equals(topColor, rightColor) &&
            ObjectUtil.equals(rightColor, bottomColor) &&
            ObjectUtil.equals(bottomColor, leftColor);

        if( singleColor ) {
            // All four sides null means there is nothing to draw.
            if( topColor == null )
                return;

            aG2D.setColor(topColor);
        }

        // Set stroke:

        switch( aStyle.borderStyle ) {
        // Each stroke is the full borderWidth wide, matching the half-border shift the callers set
        // up.
        case DOTTED:
            aG2D.setStroke(getDotStroke(aStyle.borderWidth));
            break;

        case DASHED:
            aG2D.setStroke(getDashStroke(aStyle.borderWidth));
            break;

        // INSET, OUTSET, GROOVE, RIDGE and DOUBLE all reach here and are drawn as one solid line,
        // as the note above the stroke patterns says.
        default:
            // SOLID & Co:
            aG2D.setStroke(getSolidStroke(aStyle.borderWidth));
            break;
        }

        // Paint it:

        strokeRoundBox(aG2D,
                       aWidth, aHeight, aBorderRadius,
                       (! singleColor),
                       topColor, rightColor, bottomColor, leftColor);
    }

    /**
     * Turns the style's radii into pixel values for an aWidth by aHeight box. A negative entry is
     * a percentage of the side's length: topRightH of -25 on a width of 200 gives rint(25 * 200 /
     * 100) = 50. Numbers 1 to 4 run top-right, bottom-right, bottom-left, top-left.
     */
    private static final BorderRadius adjustBorderRadius(BorderRadius aBR,
                                                         int aWidth,
                                                         int aHeight)
    {
        int h1, v1, h2, v2, h3, v3, h4, v4;

        h1 = aBR.topRightH;
        if( h1 < 0 )
            h1 = (int) Math.rint(-h1*aWidth/100.0);

        v1 = aBR.topRightV;
        if( v1 < 0 )
            v1 = (int) Math.rint(-v1*aHeight/100.0);

        h2 = aBR.bottomRightH;
        if( h2 < 0 )
            h2 = (int) Math.rint(-h2*aWidth/100.0);

        v2 = aBR.bottomRightV;
        if( v2 < 0 )
            v2 = (int) Math.rint(-v2*aHeight/100.0);

        h3 = aBR.bottomLeftH;
        if( h3 < 0 )
            h3 = (int) Math.rint(-h3*aWidth/100.0);

        v3 = aBR.bottomLeftV;
        if( v3 < 0 )
            v3 = (int) Math.rint(-v3*aHeight/100.0);

        h4 = aBR.topLeftH;
        if( h4 < 0 )
            h4 = (int) Math.rint(-h4*aWidth/100.0);

        v4 = aBR.topLeftV;
        if( v4 < 0 )
            v4 = (int) Math.rint(-v4*aHeight/100.0);

        /*

        If the sum of the two corner radii of any side of the border image
        are greater than the corresponding length of that side, all border
        radii are proportionally reduced, in such a way as to make the
        adjacent border radii equivalent.

        In CSS3, the following relationships must be fulfilled:

        length of top border image >= border-top-left-radius + border-top-
        right-radius
        length of right border image >= border-top-right-radius + border-
        bottom-right-radius
        length of bottom border image >= border-bottom-right-radius + bor-
        der-bottom-left-radius
        length of left border image >= border-top-left-radius + border-
        bottom-left-radius

        */

        double f1 = 1.0;
        double f2 = 1.0;
        double f3 = 1.0;
        double f4 = 1.0;

        // One factor per side: f1 for the top, width over the two top horizontal radii; f2 the
        // bottom; f3 the left, height over the two left vertical radii; f4 the right. A side whose
        // radii sum to zero keeps factor 1.
        if( (h4 + h1) > 0 )
            f1 = (double) aWidth / (double) (h4 + h1);

        if( (h3 + h2) > 0 )
            f2 = (double) aWidth / (double) (h3 + h2);

        if( (v4 + v3) > 0 )
            f3 = (double) aHeight / (double) (v4 + v3);

        if( (v1 + v2) > 0 )
            f4 = (double) aHeight / (double) (v1 + v2);

        // The smallest factor is applied to all eight values, and only when below 1, so radii
        // shrink together and never grow. Width 100 with topLeftH 80 and topRightH 40 gives f1 =
        // 100 / 120, about 0.833, and the two become 67 and 33.
        double f = Math.min(f1, Math.min(f2, Math.min(f3, f4)));

        if( f < 1.0 ) {
            h1 = (int) Math.rint(h1*f);
            v1 = (int) Math.rint(v1*f);
            h2 = (int) Math.rint(h2*f);
            v2 = (int) Math.rint(v2*f);
            h3 = (int) Math.rint(h3*f);
            v3 = (int) Math.rint(v3*f);
            h4 = (int) Math.rint(h4*f);
            v4 = (int) Math.rint(v4*f);
        }

        // Returns the style's own object when nothing changed, so callers must not alter the
        // result.
        if( h1 == aBR.topRightH && v1 == aBR.topRightV &&
            h2 == aBR.bottomRightH && v2 == aBR.bottomRightV &&
            h3 == aBR.bottomLeftH && v3 == aBR.bottomLeftV &&
            h4 == aBR.topLeftH && v4 == aBR.topLeftV ) {
            return aBR;
        }

        return new BorderRadius(h1, v1, h2, v2, h3, v3, h4, v4);
    }

    /**
     * Fills a polygon joining the ends of the straight edges, which cuts each rounded corner on a
     * chord, and adds a filled quarter ellipse in each rounded corner to cover the rest. A corner
     * is rounded only when both its horizontal and vertical radius are positive.
     */
    private static final void fillRoundBox(Graphics2D aG2D,
                                           int aWidth, int aHeight,
                                           BorderRadius aBorderRadius)
    {
        int h1, v1, h2, v2, h3, v3, h4, v4;
        h1 = aBorderRadius.topRightH;
        v1 = aBorderRadius.topRightV;
        h2 = aBorderRadius.bottomRightH;
        v2 = aBorderRadius.bottomRightV;
        h3 = aBorderRadius.bottomLeftH;
        v3 = aBorderRadius.bottomLeftV;
        h4 = aBorderRadius.topLeftH;
        v4 = aBorderRadius.topLeftV;

        Polygon poly = new Polygon();
        int x, y;

        // Top Left Corner.
        x = y = 0;
        if( h4 > 0 && v4 > 0 )
            x = h4;
        // The polygon starts where the top edge begins.
        poly.addPoint(x, y);

        // Top Right Corner.
        y = 0;
        if( h1 > 0 && v1 > 0 ) {
            x = aWidth - h1;
            poly.addPoint(x, y);

            // Ellipse box 2*h1 by 2*v1 against the top-right corner; start 0 with extent 90 covers
            // its upper-right quarter, since Java arc angles start at three o'clock and run
            // counter-clockwise.
            aG2D.fillArc(aWidth - 2*h1, 0, 2*h1, 2*v1, 0, 90);

            x = aWidth;
            y = v1;
            poly.addPoint(x, y);
        } else {
            x = aWidth;
            poly.addPoint(x, 0);
        }

        // Bottom Right Corner.
        if( h2 > 0 && v2 > 0 ) {
            y = aHeight - v2;
            poly.addPoint(x, y);

            // Start -90, extent 90: the lower-right quarter.
            aG2D.fillArc(aWidth - 2*h2, aHeight - 2*v2, 2*h2, 2*v2,
                         -90, 90);

            x = aWidth - h2;
            y = aHeight;
            poly.addPoint(x, y);
        } else {
            x = aWidth;
            y = aHeight;
            poly.addPoint(x, y);
        }

        // Bottom Left Corner.
        if( h3 > 0 && v3 > 0 ) {
            x = h3;
            poly.addPoint(x, y);

            // Start -180: the lower-left quarter.
            aG2D.fillArc(0, aHeight - 2*v3, 2*h3, 2*v3, -180, 90);

            x = 0;
            y = aHeight - v3;
            poly.addPoint(x, y);
        } else {
            x = 0;
            poly.addPoint(x, y);
        }

        // Top Left Corner.
        if( h4 > 0 && v4 > 0 ) {
            poly.addPoint(x, v4);

            // Start -270, the same as 90: the upper-left quarter.
            aG2D.fillArc(0, 0, 2*h4, 2*v4, -270, 90);

            x = h4;
            y = 0;
            poly.addPoint(x, y);
        } else {
            y = 0;
            poly.addPoint(x, y);
        }

        aG2D.fillPolygon(poly);
    }

    /**
     * Walks the outline clockwise from the top-left: top edge, top-right arc, right edge, and so
     * on round to the top-left arc. With aMultiColor false every piece is drawn in the color
     * already set. Otherwise each edge uses its side color and is skipped when that is null, and
     * each arc gets a gradient from one side's color to the next, skipped only when both are null.
     * Coordinates use aWidth - 1 and aHeight - 1, unlike fillRoundBox, so the line lands on the
     * last column and row.
     */
    private static final void strokeRoundBox(Graphics2D aG2D,
                                             int aWidth, int aHeight,
                                             BorderRadius aBorderRadius,
                                             boolean aMultiColor,
                                             Color aTopColor,
                                             Color aRightColor,
                                             Color aBottomColor,
                                             Color aLeftColor)
    {
        int h1, v1, h2, v2, h3, v3, h4, v4;
        h1 = aBorderRadius.topRightH;
        v1 = aBorderRadius.topRightV;
        h2 = aBorderRadius.bottomRightH;
        v2 = aBorderRadius.bottomRightV;
        h3 = aBorderRadius.bottomLeftH;
        v3 = aBorderRadius.bottomLeftV;
        h4 = aBorderRadius.topLeftH;
        v4 = aBorderRadius.topLeftV;

        int x, y;

        // Top Left Corner.
        x = y = 0;
        if( h4 > 0 && v4 > 0 )
            x = h4;

        boolean paintForColor;
        if( aMultiColor ) {
            paintForColor = (aTopColor != null);

            if( paintForColor )
                aG2D.setColor(aTopColor);
        } else
            paintForColor = true;

        // Top Right Corner.
        if( h1 > 0 && v1 > 0 ) {
            // The top edge ends where the top-right arc's box begins.
            int x2 = aWidth - h1 - 1;
            int y2 = 0;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y2);

            int x3 = x2;
            int y3 = y2;

            if( aMultiColor ) {
                x3 = aWidth - 1;
                y3 = v1;

                // The gradient runs from the end of the top edge to the arc's end on the right
                // side, at aWidth - 1, v1.
                paintForColor = (aTopColor != null || aRightColor != null);

                if( paintForColor )
                    setGradient(aG2D, x2, y2, aTopColor, x3, y3, aRightColor);
            }

            int w2 = 2*h1;
            int hgt2 = 2*v1;

            if( paintForColor )
                aG2D.drawArc(aWidth - w2 - 1, 0, w2, hgt2, 0, 90);

            // The right edge starts where the arc ended.
            x = aWidth - 1;
            y = v1;

            if( aMultiColor )
                aG2D.setPaint(null);
        } else {
            int x2 = aWidth - 1;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y);

            x = x2;
        }

        if( aMultiColor ) {
            // Only the straight right edge uses the plain right color; the arcs on either end get
            // gradients.
            paintForColor = (aRightColor != null);

            if( paintForColor )
                aG2D.setColor(aRightColor);
        }

        // Bottom Right Corner.
        if( h2 > 0 && v2 > 0 ) {
            int x2 = x;
            int y2 = aHeight - v2 - 1;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y2);

            int x3 = x2;
            int y3 = y2;

            if( aMultiColor ) {
                // The gradient runs from the end of the right edge to the start of the bottom
                // edge.
                x3 = aWidth - h2 - 1;
                y3 = aHeight - 1;

                paintForColor = (aRightColor != null || aBottomColor != null);

                if( paintForColor )
                    setGradient(aG2D, x2, y2, aRightColor, x3, y3, aBottomColor);
            }

            int w2 = 2*h2;
            int hgt2 = 2*v2;

            if( paintForColor )
                aG2D.drawArc(aWidth - w2 - 1, aHeight - hgt2 - 1, w2, hgt2,
                             -90, 90);

            x = aWidth - h2 - 1;
            y = aHeight - 1;

            if( aMultiColor )
                aG2D.setPaint(null);
        } else {
            int y2 = aHeight - 1;

            if( paintForColor )
                aG2D.drawLine(x, y, x, y2);

            y = y2;
        }

        if( aMultiColor ) {
            paintForColor = (aBottomColor != null);

            if( paintForColor )
                aG2D.setColor(aBottomColor);
        }

        // Bottom Left Corner.
        if( h3 > 0 && v3 > 0 ) {
            int x2 = h3;
            int y2 = y;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y2);

            int x3 = x2;
            int y3 = y2;

            if( aMultiColor ) {
                x3 = 0;
                // Gradient end is where the left edge starts.
                y3 = aHeight - v3 - 1;

                paintForColor = (aBottomColor != null || aLeftColor != null);

                if( paintForColor )
                    setGradient(aG2D, x2, y2, aBottomColor, x3, y3, aLeftColor);
            }

            int w2 = 2*h3;
            int hgt2 = 2*v3;

            if( paintForColor )
                aG2D.drawArc(0, aHeight - hgt2 - 1, w2, hgt2, -180, 90);

            x = 0;
            y = aHeight - v3 - 1;

            if( aMultiColor )
                aG2D.setPaint(null);
        } else {
            int x2 = 0;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y);

            x = x2;
        }

        if( aMultiColor ) {
            paintForColor = (aLeftColor != null);

            if( paintForColor )
                aG2D.setColor(aLeftColor);
        }

        // Top Left Corner.
        if( h4 > 0 && v4 > 0 ) {
            int x2 = x;
            int y2 = v4;

            if( paintForColor )
                aG2D.drawLine(x, y, x2, y2);

            int x3 = x2;
            int y3 = y2;

            if( aMultiColor ) {
                // Gradient end is back at the top edge's starting point, closing the loop.
                x3 = h4;
                y3 = 0;

                paintForColor = (aLeftColor != null || aTopColor != null);

                if( paintForColor )
                    setGradient(aG2D, x2, y2, aLeftColor, x3, y3, aTopColor);
            }

            int w2 = 2*h4;
            int hgt2 = 2*v4;

            if( paintForColor )
                aG2D.drawArc(0, 0, w2, hgt2, -270, 90);

            x = h4;
            y = 0;

            if( aMultiColor )
                aG2D.setPaint(null);
        } else {
            int y2 = 0;

            if( paintForColor )
                aG2D.drawLine(x, y, x, y2);

            y = y2;
        }
    }

    /**
     * Null colors become fully transparent white, so a corner next to an undrawn side fades out:
     * red to null runs from opaque red to alpha 0. Equal colors give a plain color instead of a
     * GradientPaint.
     */
    private static final void setGradient(Graphics2D aG2D,
                                          int aX1, int aY1, Color aC1,
                                          int aX2, int aY2, Color aC2)
    {
        if( aC1 == null )
            aC1 = TRANSPARENT_WHITE;

        if( aC2 == null )
            aC2 = TRANSPARENT_WHITE;

        if( aC1.equals(aC2) )
            aG2D.setColor(aC1);
        else
            aG2D.setPaint(new GradientPaint(aX1, aY1, aC1, aX2, aY2, aC2));
    }

    //--

    public static final void getContentSizeConstraints(Gadget aGadget,
                                                       Style aStyle,
                                                       Dimension aResult)
    {
        // Without a parent both limits are -1, which the positive checks here and in layout leave
        // untouched.
        if( aGadget.parent == null ) {
            aResult.height = -1;
            aResult.width = -1;
            return;
        }

        // The parent fills aResult; the same border and padding sums as in layout are then
        // removed, clamped to 1 and skipped when not positive.
        aGadget.parent.getSizeConstraints(aGadget, aResult);

        if( aResult.width > 0 ) {
            aResult.width -=
                2*aStyle.borderWidth + aStyle.paddingLeft + aStyle.paddingRight;

            if( aResult.width <= 0 )
                aResult.width = 1;
        }

        if( aResult.height > 0 ) {
            aResult.height -=
                2*aStyle.borderWidth + aStyle.paddingTop + aStyle.paddingBottom;

            if( aResult.height <= 0 )
                aResult.height = 1;
        }
    }

    public static final void drawEmptyContent(Graphics aG, Style aStyle,
                                              int aWidth, int aHeight)
    {
        // Fetches the PATTERN1 icon in the style's color and passes it with its size and the area
        // 0, 0, aWidth, aHeight to AWTUtil.drawPattern.
        Icon.Id id = Icon.Id.PATTERN1;

        Image img = Icon.get(id, aStyle.color, null);
        Icon.Info info = Icon.getInfo(id);

        AWTUtil.drawPattern(aG, img, info.width, info.height,
                            0, 0, aWidth, aHeight);
    }

    public static final void drawEmptyTextContent(Graphics aG, Style aStyle,
                                                  int aWidth, int aHeight)
    {
        // Same as drawEmptyContent but with PATTERN2.
        Icon.Id id = Icon.Id.PATTERN2;

        Image img = Icon.get(id, aStyle.color, null);
        Icon.Info info = Icon.getInfo(id);

        AWTUtil.drawPattern(aG, img, info.width, info.height,
                            0, 0, aWidth, aHeight);
    }

    public static final Dimension getEmptyContentSize(Gadget aGadget,
                                                      Style aStyle)
    {
        // Allocating form of the overload below.
        Dimension result = new Dimension();
        getEmptyContentSize(aGadget, aStyle, result);
        return result;
    }

    public static final void getEmptyContentSize(Gadget aGadget, Style aStyle,
                                                 Dimension aResult)
    {
        // Width of one 'M' in the style's font and the font height times lineHeight, rounded by
        // adding 0.5 and truncating: height 15 with lineHeight 1.2 gives 18. Both are raised to at
        // least 4.
        FontMetrics fm = aGadget.getFontMetrics(aStyle.font);

        aResult.width = fm.charWidth('M');
        aResult.height = (int) (0.5 + fm.getHeight()*aStyle.lineHeight);

        if( aResult.width < 4 )
            aResult.width = 4;

        if( aResult.height < 4 )
            aResult.height = 4;
    }

    //--

    // BorderStyle.{NONE, INSET, GROOVE, RIDGE, OUTSET} => solid line stroke.

    private static final float[] DOT_PATTERN = { 1, 2 };
    /**
     * Dash arrays are in user-space units and are not scaled by stroke width: dots are 1 on and 2
     * off, dashes 4 on and 4 off.
     */
    private static final float[] DASH_PATTERN = { 4, 4 };

    /**
     * Strokes for widths 1, 2 and 3 at index width - 1, built once; wider strokes are made on each
     * call by the getters below.
     */
    private static BasicStroke[] SOLIDS = new BasicStroke[3]; // 1, 2, 3 px-wide
    private static BasicStroke[] DOTS = new BasicStroke[3];
    private static BasicStroke[] DASHES = new BasicStroke[3];

    static {
        // DOTS.length is also the length of SOLIDS and DASHES.
        for(int i = 0; i < DOTS.length; i++) {
            float width = (float) (i + 1);

            // Square caps on solid lines, butt caps on the patterned ones so each dot or dash
            // keeps its length; miter limit 10 throughout.
            SOLIDS[i] = new BasicStroke(width, BasicStroke.CAP_SQUARE,
                                        BasicStroke.JOIN_MITER, 10.0f);

            DOTS[i] = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                      BasicStroke.JOIN_MITER, 10,
                                      DOT_PATTERN, 0);

            DASHES[i] = new BasicStroke(width, BasicStroke.CAP_BUTT,
                                        BasicStroke.JOIN_MITER, 10,
                                        DASH_PATTERN, 0);
        }
    }

    private static final BasicStroke getSolidStroke(int aWidth)
    {
        // aWidth must be at least 1, since 0 would index -1; callers only reach the getters with a
        // positive border width.
        if( aWidth <= SOLIDS.length )
            return SOLIDS[aWidth - 1];
        else
            return new BasicStroke((float) aWidth, BasicStroke.CAP_SQUARE,
                                   BasicStroke.JOIN_MITER, 10.0f);
    }

    private static final BasicStroke getDotStroke(int aWidth)
    {
        // Same cache rule as getSolidStroke; wider strokes use the same dot pattern and caps as
        // the cached ones.
        if( aWidth <= DOTS.length )
            return DOTS[aWidth - 1];
        else
            return new BasicStroke((float) aWidth, BasicStroke.CAP_BUTT,
                                   BasicStroke.JOIN_MITER, 10.0f,
                                   DOT_PATTERN, 0);
    }

    private static final BasicStroke getDashStroke(int aWidth)
    {
        // Same cache rule again, for the dash pattern.
        if( aWidth <= DASHES.length )
            return DASHES[aWidth - 1];
        else
            return new BasicStroke((float) aWidth, BasicStroke.CAP_BUTT,
                                   BasicStroke.JOIN_MITER, 10.0f,
                                   DASH_PATTERN, 0);
    }

    //--

    private static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);
}
