/*
 * Wraps the ToggleCollapsed gadget as a view part of one styled element view, returning that view
 * from all three view getters along with its fixed role. findCollapsibleDivision finds the
 * division the toggle controls by collecting the view's gadgets at the view's own listener index
 * and searching them depth-first. The target is a collapsible division that belongs to the same
 * view in the standard role. If none is found it returns null for collapsible views and otherwise
 * uses the inherited lookup.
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

/**
 * A <code>ToggleCollapsed</code> usable as a view part of a styled
 * element view.
 */
public class ToggleCollapsedVP 
	extends ToggleCollapsed
	implements StyledElementViewPart
{
	private StyledElementView view;
	private Role role;

	public ToggleCollapsedVP(Style style, 
		StyledElementView view, Role role)
	{
		super(style);

		this.view = view;
		this.role = role;
	}

	//------------------------------------------------------------
	// VP
	
	public NodeView getView()
	{
		return view;
	}
	
	public ElementView getElementView()
	{
		return view;
	}

	public StyledElementView getStyledElementView()
	{
		return view;
	}

	public Role getRole()
	{
		return role;
	}

	public void detachingViewFromModel(Document doc, int index)
	{
	}
	
	//------------------------------------------------------------
	// CollapsibleDivision

	public CollapsibleDivision findCollapsibleDivision()
	{
		// The view's position among the model's document listeners selects which of its gadgets
		// are collected.
		int index = view.getModel().indexOfDocumentListenerData(view);
		GadgetListImpl gadgets = new GadgetListImpl();
		view.getGadgets(gadgets, index);
		
		int n = gadgets.size;
		Gadget [] list = gadgets.list;
		
		// Gadgets are searched in list order and the first match wins.
		for (int i = 0; i < n; ++i) {
			CollapsibleDivision c = doFindCollapsibleDivision(list[i], view);
			
			if (c != null) {
				return c;
			}
		}

		// A collapsible view without a collapsible division of its own
		// has none; otherwise fall back to the superclass lookup.
		if (view instanceof CollapsibleView) {
			return null;
		}

		return super.findCollapsibleDivision();
	}
	
	private static final CollapsibleDivision doFindCollapsibleDivision(
		Gadget gadget, StyledElementView view)
	{
		if (gadget instanceof StyledElementViewPart) {
			StyledElementViewPart vp = (StyledElementViewPart) gadget;

			// Gadgets of other views are skipped entirely, children included, so the search never
			// enters a nested element's view.
			if (vp.getView() == view) {
				if (gadget instanceof CollapsibleDivision &&
					vp.getRole() == Role.STANDARD_VIEW) {

					// This gadget is a collapsible DIVision.
					return (CollapsibleDivision) gadget;
				}

				// Only containers of this same view are descended into, depth first.
				if (gadget instanceof GadgetContainer) {
					Gadget [] children = ((GadgetContainer) gadget).getChildren();
	
					for (Gadget child : children) {
						CollapsibleDivision c = 
							doFindCollapsibleDivision(child, view);

						if (c != null) {
							return c;
						}
					}
				}
			}
		}

		return null;
	}
}
