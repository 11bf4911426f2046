/*
 * Shows an element as a collapsible tree while acting as a styled element view, so it serves both
 * as the view and as its own single view part with the STANDARD_VIEW role. Vertical margins come
 * from the style. initView takes the tree settings from the factory and the collapsed state from
 * the parameters. The first baseline is worked out once, on demand, from the markup font and the
 * collapse icon height.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLines;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewSettings;

import java.awt.FontMetrics;

// View for an element displayed as a tree.

public class StyledTreeView extends TreeView
	implements StyledElementView, StyledElementViewPart, TextLines
{
	private final boolean isInline;
	private Style style;
	/**
	 * Holds -1 until getFirstBaseLine computes it; after that the cached value is returned.
	 */
	private int baseLine;

	public StyledTreeView(Element element, boolean isInline, Style style)
	{
		super(element);

		this.isInline = isInline;
		this.style = style;
		baseLine = -1;
	}

	// ----------------------------------------------------------------
	// StyledElementViewPart
	// ----------------------------------------------------------------
	
	public void setStyle(Style style)
	{
		this.style = style;
	}

	public Style getStyle()
	{
		return style;
	}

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

	// ----------------------------------------------------------------
	// StyledElementView
	// ----------------------------------------------------------------

	public void initView(ViewParameters parameters, 
			ViewParameters startParameters, Style startStyle, 
			ViewParameters endParameters, Style endStyle, 
			StyledViewFactory factory)
	{
		// Only the settings and the collapsed state are used. getFirstBaseLine reads
		// settings.markupFont, so initView must run before it.
		settings = factory.getSettings();
		collapsed = parameters.collapsed;
	}

	public boolean isCustomView()
	{
		return false;
	}

	// ------------------------------------------------------------------
	// StyledElementViewPart
	// ------------------------------------------------------------------

	public StyledElementView getStyledElementView()
	{
		return this;
	}

	public StyledElementViewPart.Role getRole()
	{
		return StyledElementViewPart.Role.STANDARD_VIEW;
	}

	public void detachingViewFromModel(Document document, int listenerIndex)
	{
	}
	
	// ----------------------------------------------------------------
	// StyledView
	// ----------------------------------------------------------------

	public Display getDisplay()
	{
		return Display.TREE;
	}

	public boolean isInlineDisplay()
	{
		return isInline;
	}

	public String getViewToolTip() 
	{
		return null;
	}

	// ------------------------------------------------------------------
	// TextLines
	// ------------------------------------------------------------------

	public int getFirstBaseLine()
	{
		if (baseLine < 0) {
			FontMetrics fm = getFontMetrics(settings.markupFont);
			int fmAscent = fm.getAscent();
			int fmHeight = fmAscent + fm.getDescent();
			
			baseLine = fmAscent;
			final int indicatorHeight = TreeViewSettings.collapseIconHeight;
			// top is where the collapse icon would start if centred on the text line. When the
			// icon is taller, the baseline moves down by half the excess: ascent 12, descent 4 and
			// icon 20 give top = -2 and baseline 14. A shorter icon leaves the baseline at the
			// ascent.
			int top = (fmHeight - indicatorHeight) / 2;
			if (top < 0) {
				baseLine += -top;
			}
		}

		return baseLine;
	}

	public int getLastBaseLine()
	{
		// No last baseline is reported; -1 is returned unconditionally.
		return -1;
	}
}
