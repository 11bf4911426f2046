/*
 * An ImageLabel gadget that renders a text node. getView and getTextNodeView lead back to that
 * text node's view.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

import java.awt.Image;

public class ImageLabelTVP extends ImageLabel
    implements TextNodeViewPart
{
    public ImageLabelTVP(Style style, Image image, TextNodeView view)
    {
	super(style, image);
	this.view = view;
    }

    public NodeView getView()
    { 
	return view; 
    }

    public TextNodeView getTextNodeView()
    { 
	return view; 
    }

    public String toString()
    {
	// Identifies the gadget by the view's model node, for debugging output.
	return "ImageLabelTVP_" + view.getModel();
    }

    private TextNodeView view;
}
