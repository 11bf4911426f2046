/*
 * Tag label tied to a text node view: both view accessors return the TextNodeView given at
 * construction, and sizing and drawing come from Tag.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

class TagTVP extends Tag implements TextNodeViewPart 
{
    private final TextNodeView view;

    public TagTVP(String text, Style style, TextNodeView view)
    {
        super(text, style);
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
}
