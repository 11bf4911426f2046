/*
 * Shared base for styled element views: holds the element and its style, and builds the gadgets
 * that display an element's content. detachingFromModel walks every gadget this view reports,
 * including nested container children, and notifies only the parts whose owner is this view.
 * contentToGadget either reuses a single part directly or wraps all parts in a new paragraph.
 * contentToImage renders parts offscreen into a transparent image.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.GadgetListImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public abstract class ViewBase implements StyledElementView {
    protected Element element;
    protected Style style;

    /**
     * Creates an ElementView.
     * @param element An Element.
     * @param style A nonnull immutable Style.
     */
    protected ViewBase(Element element, Style style) {
	this.element = element;
    	this.style = style;
    }

    // NodeView
    //------------------------------------------------------------------------

    public Style getStyle() {
	return style;
    }

    public Node getModel() {
	return element;
    }

    // Calls .detachingViewFromModel() on all parts owned by this view.
    public void detachingFromModel(Document document, int option) {
	GadgetListImpl gadgets = new GadgetListImpl();
	getGadgets(gadgets, option);

	for (int i = 0; i < gadgets.size; ++i) {
	    detachingViewFromModel(this, gadgets.list[i], document, option);
	}
    }

    /**
     * Depth-first walk. A part owned by a different view is not notified, but its children are
     * still visited, because they may belong to this view.
     */
    private static final void detachingViewFromModel(
	StyledElementView view, Gadget gadget, Document document, int option) {
	if (gadget instanceof StyledElementViewPart) {
	    StyledElementViewPart part = (StyledElementViewPart)gadget;

	    if (part.getStyledElementView() == view) {
		part.detachingViewFromModel(document, option);
	    }
	}

	if (gadget instanceof GadgetContainer) {
	    Gadget[] children = ((GadgetContainer)gadget).getChildren();
	    for (int i = 0; i < children.length; ++i) {
		detachingViewFromModel(view, children[i], document, option);
	    }
	}
    }

    // ElementView
    //------------------------------------------------------------------------

    public Element getElement() {
	return element;
    }

    // Other methods
    //------------------------------------------------------------------------

    protected Gadget contentToGadget(StyledElementViewPart[] content,
				     Style style, int role,
				     boolean preserveWhiteSpace, 
				     StyledViewFactory factory) {

	if (content.length == 1) {
	    StyledElementViewPart part = content[0];

	    // A lone TextLabelVP is reused only when white space is preserved. Otherwise it falls
	    // through to the paragraph path, where it is rebuilt as a ParagraphTextVP.
	    if (preserveWhiteSpace || !(part instanceof TextLabelVP)) {
		// Gadget part can be displayed as is.

		if (style.hasBox()) {
		    // Element has a box: copy it into part's style.

		    Style partStyle = part.getStyle().copy();
		    // The element's box is copied onto the part because no wrapper gadget will draw it.
		    // Styles are never edited in place: the copy is changed, passed through
		    // factory.shareStyle, and the returned style is used.
		    partStyle.putBox(style);
		    partStyle = factory.shareStyle(partStyle);

		    part.setStyle(partStyle);
		}

		return (Gadget)part;
	    }
	}

	if (preserveWhiteSpace) {
	    // Force white-space: pre.

	    if (style.whiteSpace != 2) {
		// Copied rather than modified, because the style passed in may be shared by other gadgets.
		style = style.copy();
		style.whiteSpace = 2;
		style = factory.shareStyle(style);
	    }
	}

	ParagraphVP paragraph = new ParagraphVP(style, this, role);

	// Content order is kept. Label parts are replaced by new ParagraphTextVPs owned by this view
	// with the given role, and every other part is added unchanged.
	for (int i = 0; i < content.length; ++i) {
	    Gadget gadget;

	    if (content[i] instanceof TextLabelVP) {
		TextLabelVP part = (TextLabelVP)content[i];
		gadget = new ParagraphTextVP(part.getStyle(), part.getText(),
					     this, role);
	    } else {
		gadget = (Gadget)content[i];
	    }

	    paragraph.addChild(gadget);
	}

	return paragraph;
    }

    protected StyledViewFactory getViewFactory(int viewFactoryIndex) {
	// The cast fails with a ClassCastException if the listener at that index is not a DocumentView
	// or its factory is not a StyledViewFactory.
	return (StyledViewFactory)((DocumentView)element.getDocument().getDocumentListener(viewFactoryIndex, true)).getViewFactory();
    }

    /**
     * Creates an image containing the concatenation of specified 
     * StyledElementViewParts.
     * @param content Possibly null StyledElementViewParts.
     * @return Possibly null Image.
     */
    protected static Image contentToImage(StyledElementViewPart[] content) {
	Image result = null;

	if ((content != null) && (content.length != 0)) {
	    Paragraph p = new Paragraph();

	    for (int i = 0; i < content.length; ++i) {
		p.addChild((Gadget)content[i]);
	    }

	    // Layout must run before width and height are read to size the image.
	    p.layout(-1, -1, true);

	    // An empty layout with zero width or height yields null, just like null or empty content.
	    if ((p.width > 0) && (p.height > 0)) {
		// ARGB is used so that the cleared pixels stay transparent where the parts paint nothing.
		result = new BufferedImage(p.width, p.height, 
					   BufferedImage.TYPE_INT_ARGB);

		Graphics g = result.getGraphics();		   
		try {
		    // Clear with full transparency.
		    g.setColor(new Color(255, 255, 255, 0));
		    g.fillRect(0, 0, p.width, p.height);

		    p.paint(g);
		} finally {
		    g.dispose();
		}
	    }
	}

	return result;
    }
}
