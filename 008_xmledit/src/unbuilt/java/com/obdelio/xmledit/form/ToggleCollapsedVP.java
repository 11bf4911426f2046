/*
 * Provides a collapse/expand toggle that belongs to one styled element view and remembers its role
 * within it. findCollapsibleDivision first searches that view's own gadgets, depth-first, for a
 * collapsible division with role 1 that belongs to the same view. When none is found it falls back
 * to the inherited search.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.styledgadget.CollapsibleDivision;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.ToggleCollapsed;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.GadgetListImpl;
import com.obdelio.xmledit.view.NodeView;

/**
 * A collapse/expand toggle which is part of a styled element view.
 */
public class ToggleCollapsedVP extends ToggleCollapsed
    implements StyledElementViewPart
{
    private StyledElementView view;
    private byte role;

    /**
     */
    public ToggleCollapsedVP(Style style, StyledElementView view, int role)
    {
        super(style);
        this.view = view;
        // The role is narrowed to a byte here; getRole widens it back to int.
        this.role = (byte) role;
    }

    // --------------------------------------------------------------
    // StyledElementViewPart implementation 
    // --------------------------------------------------------------

    /**
     */
    public NodeView getView()
    {
        return view;
    }

    /**
     */
    public ElementView getElementView()
    {
        return view;
    }

    /**
     */
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    /**
     */
    public int getRole()
    {
        return role;
    }

    /**
     */
    public void detachingViewFromModel(Document doc, int documentListenerIndex)
    {
        // Nothing.
    }

    /**
     */
    public CollapsibleDivision findCollapsibleDivision()
    {
        // Search the gadgets of the view first.
        int docListenerIndex = view.getModel().documentListenerIndex(view);
        // Collects the gadgets the view holds for the document-listener index looked up from its
        // model just above.
        GadgetListImpl list = new GadgetListImpl();
        view.getGadgets(list, docListenerIndex);

        int n = list.size;
        Gadget[] gadgets = list.list;

        // Top-level gadgets are tried in list order and the first match wins.
        for (int i = 0; i < n; ++i) {
            CollapsibleDivision division = 
                doFindCollapsibleDivision(gadgets[i], view);

            if (division != null) {
                return division;
            }
        }

        return super.findCollapsibleDivision();
    }

    private static final CollapsibleDivision doFindCollapsibleDivision(
        Gadget gadget, StyledElementView view)
    {
        // A gadget that is not a view part, or that belongs to another view, ends the search along
        // that branch; its children are not visited.
        if (!(gadget instanceof StyledElementViewPart)) {
            return null;
        }

        StyledElementViewPart part = (StyledElementViewPart) gadget;
        if (part.getView() != view) {
            return null;
        }

        // Example: a division of this view with role 1 is returned at once; one with another role
        // is not returned but, if it is a GadgetContainer, its children are still searched below.
        if (gadget instanceof CollapsibleDivision &&
            part.getRole() == 1) {

            // Found!
            return (CollapsibleDivision) gadget;
        }

        if (gadget instanceof GadgetContainer) {
            Gadget[] children = ((GadgetContainer) gadget).getChildren();

            // Children are searched depth-first in array order, and the first division found in
            // any subtree is returned.
            for (int i = 0; i < children.length; ++i) {
                CollapsibleDivision division = 
                    doFindCollapsibleDivision(children[i], view);

                if (division != null) {
                    return division;
                }
            }
        }

        return null;
    }
}
