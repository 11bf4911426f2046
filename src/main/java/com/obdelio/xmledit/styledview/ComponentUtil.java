/*
 * Static helpers for the components embedded in styled views: they copy a Style onto a component,
 * compute baselines of vertically centered text, make a permanent focus gain inside a component
 * tree select the matching element, and apply attribute edits only to editable elements.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * @exclude
 */
public final class ComponentUtil
{
    private ComponentUtil() {}
    
    /**
     * Background is set only when the style has one. A JComponent is also made opaque, since Swing
     * paints no background for a non-opaque component.
     */
    public static void applyStyle(Component c, Style style)
    {
	c.setFont(style.fontSpec.font);
	c.setForeground(style.color);

	if (c instanceof JComponent) {
	    JComponent jc = (JComponent) c;

	    if (style.backgroundColor != null) {
		jc.setOpaque(true);
		jc.setBackground(style.backgroundColor);
	    }
	} else if (style.backgroundColor != null) {
	    // No opacity info.
	    c.setBackground(style.backgroundColor);
	}
    }
    
    public static int getBaseLine(Component c)
    {
	// The text line is vertically centered in the component.
	int h = c.getHeight();
	FontMetrics fm = c.getFontMetrics(c.getFont());
	int ascent = fm.getAscent();
	int lineHeight = ascent + fm.getDescent();

	// Returns -1 if one line does not fit. Example: height 20, ascent 12 and descent 4 give line
	// height 16 and baseline 12 + (20 - 16) / 2 = 14.
	if (h < lineHeight) {
	    return -1;
	} else {
	    return ascent + (h - lineHeight) / 2;
	}
    }

    public static int getBaseLine(Component c, int nlines, boolean lastLine)
    {
	if (nlines <= 0) {
	    return -1;
	} else {
	    int h = c.getHeight();
	    FontMetrics fm = c.getFontMetrics(c.getFont());
	    int ascent = fm.getAscent();
	    int lineHeight = ascent + fm.getDescent();
	
	    // Each line gets an equal cell and is centered within it. Example: height 50, 3 lines,
	    // ascent 12 and descent 4 give cell 16, first baseline 12 and last baseline 12 + 2 * 16 =
	    // 44.
	    int cellHeight = h / nlines;
	
	    if (cellHeight < lineHeight) {
		return -1;
	    } else {
		int baseline;
		baseline = ascent + (cellHeight - lineHeight) / 2;

		if (lastLine) {
		    baseline += (nlines - 1) * cellHeight;
		}

		return baseline;
	    }
	}
    }

    public static void addFocusGainedListener(
	Component c, final Element element, ViewFactory factory)
    {
	final DocumentView docView = factory.getDocumentView();

	FocusAdapter listener = new FocusAdapter() {
		public void focusGained(FocusEvent event) {
		    // Temporary focus changes and elements no longer in a document are ignored.
		    if (event.isTemporary()) {
			return;
		    }
		    
		    if (element.getDocument() == null) {
			return;
		    }

		    MarkManager markManager = docView.getMarkManager();
		    if (markManager == null) {
			return;
		    }
	    
		    NodeMark selectedMark = markManager.getSelected();
		    // Selection changes only when the element is not already selected. The changes are
		    // grouped between beginMark and endMark, clearing the secondary selection and the mark
		    // before selecting the element and moving the dot inside it.
		    if (selectedMark == null || 
			selectedMark.getNode() != element) {
			markManager.beginMark();
			markManager.remove("SELECTED2");
			markManager.remove("MARK");
			markManager.set("SELECTED", element);
			docView.ensureDotIsInside(element);
			markManager.endMark();
		    }
		}
	    };

	doAddFocusGainedListener(c, listener);
    }

    /**
     * One listener instance is added to the component and, recursively, to every descendant
     * present at call time.
     */
    private static void doAddFocusGainedListener(
	Component c, FocusAdapter listener)
    {
	c.addFocusListener(listener);
	
	if (c instanceof Container) {
	    Container container = (Container) c;

	    for (int i = 0, nc = container.getComponentCount(); i < nc; ++i) {
		doAddFocusGainedListener(container.getComponent(i), listener);
	    }
	}
    }
    
    public static String putAttribute(
	Element element, Name attributeName, String attributeValue)
    {
	// A read-only element is left unchanged and null is returned, as in removeAttribute.
	if (element.isEditable()) {
	    return element.putAttribute(attributeName, attributeValue);
	}

	return null;
    }
    
    public static String removeAttribute(
	Element element, Name attributeName)
    {
	if (element.isEditable()) {
	    return element.removeAttribute(attributeName);
	}

	return null;
    }
}
