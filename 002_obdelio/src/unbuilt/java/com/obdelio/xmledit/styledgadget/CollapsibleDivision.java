/*
 * Lays out children in a vertical stack, like Division, but can hide a middle run of them and show
 * one clickable image in their place. The head and foot counts fix which children are hidden.
 * layoutContent moves hidden children out of sight and records where the image goes. paintContent
 * and printContent draw the image after the visible children, and grabsMouseButton with
 * handleMouseEvent turn a left click on it back into the expanded state. The hidden state has an
 * effect only while isCollapsible() holds, that is while some child lies outside both kept ranges.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * A Division which stores references to a number of children, typically Boxes 
 * or Divisions, and displays them either collapsed (takes very little screen 
 * real estate) or expanded (all its children are shown).
 * <p>
 * When not collapsed, a CollapsibleDivision looks and behaves exactly like 
 * a Division.
 * <p>
 * When collapsed, all the children, with the exception of the first 
 * <code>notCollapsibleHead</code> and last <code>notCollapsibleFoot</code> 
 * ones, are collapsed. They are replaced with a collapsedImage.
 * <p>
 * When clicked the collapsedImage returns the CollapsibleDivision to its
 * normal, expanded state.
 * <p>
 * When <code>!isCollapsible()</code> a CollapsibleDivision looks and behaves 
 * exactly like a Division.
 */
