/*
 * Wraps the gadget that a subclass supplies with the element's start and end labels. getViewGadget
 * provides the bare gadget. initView builds decorGadget from the start and end marker parts. A
 * label whose display is MARKER is attached to the item through a LabeledItemVP. Any other label
 * becomes a sibling of the item inside a DivisionVP. getGadget and getGadgets then return the
 * outermost wrapper, or the bare gadget when initView built none.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

// Base class for implementing a container StyledElementView.
public abstract class ContainerViewBase extends ViewBase
    implements ContainerView
{
    // Return true only if the CUSTOM_VIEW flag is set.
    public boolean isCustomView()
    {
	return (flags & CUSTOM_VIEW) != 0;
    }

    /**
     * Bit values combined in flags; test one with a mask, as isCustomView does.
     */
    protected static final byte CUSTOM_VIEW = 1;
    protected static final byte INLINE_VIEW = 2;

    protected byte flags = 0;

    protected ContainerViewBase(Element element, Style style)
    {
	super(element, style);
    }

    public Gadget getGadget()
    {
	// Callers get the outermost wrapper built by initView, so the labels stay attached to the
	// item.
	return (decorGadget == null) ? getViewGadget() : decorGadget;
    }

    public void getGadgets(GadgetList gadgets, int bias)
    {
	// Adds a single gadget, the same one getGadget returns.
	gadgets.appendGadget(decorGadget == null ?
			     getViewGadget() : decorGadget);
    }

    /**
     * initView casts the result to StyledElementViewPart, so implementations must return a gadget
     * implementing that interface.
     */
    protected abstract Gadget getViewGadget();

    public void initView(
	ViewParameters startPart,
	ViewParameters startMarkerPart,
	Style startMarkerStyle,
	ViewParameters endMarkerPart,
	Style endMarkerStyle,
	StyledViewFactory viewFactory)
    {
	StyledElementViewPart sm = null;
	boolean smIsMarker = false;
	StyledElementViewPart em = null;	
	boolean emIsMarker = false;

	// A marker part counts only when it has content; otherwise that side gets no label.
	if (startMarkerPart != null && startMarkerPart.content != null) {
	    smIsMarker = startMarkerPart.display == StyleValue.Keyword.MARKER;

	    sm = (StyledElementViewPart) contentToGadget(
		startMarkerPart.content, startMarkerStyle,
		StyledElementViewPart.Role.START_LABEL, smIsMarker,
		viewFactory);
	}

	if (endMarkerPart != null && endMarkerPart.content != null) {
	    emIsMarker = endMarkerPart.display == StyleValue.Keyword.MARKER;

	    em = (StyledElementViewPart) contentToGadget(
		endMarkerPart.content, endMarkerStyle,
		StyledElementViewPart.Role.END_LABEL, emIsMarker,
		viewFactory);
	}

	// With no label on either side, decorGadget stays null and the bare view gadget is used.
	if (sm == null && em == null) {
	    return;
	}

	StyledElementViewPart gadget = 
	    (StyledElementViewPart) getViewGadget();
	// The wrappers reuse the role of the bare gadget, so they report the same role to callers.
	StyledElementViewPart.Role role = gadget.getRole();

	if (smIsMarker || emIsMarker) {
	    LabeledItemVP vp = new LabeledItemVP(
		viewFactory.shareStyle(Box.DEFAULT_STYLE), this, role);

	    vp.setItem((Gadget) gadget);

	    if (smIsMarker) {
		vp.setStartLabel((Gadget) sm, startMarkerPart.markerOffset);
		// Cleared so the DivisionVP step below does not add this label a second time.
		sm = null;
	    }
	    if (emIsMarker) {
		vp.setEndLabel((Gadget) em, endMarkerPart.markerOffset);
		em = null;
	    }

	    // The DivisionVP below then wraps the labeled item. For example, a MARKER start and a
	    // non-marker end give DivisionVP[LabeledItemVP[item, start], end].
	    gadget = vp;
	    decorGadget = vp;
	}

	if (sm != null || em != null) {
	    DivisionVP vp = new DivisionVP(
		viewFactory.shareStyle(Box.DEFAULT_STYLE), this, role);

	    if (sm != null) {
		vp.addChild((Gadget) sm);
	    }
	    // Children go in document order: start label, item, end label.
	    vp.addChild((Gadget) gadget);
	    if (em != null) {
		vp.addChild((Gadget) em);
	    }

	    decorGadget = vp;
	}
    }

    /**
     * Null until initView finds content for at least one label.
     */
    private Gadget decorGadget = null;
}
