/*
 * Tag label used as a part of a styled element's view. All three view accessors return the single
 * StyledElementView given at construction. The label's text decides whether it acts as the
 * element's start or end label, and its tooltip is built from the element.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.select.NodePath;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final class TagVP extends Tag implements StyledElementViewPart
{
    private final StyledElementView view;

    public TagVP(String text, Style style, StyledElementView view)
    {
	super(text, style);
	this.view = view;
    }

    //--------------------------------------------------------------
    // NodeViewPart interface
    //--------------------------------------------------------------

    public NodeView getView()
    {
    	return view;
    }

    //--------------------------------------------------------------
    // ElementViewPart interface
    //--------------------------------------------------------------

    public ElementView getElementView()
    {
    	return view;
    }

    //--------------------------------------------------------------
    // StyledElementViewPart interface
    //--------------------------------------------------------------

    public StyledElementView getStyledElementView()
    {
    	return view;
    }

    public Role getRole()
    {
	// The role follows the same test as the shape: for example, "/para" gives END_LABEL and "para"
	// gives START_LABEL.
	return isEndTag() ? Role.END_LABEL : Role.START_LABEL;
    }

    //--------------------------------------------------------------

    public void detachingViewFromModel(Document doc, int offset)
    {
    }

    //--------------------------------------------------------------

    public String getToolTip(int x, int y) 
    {
	// The tooltip ignores the pointer position and depends only on the element shown by the owning
	// view.
	return NodePath.getToolTipText(view.getElement());
    }
}
