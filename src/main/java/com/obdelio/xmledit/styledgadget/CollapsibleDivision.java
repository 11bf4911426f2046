/*
 * Stacks the children vertically like a Division but, while collapsed, moves every child between
 * the first getNotCollapsibleHead() and the last getNotCollapsibleFoot() ones far off-screen and
 * can put an image in the place of the first hidden child. layoutContent makes two passes: the
 * first sets vertical positions and the width, and the second sets horizontal positions, which
 * needs the final width. Both passes, paintContent, printContent and grabsMouseButton share the
 * collapsed flag and the image position that layoutContent works out, so hit testing and drawing
 * use whatever the latest layout computed. A plain left click inside the image clears the flag and
 * calls refresh().
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * A Division which behaves as a CollapsibleGadget.
 *
 * <p>When collapsed, all children except the first
 * {@link #getNotCollapsibleHead()} and the last
 * {@link #getNotCollapsibleFoot()} ones are moved out of sight and
 * replaced by an optional image. Clicking this image expands the
 * division.
 */
public class CollapsibleDivision
    extends Division implements CollapsibleGadget
{
    /**
     * Read by layout, painting, relayout and hit testing; setCollapsed only stores it, so children
     * move only at the next layout.
     */
    private boolean collapsed;

    /**
     * Stored as bytes: the setters clamp to 0..127, so the cast never wraps, e.g. 200 becomes 127
     * and -3 becomes 0.
     */
    private byte notCollapsibleHead;
    private byte notCollapsibleFoot;

    /**
     * When null, the first hidden child's margins decide both the image's horizontal position and
     * its share of the width.
     */
    private Style.TextAlign collapsedImageAlign;
    private Image collapsedImage;
    /**
     * Cached image size, kept at 0 when there is no image, so that layout and hit testing do not
     * query the image each time.
     */
    private int collapsedImageW;
    private int collapsedImageH;

    /**
     * Image position in this gadget's coordinates, including border and padding; it is written
     * only while a layout actually places the image.
     */
    private int collapsedImageX;
    private int collapsedImageY;

    /**
     * Hidden children keep their size from layout but get this x and y, placing them far outside
     * any visible area.
     */
    private static final int OUT_OF_SIGHT = -5000000;

    public CollapsibleDivision()
    {
        this(Box.DEFAULT_STYLE);
    }

    public CollapsibleDivision(Style aStyle)
    {
        super(aStyle);
    }

    /**
     * Sets the number of initial children that will NOT be collapsed
     * when this node is collapsed.
     */
    public void setNotCollapsibleHead(int count)
    {
        if (count < 0)
            count = 0;
        else if (count > 0x7F)
            count = 0x7F;

        notCollapsibleHead = (byte) count;
    }

    /**
     * Returns the number of initial children that will NOT be collapsed
     * when this node is collapsed.
     */
    public int getNotCollapsibleHead()
    {
        return notCollapsibleHead;
    }

    /**
     * Sets the number of final children that will NOT be collapsed
     * when this node is collapsed.
     */
    public void setNotCollapsibleFoot(int count)
    {
        if (count < 0)
            count = 0;
        else if (count > 0x7F)
            count = 0x7F;

        notCollapsibleFoot = (byte) count;
    }

    /**
     * Returns the number of final children that will NOT be collapsed
     * when this node is collapsed.
     */
    public int getNotCollapsibleFoot()
    {
        return notCollapsibleFoot;
    }

    /**
     * Sets the image to display when this node is collapsed.
     */
    public void setCollapsedImage(Image image)
    {
        collapsedImage = image;
        if (image != null)
        {
            collapsedImageW = ImageResource.getImageWidth(image);
            collapsedImageH = ImageResource.getImageHeight(image);
        }
        else
            collapsedImageH = collapsedImageW = 0;
    }

    /**
     * Returns the image to display when this node is collapsed.
     */
    public Image getCollapsedImage()
    {
        return collapsedImage;
    }

    /**
     * Sets how to align the image displayed when this node is collapsed.
     *
     * <p>When specified, this alignment is used instead of the margins
     * of the first collapsed child.
     *
     * @param align {@link Style.TextAlign#LEFT},
     * {@link Style.TextAlign#RIGHT}, {@link Style.TextAlign#CENTER}
     * or null.
     */
    public void setCollapsedImageAlign(Style.TextAlign align)
    {
        collapsedImageAlign = align;
    }

    /**
     * Returns how to align the image displayed when this node is collapsed.
     */
    public Style.TextAlign getCollapsedImageAlign()
    {
        return collapsedImageAlign;
    }

    @Override
    public void setCollapsed(boolean flag)
    {
        collapsed = flag;
    }

    @Override
    public boolean isCollapsed()
    {
        return collapsed;
    }

    @Override
    public boolean isCollapsible()
    {
        // True only if some child lies between head and foot; e.g. 5 children, head 1, foot 2
        // hides children 1 and 2, but 3 children with the same counts hide none.
        return notCollapsibleHead + notCollapsibleFoot < children.length;
    }

    @Override
    protected void layoutContent(int width, int height, boolean forceConstraints)
    {
        // A forced layout with no usable width falls back to the widest child, as computed by
        // intrinsicWidth().
        if (forceConstraints && width <= 0)
            width = intrinsicWidth();

        // Without vertical border or padding, the first child sits at y=0 and the outer margins of
        // the first and last children merge into this box's own margins.
        boolean hb = style.hasVerticalBorderOrPadding();

        int my;
        int y;
        int w;
        int mt, mb;

        // Only the first hidden child is replaced by the image; later hidden ones add neither
        // width nor height.
        boolean firstCollapsed = true;

        int kids = children.length;

        // y is the bottom of the last placed item and my its pending bottom margin; adjacent
        // margins collapse to the larger one, e.g. a bottom margin of 8 followed by a top margin
        // of 5 leaves a gap of 8.
        y = 0;
        my = 0;
        this.width = 0;
        for (int i=0; i<kids; ++i)
        {
            Gadget kid = children[i];
            Styled styled = (Styled) kid;
            Style style2 = styled.getStyle();

            // Only positive margins are subtracted, since negative ones steer alignment in the
            // second pass; e.g. width 300, marginLeft 10, marginRight -1 gives w=290.
            if (forceConstraints)
            {
                // 'height' is ignored.
                if (width > 0)
                {
                    w = width;
                    if (style2.marginLeft > 0)
                        w -= style2.marginLeft;
                    if (style2.marginRight > 0)
                        w -= style2.marginRight;
                }
                else
                    w = -1;

                // Hidden children are laid out as well, so their sizes stay current for when the
                // division expands.
                kid.layout(w, -1, true);
            }

            mt = styled.getMarginTop();
            mb = styled.getMarginBottom();

            if (collapsed && i >= notCollapsibleHead && i < kids-notCollapsibleFoot)
            {
                kid.y = OUT_OF_SIGHT; // keep it out of sight

                // The first collapsed child is replaced by the collapsed
                // image. Its margins are added to the width of the image
                // only when collapsedImageAlign is unspecified.
                if (firstCollapsed)
                {
                    firstCollapsed = false;
                    // Without an image the hidden range takes no space at all, and my keeps the
                    // bottom margin of the last visible child.
                    if (collapsedImage != null)
                    {
                        w = collapsedImageW;
                        if (collapsedImageAlign == null)
                        {
                            if (style2.marginLeft > 0)
                                w += style2.marginLeft;
                            if (style2.marginRight > 0)
                                w += style2.marginRight;
                        }
                        if (w > this.width)
                            this.width = w;

                        if (i == 0 && hb == false)
                        {
                            // can be embedded in its parent's top padding
                            collapsedImageY = 0;
                        }
                        else
                        {
                            collapsedImageY = y +
                                ((my > mt) ? my : mt);
                        }
                        // The image then counts as a child carrying the first hidden child's
                        // bottom margin.
                        y = collapsedImageY + collapsedImageH;

                        my = mb;
                    }
                }
            }
            else
            {
                // Visible child: its width plus any positive side margins; the widest such value
                // becomes this.width.
                w = kid.width;
                if (style2.marginLeft > 0)
                    w += style2.marginLeft;
                if (style2.marginRight > 0)
                    w += style2.marginRight;
                if (w > this.width)
                    this.width = w;

                if (i == 0 && hb == false)
                {
                    // can be embedded in its parent's top padding
                    kid.y = 0;
                }
                else
                {
                    kid.y = y + ((my > mt) ? my : mt);
                }
                y = kid.y + kid.height;

                my = mb;
            }
        }
        // A positive requested width acts as a minimum; wider content still widens the box.
        if (width > 0 && this.width < width)
            this.width = width;
        // The trailing margin stays inside only when there is a border or padding; otherwise it
        // leaves through marginBottom below.
        this.height = y;
        if (hb)
            this.height += my;

        if (this.width < 1)
            this.width = 1;
        if (this.height < 1)
            this.height = 1;

        // -1 means no baseline; they stay so when no visible child is a TextLines.
        lastBaseLine = -1;
        firstBaseLine = -1;
        mt = style.marginTop;
        mb = style.marginBottom;
        if (kids > 0)
        {
            // A second pass is needed because right and centre alignment depend on the final
            // this.width.
            firstCollapsed = true;
            Gadget first = null;
            Gadget last = null;
            for (int i=0; i<kids; ++i)
            {
                Gadget kid = children[i];
                Style style2 = ((Styled) kid).getStyle();

                if (collapsed && i >= notCollapsibleHead && i < kids-notCollapsibleFoot)
                {
                    kid.x = OUT_OF_SIGHT;
                    if (firstCollapsed)
                    {
                        firstCollapsed = false;
                        if (collapsedImage != null)
                        {
                            if (collapsedImageAlign == null)
                            {
                                // A non-negative left margin aligns left at that offset, else a
                                // non-negative right margin aligns right, else the image is
                                // centred; e.g. width 200, image 40, both margins -1 give x=80.
                                if (style2.marginLeft >= 0)
                                    collapsedImageX = style2.marginLeft;
                                else if (style2.marginRight >= 0)
                                    collapsedImageX = this.width - style2.marginRight - collapsedImageW;
                                else
                                    collapsedImageX = (this.width - collapsedImageW)/2;
                            }
                            else
                            {
                                // An explicit alignment ignores margins; LEFT and any other value
                                // put the image at 0.
                                switch (collapsedImageAlign)
                                {
                                    case RIGHT:
                                        collapsedImageX = this.width - collapsedImageW;
                                        break;
                                    case CENTER:
                                        collapsedImageX = (this.width - collapsedImageW)/2;
                                        break;
                                    default:
                                        collapsedImageX = 0;
                                        break;
                                }
                            }
                            // Past the border and padding, as ContainerBox.layout moves the
                            // children after this method.
                            collapsedImageX += style.borderWidth + style.paddingLeft;
                            // collapsedImageY was reassigned in the first pass, so adding the
                            // offsets here shifts it only once per layout.
                            collapsedImageY += style.borderWidth + style.paddingTop;
                        }
                    }
                }
                else
                {
                    // first and last track visible children only, so baselines and margins never
                    // come from hidden ones.
                    if (first == null)
                        first = kid;
                    last = kid;

                    if (style2.marginLeft >= 0)
                        kid.x = style2.marginLeft;
                    else if (style2.marginRight >= 0)
                        kid.x = this.width - style2.marginRight - kid.width;
                    else   
                        kid.x = (this.width - kid.width)/2;
                }
            }
            if (first != null)
            {
                // Baselines are shifted by the child's y into this box's content coordinates.
                if (first instanceof TextLines)
                {
                    firstBaseLine = ((TextLines) first).getFirstBaseLine();
                    if (firstBaseLine >= 0)
                        firstBaseLine += first.y;
                }
                if (last instanceof TextLines)
                {
                    lastBaseLine = ((TextLines) last).getLastBaseLine();
                    if (lastBaseLine >= 0)
                        lastBaseLine += last.y;
                }

                // With no border or padding, the outer margin is the larger of this box's own and
                // the child's, e.g. an own top margin of 4 and a first-child top margin of 10 give
                // 10.
                if (hb == false)
                {
                    int mt2 = ((Styled) first).getMarginTop();
                    int mb2 = ((Styled) last).getMarginBottom();

                    if (mt2 > mt)
                        mt = mt2;
                    if (mb2 > mb)
                        mb = mb2;
                }
            }
        }
        // The margin fields are shorts, so larger values are capped at Short.MAX_VALUE.
        marginTop = (short) ((mt > Short.MAX_VALUE) ? Short.MAX_VALUE: mt);
        marginBottom = (short) ((mb > Short.MAX_VALUE) ? Short.MAX_VALUE: mb);
    }

    @Override
    protected int intrinsicWidth()
    {
        // Repeats the first pass's width rule after an unconstrained layout of each child; with no
        // children, or only hidden ones and no image, it returns 0.
        int maxW = 0;

        int w;

        boolean firstCollapsed = true;

        int kids = children.length;
        for (int i=0; i<kids; ++i)
        {
            Gadget kid = children[i];
            Styled styled = (Styled) kid;
            Style style2 = styled.getStyle();

            kid.layout(-1, -1, true);

            if (collapsed && i >= notCollapsibleHead && i < kids-notCollapsibleFoot)
            {
                if (firstCollapsed)
                {
                    firstCollapsed = false;
                    if (collapsedImage != null)
                    {
                        w = collapsedImageW;
                        if (collapsedImageAlign == null)
                        {
                            if (style2.marginLeft > 0)
                                w += style2.marginLeft;
                            if (style2.marginRight > 0)
                                w += style2.marginRight;
                        }
                        if (w > maxW)
                            maxW = w;
                    }
                }
            }
            else
            {
                w = kid.width;
                if (style2.marginLeft > 0)
                    w += style2.marginLeft;
                if (style2.marginRight > 0)
                    w += style2.marginRight;
                if (w > maxW)
                    maxW = w;
            }
        }
        return maxW;
    }

    @Override
    public void paintRelayout(Gadget child, int oldWidth, int oldHeight,
                              GadgetContainer.Side side, int extent)
    {
        // When children are hidden, relayout goes through doPaintRelayout rather than Division's
        // handling.
        if (collapsed && isCollapsible())
            doPaintRelayout(child, oldWidth, oldHeight, side, extent); 
        else
            super.paintRelayout(child, oldWidth, oldHeight, side, extent);
    }

    @Override
    protected void paintContent(Graphics g)
    {
        // Drawn after the superclass content, so the image paints on top of it.
        super.paintContent(g);
        drawCollapsedImage(g);
    }    

    @Override
    protected void printContent(Graphics g)
    {
        super.printContent(g);
        drawCollapsedImage(g);
    }

    private void drawCollapsedImage(Graphics g)
    {
        // isCollapsible is checked because the flag can be set while nothing is hidden, in which
        // case the latest layout computed no image position.
        if (collapsed && isCollapsible() && collapsedImage != null)
        {
            ImageResource.drawImage(g, collapsedImage, collapsedImageX, collapsedImageY);
        }
    }

// <editor-fold defaultstate="collapsed" desc="MouseGrabber">

    @Override
    public boolean grabsMouseButton(MouseEvent evt)
    {
        // The modifiers must equal BUTTON1_MASK exactly, so a held Shift or Ctrl, or another
        // button, is ignored.
        if (evt.getModifiers() != InputEvent.BUTTON1_MASK)
            return false;

        if (collapsed && isCollapsible() && collapsedImage != null)
        {
            int evtX = evt.getX();
            int evtY = evt.getY();
            int w = collapsedImageW;
            int h = collapsedImageH;
            int x = collapsedImageX;
            int y = collapsedImageY;
            // Half-open bounds: with x=80 and w=40, evtX 80 through 119 hit.
            return evtX >= x && evtX < x + w &&
                evtY >= y && evtY < y + h;
        }
        return false;
    }

    @Override
    public void handleMouseEvent(MouseEvent evt)
    {
        if (evt.getModifiers() == InputEvent.BUTTON1_MASK)
        {
            switch (evt.getID())
            {
                case MouseEvent.MOUSE_CLICKED:
                    // Only a click expands the division; presses and releases are ignored, and
                    // nothing here collapses it again.
                    setCollapsed(false);
                    refresh();
                    break;
            }
        }
    }

// </editor-fold>

}
