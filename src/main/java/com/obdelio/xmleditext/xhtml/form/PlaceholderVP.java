/*
 * Box that stands in for an element's content. layoutContent builds the label lines with
 * getLabelLines and sizes the box as an optional icon stacked above those lines, widened to the
 * minimum width and height. paintContent draws the same layout and centres the icon-and-text block
 * inside the minimum size when that is larger. The lines field is shared between the two, so
 * painting before layout draws only the icon.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
A box which, instead of the content of an element, draws an optional icon
and the element name, optionally followed by its attributes.
****/
public class PlaceholderVP extends Box implements StyledElementViewPart {
	/**
	 * Minimum sizes start at 1, and the setters clamp zero or negative values to 1.
	 */
	public PlaceholderVP(Style style, StyledElementView view, Role role) {
		super(style);
		
		this.view = view;
		this.role = role;
		this.icon = null;
		this.minHeight = 1;
		this.minWidth = 1;
		this.showAttributes = false;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	public Image getIcon() {
		return this.icon;
	}
	
	public void setMinWidth(int width) {
		if (width <= 0) {
			width = 1;
		}
		this.minWidth = width;
	}

	public int getMinWidth() {
		return minWidth;
	}
	
	public void setMinHeight(int height) {
		if (height <= 0) {
			height = 1;
		}
		this.minHeight = height;
	}
	
	public int getMinHeight() {
		return minHeight;
	}
	
	public void setShowAttributes(boolean showAttributes) {
		this.showAttributes = showAttributes;
	}
	
	public boolean getShowAttributes() {
		return showAttributes;
	}
	
	/**
	 * Width is the larger of the icon width and the widest line. Height is the icon height, plus
	 * one line's ascent and descent, plus a full font height for each further line. E.g. a 16x16
	 * icon and two lines with ascent 10, descent 3 and height 15 give 16 + 13 + 15 = 44.
	 */
	protected void layoutContent(int maxWidth, int maxHeight,	boolean resetWidth) {
		intrinsicWidth = 0;
		intrinsicHeight = 0;	
		
		if (icon != null) {
			intrinsicWidth = icon.getWidth(null);
			intrinsicHeight = icon.getHeight(null);
		}
		
		lines = getLabelLines(view.getElement(), showAttributes);
		FontMetrics fontM = getFontMetrics(style.fontSpec.font);
		int lw = 0;
		for (String line : lines) {
			int w = fontM.stringWidth(line);
			if (w > lw) {
				lw = w;
			}
		}
		intrinsicWidth = Math.max(intrinsicWidth, lw);
		intrinsicHeight += (fontM.getAscent() + fontM.getDescent() +
			(fontM.getHeight() * (lines.length - 1)));
		
		width = intrinsicWidth;
		if (minWidth > width) {
			width = minWidth;
		}
		height = intrinsicHeight;
		if (minHeight > height) {
			height = minHeight;
		}
	}
	
	/**
	 * Without attributes, the label is just the local name. Otherwise the first line is "<" plus
	 * the formatted name and the first attribute. Each further attribute goes on its own line,
	 * indented by the length of "<name " so it lines up under the first, and ">" closes the last
	 * line. Element a with href and id gives "<a href=..." and "   id=...>", and an element with
	 * no attributes gives "<a>".
	 */
	private static String[] getLabelLines(Element element, boolean showAttributes) {
		if (showAttributes == false) {
			return new String[] { element.getLocalName() };
		}
		
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		
		line.append('<');
		line.append(element.getName().format(false, element));
		
		int indentW = line.length() + 1;
		
		Attribute[] attributes = element.getAllAttributes();
		int n = attributes.length;
		if (n > 1) {
			// Sorting by name makes the label independent of the order in which attributes are
			// returned.
			Arrays.sort(attributes, Attribute.COMPARE_BY_NAME);
		}
		
		for (int i = 0; i < n; ++i) {
			Attribute attribute = attributes[i];
			
			if (i == 0) {
				line.append(' ');
			} else {
				// Indent
				int k = indentW;
				while (k > 0) {
					line.append(' ');
					--k;
				}
			}
			
			line.append(attribute.name.format(true, element));
			line.append('=');
			XMLText.quoteXML(attribute.value, line);
			
			lines.add(line.toString());
			line.setLength(0);
		}
		
		// The builder still holds text only when there were no attributes.
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		
		n = lines.size();
		lines.set(n - 1, lines.get(n - 1) + '>');
		
		String[] linesArray = new String[n];
		lines.toArray(linesArray); 
		
		return linesArray;
	}

	protected void paintContent(Graphics g) {
		int x = 0;
		// These offsets centre the intrinsic block when the minimum exceeds it: minWidth 100 and
		// intrinsicWidth 60 give x = 20.
		if (minWidth > intrinsicWidth) {
			x = (minWidth - intrinsicWidth)/2;
		}
		
		int y = 0;
		if (minHeight > intrinsicHeight) {
			y = (minHeight - intrinsicHeight)/2;
		}
		
		if (this.icon != null) {
			int cx = x + (intrinsicWidth - icon.getWidth(null))/2;
			g.drawImage(this.icon, cx, y, null);
			y += icon.getHeight(null);
		}
		
		if (lines != null) {
			AWTUtil.setTextAntialiasing(g);
			
			g.setColor(this.style.color);
			g.setFont(this.style.fontSpec.font);
			
			FontMetrics fontM = g.getFontMetrics();
			int lw = 0;
			for (String line : lines) {
				int w = fontM.stringWidth(line);
				if (w > lw) {
					lw = w;
				}
			}

			// All lines share one left edge, so the text block as a whole, not each line, is
			// centred under the icon.
			x += (intrinsicWidth - lw)/2;
			y += fontM.getAscent();
			int incrY = fontM.getHeight();
			
			for (String line : lines) {
				g.drawString(line, x, y);
				y += incrY;
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// StyledElementViewPart
	// -------------------------------------------------------------------------
	
	public NodeView getView() {
		return view;
	}
	
	public ElementView getElementView() {
		return view;
	}
	
	public StyledElementView getStyledElementView() {
		return view;
	}
	
	public StyledElementViewPart.Role getRole() {
		return role;
	}
	
	public void detachingViewFromModel(Document document, int index) {
	}
	
	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------
	
	private StyledElementView view;
	private StyledElementViewPart.Role role;
	private Image icon;
	private int minWidth;
	private int minHeight;
	private boolean showAttributes;

	private String[] lines;
	private int intrinsicWidth;
	private int intrinsicHeight;
}
