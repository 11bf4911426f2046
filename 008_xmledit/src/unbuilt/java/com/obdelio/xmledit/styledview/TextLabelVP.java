package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * A label gadget that remembers which StyledElementView owns it and the role it plays there, so
 * the view can find and detach its own parts.
 */
public class TextLabelVP extends TextLabel implements StyledElementViewPart {
    private StyledElementView view;
    private byte role;

    /**
     * Creates a new TextLabelVP.
     * @param style A nonnull Style.
     * @param text A nonnull, nonempty String.
     * @param owner The ElementView which owns this TextLabelVP.
     * @param role The role played by this TextLabelVP in its ElementView
     * (see {@link StyledElementView}).
     * @see StyledElementView
     */
    public TextLabelVP(Style style, String text, 
		       StyledElementView owner, int role) {
	super(style, text);
	this.view = owner;
	// Stored as a byte, so role values must fit in a byte; larger values would be truncated.
	this.role = (byte)role;
    }

    // StyledElementViewPart
    //------------------------------------------------------------------------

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

    /**
     * Does nothing: a plain label holds no model state to release when its view detaches.
     */
    public void detachingViewFromModel(Document document, int option) {
    }
}
