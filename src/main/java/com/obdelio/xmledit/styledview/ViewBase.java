/*
 * Base class for styled element views, holding the element, its computed style and a tooltip. When
 * the view is removed from the model, it walks the gadget tree it produced and notifies only the
 * parts that belong to this view. Subclasses use contentToGadget to turn generated content parts
 * into one gadget, wrapping several parts in a paragraph. contentToImage renders parts offscreen
 * into a transparent image.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.Paragraph;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public abstract class ViewBase
    implements StyledElementView
{
    protected Element element;

    protected Style style;

    protected String viewToolTip;

    // 
    // Constructor
    // 

    protected ViewBase(Element elem, Style viewStyle) {
	this.element = elem;
	this.style = viewStyle;
    }

    // ---------------------------------------------------------------------
    // Model
    // ---------------------------------------------------------------------

    @Override
    public Node getModel() { return element;	}

    @Override
    public void detachingFromModel(Document doc, int docViewId)
    {
	// getGadgets fills the list for this document view; only the first size entries of the backing
	// array are valid.
	GadgetListImpl list = new GadgetListImpl();
	getGadgets(list, docViewId);
	int count = list.size;
	Gadget[] gadgets = list.list;

	for (int i = 0; i < count; ++i) {
	    // This view and all of its descendant views are about to be
	    // cut out of the view hierarchy.
	    detachingViewFromModel(this, gadgets[i], doc, docViewId);
	}
    }

    private static final void detachingViewFromModel(StyledElementView view,
	Gadget gadget, Document doc, int docViewId)
    {
	// Only parts owned by this view are notified. Parts of nested views met during the walk are
	// left for their own view's detach call.
	if (gadget instanceof StyledElementViewPart) {
	    StyledElementViewPart part = (StyledElementViewPart) gadget;

	    if (part.getStyledElementView() == view) {
		// This StyledElementViewPart was created *for* this
		// view.
		part.detachingViewFromModel(doc, docViewId);
	    }
	}

	// The walk goes into every container, whichever view owns it, so parts of this view nested
	// inside other gadgets are still reached.
	if (gadget instanceof GadgetContainer) {
	    Gadget[] children = ((GadgetContainer) gadget).getChildren();

	    for (Gadget child: children) {
		detachingViewFromModel(view, child, doc, docViewId);
	    }
	}
    }

    // ---------------------------------------------------------------------
    // StyledElementView
    // ---------------------------------------------------------------------

    @Override
    public Element getElement() { return element;	}
    @Override
    public Style getStyle() { return style; }

    @Override
    public boolean hasDynamicVerticalMargins() { return false; }

    @Override
    public int getMarginTop() { return style.marginTop; }
    @Override
    public int getMarginBottom() { return style.marginBottom; }

    @Override
    public String getViewToolTip() { return viewToolTip; }

    @Override
    public void initView(ViewParameters parameters, ViewParameters startLabelParameters,
	Style startLabelStyle, ViewParameters endLabelParameters, Style endLabelStyle,
	StyledViewFactory viewFactory)
    {
	// The base only records the tooltip, so overriding subclasses must call super to keep
	// getViewToolTip working.
	viewToolTip = parameters.toolTip;
    }

    // ---------------------------------------------------------------------
    // Content
    // ---------------------------------------------------------------------

    protected Gadget contentToGadget(StyledElementViewPart[] content,
	Style parentStyle, StyledElementViewPart.Role role,
	boolean forceNoWrap, StyledViewFactory viewFactory)
    {
	Gadget result;

	// A single text label is used as it is only when wrapping is turned off; otherwise it goes to
	// the paragraph branch to become wrappable paragraph text. An empty array also takes the
	// paragraph branch and yields an empty paragraph.
	if (content.length == 1 &&
	    (forceNoWrap || !(content[0] instanceof TextLabelVP))) {

	    if (parentStyle.hasBox()) {
		// Special case for content composed of a single part:
		// the part gets the box of the parent style.

		Style partStyle = content[0].getStyle().copy();
		partStyle.copyBox(parentStyle);
		content[0].setStyle(viewFactory.shareStyle(partStyle));
	    }

	    result = (Gadget) content[0];
	} else {
	    // Wrap the content in a paragraph.

	    Style style;

	    if (forceNoWrap) {
		// A copy is made only when the parent does not already forbid wrapping. Otherwise the
		// parent style is reused as it is.
		if (parentStyle.whiteSpace == Style.WhiteSpace.NOWRAP) {
		    style = parentStyle;
		} else {
		    style = parentStyle.copy();
		    style.whiteSpace = Style.WhiteSpace.NOWRAP;
		    style = viewFactory.shareStyle(style);
		}
	    } else {
		style = parentStyle;
	    }

	    ParagraphVP pvp = new ParagraphVP(style, this, role);

	    for (StyledElementViewPart part: content) {
		Gadget gadget;

		if (part instanceof TextLabelVP) {
		    // Special case.

		    TextLabelVP tlvp = (TextLabelVP) part;
		    // Labels are turned into paragraph text with the same style and text, so that they
		    // flow with the other parts instead of sitting as fixed labels.
		    gadget = new ParagraphTextVP(tlvp.getStyle(),
			tlvp.getText(), this, role);
		} else {
		    gadget = (Gadget) part;
		}

		pvp.addChild(gadget);
	    }

	    result = pvp;
	}

	return result;
    }

    protected StyledViewFactory getViewFactory(int docViewId) {
	// The factory belongs to the document view registered under docViewId on this element's
	// document.
	Document doc = element.getDocument();
	return (StyledViewFactory)
	    ((DocumentView) doc.getDocumentListener(docViewId, true)).
		getViewFactory();
    }

    // ---------------------------------------------------------------------
    // Images
    // ---------------------------------------------------------------------

    protected static Image contentToImage(StyledElementViewPart[] content)
    {
	BufferedImage image = null;

	if (content != null && content.length != 0) {
	    // Append the gadgets in content to a Paragraph and
	    // layout it.

	    Paragraph p = new Paragraph();

	    for (StyledElementViewPart part: content) {
		p.addChild((Gadget) part);
	    }

	    // Long-word wrapping is a Paragraph setting shared by all paragraphs. It is switched off
	    // only for this layout and restored in the finally block, so a failing layout does not
	    // leave it off.
	    int oldWrapLongWords = 0;
	    if (Paragraph.getWrapLongWords()) {
		oldWrapLongWords = 1;
		Paragraph.setWrapLongWords(false);
	    }

	    try {
		p.layout(-1, -1, true);
	    } finally {
		if (oldWrapLongWords != 0) {
		    Paragraph.setWrapLongWords(true);
		}
	    }

	    int width = p.width;
	    int height = p.height;

	    // Returns null for null or empty content, or when layout gives zero width or height.
	    if (width > 0 && height > 0) {
		image = new BufferedImage(width, height,
		    BufferedImage.TYPE_INT_ARGB);

		Graphics g = image.getGraphics();
		try {
		    // Alpha 0 leaves the background transparent, so only the painted parts show in the
		    // image.
		    g.setColor(new Color(255, 255, 255, 0));
		    g.fillRect(0, 0, width, height);
		    p.paint(g);
		} finally {
		    g.dispose();
		}
	    }
	}

	return image;
    }
}
