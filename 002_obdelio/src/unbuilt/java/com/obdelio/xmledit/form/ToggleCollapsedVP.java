/*
 * A toggle gadget tied to one styled element view that looks for the collapsible division to act
 * on among that view's own gadgets. The constructor stores the view and role, which the view-part
 * getters then return. findCollapsibleDivision collects the view's gadgets for its range index and
 * searches them depth first, accepting only a division that belongs to the same view and has the
 * STANDARD_VIEW role. When nothing matches, it falls back to the superclass search unless the view
 * is a CollapsibleView.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.styledview.CollapsibleView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/** A Gadget that toggles the collapsed state of a Division.
 */
public class ToggleCollapsedVP
	extends ToggleCollapsed implements StyledElementViewPart {

	public ToggleCollapsedVP(Style style,
		StyledElementView view, StyledElementViewPart.Role role)
	{
		super(style);

		this.view = view;
		this.role = role;
	}

/* -----------------------------------------------------------------------
 * StyledElementViewPart
 * ----------------------------------------------------------------------- */

	public NodeView getView() {
		return view;
	}

	public ElementView getElementView() {
		return view;
	}

	public StyledElementView getStyledElementView() {
		return view;
	}

	public StyledElementViewPart.Role getRole() {
		return role;
	}

	/**
	 * Nothing is held that needs releasing when the view is detached.
	 */
	public void detachingViewFromModel(Document doc, int index) {
	}

	private StyledElementView view;
	private StyledElementViewPart.Role role;

/* -----------------------------------------------------------------------
 * Collapsing
 * ----------------------------------------------------------------------- */

	@Override public CollapsibleDivision findCollapsibleDivision() {
		// The view's index among the model's document listener data is passed to getGadgets to
		// select which gadgets of this view are collected.
		int rangeIndex = view.getModel().indexOfDocumentListenerData(view);

		GadgetListImpl gadgets = new GadgetListImpl();
		view.getGadgets(gadgets, rangeIndex);

		// Top-level gadgets are tried in list order, and the first match wins.
		for (int i = 0, len = gadgets.size; i < len; ++i) {
			CollapsibleDivision division =
				doFindCollapsibleDivision(gadgets.list[i], view);
			if (division != null) {
				return division;
			}
		}

		// For a CollapsibleView the gadget search is the whole answer, so a miss returns null
		// instead of falling back.
		if (view instanceof CollapsibleView) {
			// Already handled.
			return null;
		} else {
			// Something we do not know.
			return super.findCollapsibleDivision();
		}
	}

	private static final CollapsibleDivision doFindCollapsibleDivision(
		Gadget gadget, StyledElementView view)
	{
		if (gadget instanceof StyledElementViewPart) {
			StyledElementViewPart part = (StyledElementViewPart) gadget;
			// A gadget of another view ends the search in that branch, so nested element views are
			// never searched into.
			if (part.getView() != view) {
				return null;
			}

			// The division test comes first; a gadget that fails it but is a container is searched
			// through its children.
			if (gadget instanceof CollapsibleDivision &&
				part.getRole() == StyledElementViewPart.Role.STANDARD_VIEW)
			{
				return (CollapsibleDivision) gadget;
			} else if (gadget instanceof GadgetContainer) {
				GadgetContainer container = (GadgetContainer) gadget;
				Gadget[] children = container.getChildren();
				for (int i = 0; i < children.length; ++i) {
					CollapsibleDivision division =
						doFindCollapsibleDivision(children[i], view);
					if (division != null) {
						return division;
					}
				}
				return null;
			}
		}

		// Gadgets that are not view parts are neither matched nor descended into.
		return null;
	}
}
