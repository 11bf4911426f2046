/*
 * An element view drawn as a markup tree inside a styled view, taking its background and vertical
 * margins from a replaceable Style. It has no start or end labels and reports the TREE display. It
 * computes its first baseline once, from the markup font and the collapse icon height, and reports
 * no last baseline.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * @exclude
 */
public class StyledTreeView
    extends TreeView
    implements StyledElementView, StyledElementViewPart, TextLines
{
    /**
     * Reported by isInlineDisplay and fixed at construction.
     */
    private final boolean isInline;
    private Style style;

    /**
     * First baseline in pixels; it is -1 until getFirstBaseLine computes it and is not recomputed
     * afterwards.
     */
    private int baseLine;
    
    public StyledTreeView(Element element, boolean isInline, Style style)
    {
	super(element);
	
	this.isInline = isInline;
	this.style = style;

	baseLine = -1;
    }

    // *** From TreeView. ***

    protected void paint(Graphics g, Color backgroundColor)
    {
	// A null background from the caller falls back to the style's background, which may itself be
	// null.
	if (backgroundColor == null) {
	    backgroundColor = style.backgroundColor;
	}

	super.paint(g, backgroundColor);
    }
    
    // *** From TextLines. ***

    public void setStyle(Style style) {
	this.style = style;
    }

    public Style getStyle() {
	return style;
    }

    public boolean hasDynamicVerticalMargins() {
	return false;
    }

    public int getMarginTop() {
	return style.marginTop;
    }

    public int getMarginBottom() {
	return style.marginBottom;
    }
    
    // *** From StyledElementView. ***
    
    public void initView(
	ViewParameters parameters,
	ViewParameters startLabelParameters,
	Style startLabelStyle,
	ViewParameters endLabelParameters,
	Style endLabelStyle,
	StyledViewFactory factory)
    {
	// Only the settings and the collapsed state of parameters are used. The start and end label
	// parameters are ignored.
	settings = factory.getSettings();
	collapsed = parameters.collapsed;
    }
    
    public boolean isCustomView() {
	return false;
    }

    public StyledElementView getStyledElementView() {
	return this;
    }
    
    public StyledElementViewPart.Role getRole() {
	return StyledElementViewPart.Role.STANDARD_VIEW;
    }
    
    public void detachingViewFromModel(
	Document modifiedDoc, int listenerIndex)
    {
    }

    public StyledView.Display getDisplay() {
	return StyledView.Display.TREE;
    }

    public boolean isInlineDisplay() {
	return isInline;
    }

    public String getViewToolTip() {
	return null;
    }
    
    /**
     * Example: ascent 10, descent 3 and an icon height of 17 give (13 - 17) / 2 = -2, so the
     * baseline moves from 10 to 12. With an icon height of 9 the offset is 2, and the baseline
     * stays at the ascent, 10.
     */
    public int getFirstBaseLine()
    {
	if (baseLine < 0) {
	    FontMetrics metrics = getFontMetrics(settings.markupFont);
	    
	    int glyphAscent = metrics.getAscent();
	    int glyphDescent = metrics.getDescent();

	    baseLine = glyphAscent;

	    // Shift down when the collapse icon is taller than the text.
	    int graphicsY0 = (glyphAscent + glyphDescent - 
			      TreeViewSettings.collapseIconHeight) / 2;

	    if (graphicsY0 < 0) {
		baseLine += -graphicsY0;
	    }
	}
	
	return baseLine;
    }

    public int getLastBaseLine()
    {
	return -1;
    }
}
