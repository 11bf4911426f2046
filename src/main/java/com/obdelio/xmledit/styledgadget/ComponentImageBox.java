/*
 * A styled box whose content is an image produced by a renderer. The style's border and padding
 * become the image's insets, and Box.drawBox paints the background and border. Baselines are
 * delegated to the renderer, which is cast to ComponentImageBoxRenderer. refresh repaints in place
 * or asks the parent to lay out again, depending on whether size or baselines changed.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentImage;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Graphics;

/**
 * The styled box Gadget which uses a ComponentImageBoxRenderer for
 * displaying its content. A ComponentImageBox has margins, background
 * color, borders, paddings, and so on. Background color and borders are
 * drawn by paintBackground(Graphics).
 */
public abstract class ComponentImageBox extends ComponentImage
    implements Styleable, TextLines
{
    protected Style style;
    
    public ComponentImageBox(ComponentImageBoxRenderer renderer) {
	this(Box.DEFAULT_STYLE, renderer);
    }

    public ComponentImageBox(Style style, ComponentImageBoxRenderer renderer) {
        // initialize stores the style and installs the renderer, and relayout then sizes the box.
        initialize(style, renderer);
        relayout();
    }
    
    /**
     * Leaves the box uninitialised so a subclass can call initialize itself once it has its style
     * and renderer.
     */
    protected ComponentImageBox() {
    }
    
    protected void initialize(Style style, ComponentImageBoxRenderer renderer) {
        // The style is stored before the inherited initialization runs, as the inset and margin
        // getters dereference it.
        setStyle(style);
        super.initialize(renderer);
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

    public void refresh() {
        int oldWidth = width;
        int oldHeight = height;
        int oldBaseLine0 = getFirstBaseLine();
        int oldBaseLine1 = getLastBaseLine();
        
        relayout(true);
        
        // A repaint is enough when width, height and both baselines are unchanged. Otherwise the
        // parent, if any, lays out again around this box, given Side.NONE and -1.
        if (width == oldWidth && 
            height == oldHeight &&
            getFirstBaseLine() == oldBaseLine0 &&
            getLastBaseLine() == oldBaseLine1) 
        {
            repaint(0, 0, width, height, true);
        } else {
            if (parent != null) {
                // May call repaint().
                parent.paintRelayout(
                    this, oldWidth, oldHeight, 
                    GadgetContainer.Side.NONE, -1);
            }
        }
    }

    //-----------------------------------------------------------------------
    // TextLines contract
    //-----------------------------------------------------------------------
    
    public int getFirstBaseLine() {
	// The cast holds for boxes built through initialize, which takes only a
	// ComponentImageBoxRenderer. The renderer computes the offset, and -1 means there is no
	// baseline.
	return ((ComponentImageBoxRenderer) renderer).getFirstBaseLine(this);
    }

    public int getLastBaseLine() {
	return ((ComponentImageBoxRenderer) renderer).getLastBaseLine(this);
    }

    //-----------------------------------------------------------------------
    // ComponentImage contract
    //-----------------------------------------------------------------------
    
    protected int getTopMargin() {
        // Each inset combines the uniform border width with the padding of that side.
        return style.borderWidth + style.paddingTop;
    }
    
    protected int getRightMargin() {
        return style.borderWidth + style.paddingRight;
    }
    
    protected int getBottomMargin() {
        return style.borderWidth + style.paddingBottom;
    }
    
    protected int getLeftMargin() {
        return style.borderWidth + style.paddingLeft;
    }
    
    protected void paintBackground(Graphics g) {
        // Background and border cover the full box size, insets included.
        Box.drawBox(g, style, width, height);
    }
}
