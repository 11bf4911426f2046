package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.TextNodeView;

/**
 * Defines an interface for creating a text node view, i.e., a
 * com.obdelio.xmledit.view.TextNodeView instance.
 */
public interface TextNodeViewFactory
{
    /**
     * Creates a text node view.
     *
     * @param textNode the text node whose view is to be built.
     * @param style the style to be used for the text node view.
     * @param viewFactory the StyledViewFactory which requests the
     * text node view.
     */
    TextNodeView createTextNodeView(
        TextNode textNode, Style style, StyledViewFactory viewFactory);
}