public class CollapsibleDivision extends Division
    implements CollapsibleGadget
{
    /**
     * Set by setCollapsed(true) and cleared by a left click on the collapsed image. When
     * isCollapsible() is false the hidden range in layoutContent is empty, so this flag then
     * changes nothing.
     */
    private boolean collapsed;
    
    /**
     * Count of leading children that stay visible when collapsed. It is a byte because the setter
     * clamps it to 0..127.
     */
    private byte notCollapsibleHead;
    /**
     * Count of trailing children that stay visible when collapsed, clamped like the head count.
     */
    private byte notCollapsibleFoot;
    
    /**
     * Drawn in place of the hidden children. When null, hidden children take no space and nothing
     * is drawn or clickable.
     */
    private Image collapsedImage;
    /**
     * Null places the image by the margins of the first hidden child, like any child. Otherwise it
     * is placed LEFT, CENTER or RIGHT against the full content width.
     */
    private Style.TextAlign collapsedImageAlign;
    
    // Computed by layoutContent().
    private int collapsedImageX;
    /**
     * Box-relative position read by drawCollapsedImage and grabsMouseButton. It is meaningful only
     * after a layout that found a hidden child while the image was non-null.
     */
    private int collapsedImageY;
    
    /**
     * Coordinate given to hidden children so they lie far outside any visible area. The insets
     * later added by ContainerBox.layout leave them still far negative.
     */
    private static final int OUT_OF_SIGHT = -1000000;
    
    public CollapsibleDivision() {
	this(Box.DEFAULT_STYLE);
    }

    public CollapsibleDivision(Style style) {
	super(style);
        
        // The default image comes from the shared icon set, and null alignment selects
        // margin-based placement.
        collapsedImage = Icon.get("expand-down");
        collapsedImageAlign = null;
        // Everything else set by Division.Division().
    }
    
    /**
     * Defines the number of first children which are never collapsed
     * when this gadget is collapsed and collapsible.
     */
    public void setNotCollapsibleHead(int notCollapsibleHead) {
        // Clamping to 0..127 keeps the byte cast lossless; for example 300 is stored as 127 and -4
        // as 0.
        if (notCollapsibleHead < 0) {
            notCollapsibleHead = 0;
        } else if (notCollapsibleHead > 127) {
            notCollapsibleHead = 127;
        }
        
        this.notCollapsibleHead = (byte) notCollapsibleHead;
    }
    
    public int getNotCollapsibleHead() {
        return notCollapsibleHead;
    }
    
    /**
     * Defines the number of last children which are never collapsed
     * when this gadget is collapsed and collapsible.
     */
    public void setNotCollapsibleFoot(int notCollapsibleFoot) {
        // Clamped the same way as the head count, so for example 200 becomes 127.
        if (notCollapsibleFoot < 0) {
            notCollapsibleFoot = 0;
        } else if (notCollapsibleFoot > 127) {
            notCollapsibleFoot = 127;
        }
        
        this.notCollapsibleFoot = (byte) notCollapsibleFoot;
    }
    
    public int getNotCollapsibleFoot() {
        return notCollapsibleFoot;
    }
    
    /**
     * Defines the image used for displaying this gadget when it is
     * collapsed.
     */
    public void setCollapsedImage(Image collapsedImage) {
        this.collapsedImage = collapsedImage;
    }
    
    public Image getCollapsedImage() {
        return collapsedImage;
    }
    
    /**
     * Defines the x displacement, relative to bounds, of the collapsed image 
     * when this gadget is collapsed and collapsible.
     * <br>Valid values: null, <code>LEFT</code>, 
     * <code>CENTER</code>, <code>RIGHT</code>.
     * <br>When "collapsedImageAlign == null", the automatic layout algorithm 
     * used is the same as the one used for laying out other gadgets. 
     * <br>Default: null.
     */
    public void setCollapsedImageAlign(Style.TextAlign collapsedImageAlign) {
        this.collapsedImageAlign = collapsedImageAlign;
    }
    
    public Style.TextAlign getCollapsedImageAlign() {
        return collapsedImageAlign;
    }
    
    //-----------------------------------------------------------------------
    // CollapsibleGadget contract
    //-----------------------------------------------------------------------
    
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
    
    public boolean isCollapsed() {
        return collapsed;
    }
    
    public boolean isCollapsible() {
        // True only when at least one child lies between the kept head and foot. With head 1 and
        // foot 1, three children give true and two give false.
        return notCollapsibleHead + notCollapsibleFoot < children.length;
    }
    
    //-----------------------------------------------------------------------
    // Superclass contract
    //-----------------------------------------------------------------------
    
    protected void layoutContent(
        int availableWidth, int availableHeight, boolean layoutChildren)
    {
        // Decides whether children's vertical margins stay inside this box or collapse out into
        // its own margins, which happens at the end of this method.
        boolean hasBorderOrPadding = style.hasBorderOrPadding();
        
        // Only the first hidden child reserves room for the image; later hidden children add
        // neither width nor height.
        boolean firstCollapsed = true;
        int collapsedImageWidth = 0;
        
        // nextY is the bottom of the last placed item and lastMarginBottom is its bottom margin,
        // which is used to collapse the gap to the next item.
        int nextY = 0;
        int lastMarginBottom = 0;
        
        // Set width and y of each Gadget.
        width = 0;
        
        for (int i=0; i<children.length; ++i) {
            Gadget gadget = children[i];
            
            // OK, children can only be Styled instances.
            Styled styled = (Styled) gadget;
            // This is the child's style and shadows the field. The horizontal margins used for
            // width and x come from it.
            Style style = styled.getStyle();
            
            if (layoutChildren) {
                int iAvailableWidth;
                // Each child gets the available width less its own positive margins. A
                // non-positive width passes -1, which layout treats as no limit, and the height is
                // always passed as -1.
                if (availableWidth > 0) {
                    iAvailableWidth = availableWidth;
                    if (style.marginLeft > 0) {
                        iAvailableWidth -= style.marginLeft;
                    }
                    if (style.marginRight > 0) {
                        iAvailableWidth -= style.marginRight;
                    }
                } else {
                    iAvailableWidth = -1;
                }
        
                gadget.layout(iAvailableWidth, -1, true);
            }
            
            // Vertical margins are read through the Styled interface, unlike the horizontal
            // margins, which are read from the style fields.
            int marginTop = styled.getMarginTop();
            int marginBottom = styled.getMarginBottom();
            
            // -----
            
            if (collapsed && 
                i >= notCollapsibleHead && 
                i < children.length - notCollapsibleFoot)
            {
                // No longer visible.
                gadget.y = OUT_OF_SIGHT;
                
                // The image takes the slot of the first hidden child, with that child's top margin
                // above it and its bottom margin below.
                if (firstCollapsed) {
                    firstCollapsed = false;
                    
                    if (collapsedImage != null) {
                        collapsedImageWidth = 
                            collapsedImage.getWidth(null);
                        
                        int iWidth = collapsedImageWidth;
                        // Horizontal margins count towards the width only when the image is placed
                        // by margins; an explicit alignment measures the image alone.
                        if (collapsedImageAlign == null) {
                            if (style.marginLeft > 0) {
                                iWidth += style.marginLeft;
                            }
                            if (style.marginRight > 0) {
                                iWidth += style.marginRight;
                            }
                        }

                        if (iWidth > width) {
                            width = iWidth;
                        }

                        // A first item in a box without border or padding sits at y 0, and its top
                        // margin collapses out into the box's margin instead.
                        if (i == 0 && !hasBorderOrPadding) {
                            collapsedImageY = 0;
                        } else {
                            // Adjacent vertical margins collapse to the larger one: after a bottom
                            // margin of 10 and before a top margin of 6, the gap is 10.
                            collapsedImageY = nextY +
                                (lastMarginBottom > marginTop ? 
                                 lastMarginBottom : marginTop);
                        }

                        nextY = collapsedImageY +
                            collapsedImage.getHeight(null);
                        lastMarginBottom = marginBottom;
                    }
                }
            } else {
                // A visible child's width plus its positive horizontal margins widens the content;
                // for example width 100 with margins 5 and 8 needs 113.
                int iWidth = gadget.width;
                if (style.marginLeft > 0) {
                    iWidth += style.marginLeft;
                }
                if (style.marginRight > 0) {
                    iWidth += style.marginRight;
                }
            
                if (iWidth > width) {
                    width = iWidth;
                }
            
                if (i == 0 && !hasBorderOrPadding) {
                    gadget.y = 0;
                } else {
                    gadget.y = nextY +
                        (lastMarginBottom > marginTop ? 
                         lastMarginBottom : marginTop);
                }
            
                nextY = gadget.y + gadget.height;
                lastMarginBottom = marginBottom;
            }
        }

        // Content is stretched to a positive available width, so it is never narrower than the
        // width offered.
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }
        // The last bottom margin is kept inside only when there is border or padding; otherwise it
        // becomes part of this box's bottom margin below.
        height = nextY;
        if (hasBorderOrPadding) {
            height += lastMarginBottom;
        }
        
        // Make sure width and height are not zero.
        if (width < 1) {
            width = 1;
        }
        if (height < 1) {
            height = 1;
        }
        
        // -----
        
        lastBaseLine = -1;
        // Baselines stay -1 unless the first or last visible child reports one.
        firstBaseLine = -1;
        
        // This is the field style again, since the loop variable is out of scope; these values
        // start as this box's own margins.
        int valueMarginTop = style.marginTop;
        int valueMarginBottom = style.marginBottom;
        
        if (children.length > 0) {
            // Reset so the second pass again handles the image only at the first hidden child,
            // matching the first pass.
            firstCollapsed = true;
            
            // Only visible children are tracked here, so baselines and collapsed margins ignore
            // hidden ones. Both stay null if every child is hidden.
            Gadget firstChild = null;
            Gadget lastChild = null;
            
            for (int i=0; i<children.length; ++i) {
                Gadget gadget = children[i];
                Style style = ((Styled) gadget).getStyle();
                
                if (collapsed && 
                    i >= notCollapsibleHead && 
                    i < children.length - notCollapsibleFoot)
                {
                    // No longer visible.
                    gadget.x = OUT_OF_SIGHT;
                    
                    if (firstCollapsed) {
                        firstCollapsed = false;
                        
                        if (collapsedImage != null) {
                            // With no alignment the image follows the child rule below: the left
                            // margin if it is non-negative, else the right margin, else centred.
                            if (collapsedImageAlign == null) {
                                if (style.marginLeft >= 0) {
                                    collapsedImageX = style.marginLeft;
                                } else
                                if (style.marginRight >= 0) {
                                    collapsedImageX = width -
                                        style.marginRight - collapsedImageWidth;
                                } else {
                                    collapsedImageX =
                                        (width - collapsedImageWidth) / 2;
                                } 
                            } else {
                                // An explicit alignment ignores margins, and any value other than
                                // RIGHT or CENTER, including LEFT, puts the image at x 0.
                                switch (collapsedImageAlign) {
                                case RIGHT:
                                    collapsedImageX =
                                        width - collapsedImageWidth;
                                    break;
                                case CENTER:
                                    collapsedImageX =
                                        (width - collapsedImageWidth) / 2;
                                    break;
                                default:
                                    collapsedImageX = 0;
                                    break;
                                }
                            }
                            // Past the border and padding, as ContainerBox.layout moves the
                            // children after this method.
                            collapsedImageX += style.borderWidth + style.paddingLeft;
                            collapsedImageY += style.borderWidth + style.paddingTop;
                        }
                    }
                } else {                
                    if (firstChild == null) {
                        firstChild = gadget;
                    }
                
                    lastChild = gadget;
                
                    // A negative margin counts as unset: a set left margin wins, then a set right
                    // margin, else the child is centred. With content width 200 and child width
                    // 50, both margins negative give x 75, and marginRight 10 alone gives x 140.
                    if (style.marginLeft >= 0) {
                        gadget.x = style.marginLeft;
                    } else
                    if (style.marginRight >= 0) {
                        gadget.x = width - style.marginRight - gadget.width;
                    } else {
                        gadget.x = (width - gadget.width) / 2;
                    }
                }
            }
            
            if (firstChild != null) {
                // A child's baseline is relative to that child, so the child's y is added. A
                // negative value means the child has no baseline and is kept as it is.
                if (firstChild instanceof TextLines) {
                    TextLines tli = (TextLines) firstChild;
                    firstBaseLine = tli.getFirstBaseLine();
                    if (firstBaseLine >= 0) { 
                        firstBaseLine += firstChild.y;
                    }
                }
                if (lastChild instanceof TextLines) {
                    TextLines tli = (TextLines) lastChild;
                    lastBaseLine = tli.getLastBaseLine();
                    if (lastBaseLine >= 0) { 
                        lastBaseLine += lastChild.y;
                    }
                }
                
                // Without border or padding, the first visible child's top margin and the last
                // visible child's bottom margin pass through. Each margin of this box becomes the
                // larger of its own value and the child's.
                if (!hasBorderOrPadding) {
                    int marginTop = 
                        ((Styled) firstChild).getMarginTop();
                    int marginBottom = 
                        ((Styled) lastChild).getMarginBottom();
                    
                    if (marginTop > valueMarginTop) {
                        valueMarginTop = marginTop;
                    }
                    if (marginBottom > valueMarginBottom) {
                        valueMarginBottom = marginBottom;
                    }    
                }
            }
        }
    
        // Margins are stored as shorts, so larger values are clamped; for example 40000 becomes
        // 32767.
        marginTop = (valueMarginTop > Short.MAX_VALUE) ? 
            Short.MAX_VALUE : (short) valueMarginTop;
        marginBottom = (valueMarginBottom > Short.MAX_VALUE) ? 
            Short.MAX_VALUE : (short) valueMarginBottom;
    }

    public void paintRelayout(Gadget whichChild,
        int oldWidth, int oldHeight,
        GadgetContainer.Side side, int amount)
    {
        // A child change goes through doPaintRelayout only while children are actually hidden.
        // Otherwise Division handles it, matching the rule that an expanded division behaves like
        // one.
        if (collapsed && isCollapsible()) {
            doPaintRelayout(whichChild, oldWidth, oldHeight, side, amount);
        } else {
            super.paintRelayout(whichChild, oldWidth, oldHeight, side, amount);
        }
    }
    
    protected void paintContent(Graphics g) {
        // ASSERT: paintBackground() has already been called.
        super.paintContent(g);

        // The image is drawn after the children so it appears on top of them; hidden children were
        // already moved out of sight by layout.
        drawCollapsedImage(g);
    }
    
    protected void printContent(Graphics g) {
        // ASSERT: print() already did what paintBackground() normally does.
        super.printContent(g);

        // Printing adds the image the same way, so printed output matches the screen.
        drawCollapsedImage(g);
    }
    
    private void drawCollapsedImage(Graphics g) {
        // Uses the same three conditions as grabsMouseButton, so the image is clickable exactly
        // when it is drawn.
        if (collapsed && isCollapsible() && collapsedImage != null) {
            g.drawImage(collapsedImage, collapsedImageX, collapsedImageY, null);
        }
    }
    
    public boolean grabsMouseButton(MouseEvent evt) {
        // The modifiers must equal BUTTON1_MASK exactly, so a click with Shift, Ctrl or another
        // button held is not grabbed.
        if (evt.getModifiers() != InputEvent.BUTTON1_MASK) {
            return false;
        }
        
        if (collapsed && isCollapsible() && collapsedImage != null) {
            int x = evt.getX();
            int y = evt.getY();
            
            int width = collapsedImage.getWidth(null);
            int height = collapsedImage.getHeight(null);
            
            // The hit test is half-open: a 16 by 16 image at (10, 20) catches x 10 to 25 and y 20
            // to 35.
            int imageX = collapsedImageX;
            int imageY = collapsedImageY;
            
            // inside collapsedImage?
            return x >= imageX && x < imageX + width &&
                y >= imageY && y < imageY + height;
        }
        
        return false;
    }
    
    public void handleMouseEvent(MouseEvent evt) {
        // Only a plain left-button click expands the division; presses, releases and drags are
        // ignored.
        if (evt.getModifiers() == InputEvent.BUTTON1_MASK) {
            if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
                // It's now expanded.
                setCollapsed(false);
                // refresh follows the flag change so the expanded state reaches layout and
                // display.
                refresh();
            }
        }
    }
}
