/*
 * Shows an element as a tree node that also serves as its own styled view part, and stores a Style
 * for the Styleable interface. initView takes its settings from the factory. When the element has
 * attributes, initView also puts an attribute gadget at the top of the node's children.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.AttributeOutline;
import com.obdelio.xmledit.view.AttributeView;
import com.obdelio.xmledit.view.TreeView;
import com.obdelio.xmledit.view.TreeViewFactory;

/**
 * The equivalent of TreeView that implements the
 * StyledElementView and StyledElementViewPart interfaces.
 * By default, elements which contain at least one attribute are
 * shown tree-like with an attrbiute view or an attribute outline
 * placed at their top.
 *
 *
 */
public class StyledTreeView
	extends TreeView
	implements StyledElementView, StyledElementViewPart
{
    private Style style;

    public StyledTreeView(Element elem, Style style) {
	super(elem);
	this.style = style;
    }

    // Styleable
    //

    public void setStyle(Style style) {
	this.style = style;
    }

    public Style getStyle() {
	return style;
    }

    // StyledElementView
    //

    public void initView(ViewParameters content,
			 ViewParameters before, Style beforeStyle,
			 ViewParameters after, Style afterStyle,
			 StyledViewFactory context) {
	TreeViewFactory.Settings treeViewSettings = 
	    context.getSettings();

	this.settings = treeViewSettings.elementSettings;

	// Index 0 keeps the attribute gadget above any child views, and elements without attributes
	// get none. showAttribute selects the full AttributeView over the AttributeOutline.
	if (element.getAttributeCount() > 0) {
	    Gadget attView = null;

	    if (treeViewSettings.showAttribute) {
		attView = new AttributeView(element,
					    treeViewSettings.attributeSettings);
	    } else {
		attView = new AttributeOutline(element,
					       treeViewSettings.attributeOutlineSettings);
	    }

	    insertChild(0, attView);
	}

	// The collapsed state comes from the content parameters only.
	collapsed = content.collapsed;
    }

    public boolean isCustomView() {
	return false;
    }

    public boolean isInlineView() {
	return false;
    }

    /**
     * The view is its own only part, so it plays the standard role.
     */
    public StyledElementView getStyledElementView() {
	return this;
    }

    public int getRole() {
	return ROLE_STANDARD_VIEW;
    }

    public void detachingViewFromModel(Document doc, int op) {
    }
}
