/*
 * Tag label used as a part of a text node's view. Both view accessors return the same TextNodeView
 * given at construction.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class TagTVP extends Tag implements TextNodeViewPart
{
    /**
     * This view is returned by both getView and getTextNodeView.
     */
    private final TextNodeView view;

    public TagTVP(String text, Style style, TextNodeView view)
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
    // TextNodeViewPart interface
    //--------------------------------------------------------------

    public TextNodeView getTextNodeView()
    {
    	return view;
    }
}
