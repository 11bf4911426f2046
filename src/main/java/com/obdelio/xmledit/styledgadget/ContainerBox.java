package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The styled box Gadget which contains other Gadgets. A ContainerBox has
 * margins, background color, borders, paddings, and so on. Background
 * color and borders are drawn by paint(Graphics) and print(Graphics).
 */
public abstract class ContainerBox extends GadgetContainer 
    implements Styleable
{
    protected Style style;
    
    protected ContainerBox() {
	this(Box.DEFAULT_STYLE);
    }

    protected ContainerBox(Style style) {
	setStyle(style);
    }
    
    //-----------------------------------------------------------------------
    // Styleable contract
    //-----------------------------------------------------------------------
    
    public void setStyle(Style style) {
        this.style = style;
    }
    
    public Style getStyle() {
	return style;
    }
    
    //-----------------------------------------------------------------------
    // Styled contract
    //-----------------------------------------------------------------------
    
    public boolean hasDynamicVerticalMargins() {
	return false;
    }

    public int getMarginTop() {
	return style.marginTop;
    }

    public int getMarginBottom() {
	return style.marginBottom;
    }
    
    //-----------------------------------------------------------------------
    // Gadget contract
    //-----------------------------------------------------------------------

    public void layout(int availableWidth, 
                       int availableHeight, boolean layoutChildren) 
    {
        // leftInset and topInset are needed in order to relocate the
        // children laid out relative to content's top left corner (0, 0).
        
        int leftInset = style.borderWidth + style.paddingLeft;
        int topInset = style.borderWidth + style.paddingTop;
        
        // Transform bounds into content bounds.
        
        int contentWidth = leftInset + style.borderWidth + style.paddingRight;
        // Despite the names, these hold the total insets, e.g. border 2, left padding 3 and right
        // padding 5 give contentWidth 12.
        int contentHeight = topInset + style.borderWidth + style.paddingBottom;
        
        // Only positive sizes are constraints and are reduced. The result is floored at 1, so a
        // tight constraint never turns into a non-positive value, which would mean unconstrained.
        if (availableWidth > 0) {
            availableWidth -= contentWidth;
            if (availableWidth <= 0) {
                availableWidth = 1;
            }
        }
        
        if (availableHeight > 0) {
            availableHeight -= contentHeight;
            if (availableHeight <= 0) {
                availableHeight = 1;
            }
        }
        
        // Empty boxes ignore layoutChildren.
        if (children.length == 0) {
            layoutEmptyContent(availableWidth, availableHeight);
        } else {
            layoutContent(availableWidth, availableHeight, layoutChildren);
            
            // Children have been laid out relative to content's top-left
            // corner. Now let's relocate them relative to box's top left
            // corner.
        
            for (int i=0; i<children.length; ++i) {
                Gadget gadget = children[i];
                gadget.x += leftInset;
                gadget.y += topInset;
            }
        }
        
        // Transform content width and height into
        // box width and height.
            
        width += contentWidth;
        height += contentHeight;
    }
    
    protected void layoutEmptyContent(int availableWidth, int availableHeight) {
        Dimension size = Box.getEmptyContentSize(this, style);
        
        width = size.width;
        height = size.height;
        // Stretched to the available width, never shrunk.
        if (availableWidth > 0 && width < availableWidth) {
            width = availableWidth;
        }
    }
    
    // Called by layout(int, int, boolean) after it has transformed bounds 
    // into content bounds, when this box has children.
    protected abstract void layoutContent(
        int availableWidth, int availableHeight, boolean layoutChildren);
    
    /**
     * Children already include the insets from layout(), so paintContent() needs no translation;
     * only empty content is translated.
     */
    public void paint(Graphics g) {
        // Draw eventual background and border.
        Box.drawBox(g, style, width, height);
        
        if (children.length == 0) {
            paintEmptyContent(g);
        } else {                
            paintContent(g);
        }
    }
    
    protected void paintEmptyContent(Graphics g) {
        int leftInset = style.borderWidth + style.paddingLeft;
        int topInset = style.borderWidth + style.paddingTop;
        
        int contentWidth =
            width - (leftInset + style.borderWidth + style.paddingRight);
        int contentHeight =
            height - (topInset + style.borderWidth + style.paddingBottom);
        
        g.translate(leftInset, topInset);
        Box.drawEmptyContent(g, style, contentWidth, contentHeight);
    }
    
    // Called by paint(Graphics) after it has drawn eventual background
    // and border. Default implementation paints the children.
    protected void paintContent(Graphics g) {
        // Paints the children at the positions set by layout().
        super.paint(g);
    }
    
    public void print(Graphics g) {
        // Draw eventual background and border.
        Box.drawBox(g, style, width, height);
        
        if (children.length == 0) {
            printEmptyContent(g);
        } else {                
            printContent(g);
        }
    }
    
    protected void printEmptyContent(Graphics g) {
        // Printing empty content shares the painting path.
        paintEmptyContent(g);
    }
    
    // Called by print(Graphics) after it has drawn eventual background
    // and border. Default implementation prints the children.
    protected void printContent(Graphics g) {
        super.print(g);
    }
}
