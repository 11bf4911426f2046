/*
 * Wraps an AWT Component in a styled box whose border and padding become the wrapper's inset on
 * each side; Box.drawBox paints the background and border. refresh lays the box out again, then
 * either repaints it in place or, when size or baselines changed, passes the change to the parent.
 * Baselines come from the component when it implements TextLines, shifted down by the top border
 * and padding.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmledit.gadget.GadgetContainer;

import java.awt.Component;
import java.awt.Graphics;

/**
 * The styled box Gadget which wraps a Component. A ComponentBox has
 * margins, background color, borders, paddings, and so on. Background
 * color and borders are drawn by paintBackground(Graphics).
 */
public class ComponentBox extends ComponentWrapper
    implements Styleable, TextLines
{
    protected Style style;
    
    public ComponentBox(Component c) {
	this(Box.DEFAULT_STYLE, c);
    }

    public ComponentBox(Style style, Component c) {
	// The style is stored first because every margin and inset getter here dereferences it.
	setStyle(style);
        initialize(c);
        relayout();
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
	// Vertical margins are fixed by the style and never computed from content.
	return false;
    }

    public int getMarginTop() {
	return style.marginTop;
    }

    public int getMarginBottom() {
	return style.marginBottom;
    }
        
    public void refresh() {
        // Size and both baselines are captured before relayout so the result can be compared with
        // them.
        int oldWidth = width;
        int oldHeight = height;
        int oldBaseLine0 = getFirstBaseLine();
        int oldBaseLine1 = getLastBaseLine();
        
        relayout(true);
        
        // Unchanged size and baselines need only a repaint of this box. Any difference, such as
        // height 30 becoming 40, goes to the parent with Side.NONE and -1, and with no parent
        // nothing is repainted.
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
	// Only a component that implements TextLines has baselines, and any negative value becomes -1.
	// Otherwise the top border and padding are added, so border 1, padding 4 and baseline 12 give
	// 17.
	if (component instanceof TextLines) {
	    TextLines tli = (TextLines) component;
	    int baseLine = tli.getFirstBaseLine();
	    if (baseLine < 0) {
		return -1;
	    } else {
		return style.borderWidth + style.paddingTop + baseLine;
	    }
	} else {
	    return -1;
	}
    }

    public int getLastBaseLine() {
	if (component instanceof TextLines) {
	    TextLines tli = (TextLines) component;
	    int baseLine = tli.getLastBaseLine();
	    if (baseLine < 0) {
		return -1;
	    } else {
		// Uses the same top offset as the first baseline, since both are measured from the box's
		// top edge.
		return style.borderWidth + style.paddingTop + baseLine;
	    }
	} else {
	    return -1;
	}
    }

    //-----------------------------------------------------------------------
    // ComponentWrapper contract
    //-----------------------------------------------------------------------
    
    protected int getTopMargin() {
        // Each inset is the uniform border width plus that side's padding.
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
        // Fills the background and border over the whole box, insets included.
        Box.drawBox(g, style, width, height);
    }
}
