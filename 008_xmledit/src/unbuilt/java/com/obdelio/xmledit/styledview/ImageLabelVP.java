/*
 * Image label gadget acting as one part of a styled element view. It keeps the owning view and its
 * role, stored as a byte, and returns them through the view-part accessors. The fields are
 * protected, so subclasses see them directly; detaching from the model does nothing.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

public class ImageLabelVP extends ImageLabel
    implements StyledElementViewPart
{
    protected StyledElementView view;
    protected byte role;

    public ImageLabelVP(Style style, Image image, 
                        StyledElementView view, int role) 
    {
        super(style, image);
        this.view = view;
        this.role = (byte) role;
    }

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }

    public void detachingViewFromModel(Document doc, int classId) {
        // Nothing to do.
    }
}
