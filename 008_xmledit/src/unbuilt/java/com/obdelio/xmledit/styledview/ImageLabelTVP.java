/*
 * Image label gadget tied to a text node view instead of an element view. getView and
 * getTextNodeView both return the view passed to the constructor, and it has no role.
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
    private TextNodeView view;

    public ImageLabelTVP(Style style, Image image, TextNodeView view) {
        super(style, image);
        this.view = view;
    }

    public NodeView getView() {
        return view;
    }

    public TextNodeView getTextNodeView() {
        return view;
    }
}
