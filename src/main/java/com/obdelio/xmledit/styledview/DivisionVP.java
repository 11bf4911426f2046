/*
 * A Division gadget that belongs to a styled element view and carries that view and its role.
 * ContainerViewBase uses it to stack an element's start label, item and end label as children.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styledgadget.Division;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class DivisionVP extends Division
    implements StyledElementViewPart
{
    public DivisionVP(Style style, StyledElementView view, 
	StyledElementViewPart.Role role)
    {
	super(style);
	this.view = view;
	this.role = role;
    }

    public NodeView getView()
    { 
	return view; 
    }

    public ElementView getElementView()
    { 
	return view; 
    }

    public StyledElementView getStyledElementView()
    { 
	return view; 
    }

    public StyledElementViewPart.Role getRole()
    { 
	return role; 
    }

    /**
     * Holds no registrations, so detaching has nothing to release.
     */
    public void detachingViewFromModel(Document document, int listenerIndex)
    {
    }

    public String toString()
    {
	// Identifies the gadget by its element, for debugging output.
	return "DivisionVP_" + view.getElement();
    }

    private StyledElementView view;
    private StyledElementViewPart.Role role;
}
