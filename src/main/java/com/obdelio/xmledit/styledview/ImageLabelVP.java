/*
 * An ImageLabel gadget that forms one part of a styled element view. It carries that view and its
 * role. The fields are protected, so subclasses can read them.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

public class ImageLabelVP extends ImageLabel
    implements StyledElementViewPart
{
    public ImageLabelVP(Style style, Image image, StyledElementView view, 
	StyledElementViewPart.Role role)
    {
	super(style, image);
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
	return "ImageLabelVP_" + view.getElement();
    }

    protected StyledElementView view;
    protected StyledElementViewPart.Role role;
}
