/*
 * Shows one icon from a fixed set, chosen by matching the string result of an XPath expression
 * against a list of state names. states[i] selects icons[i]. icons[0] is used when no state
 * matches or evaluation fails. The custom view manager triggers re-evaluation through
 * documentChanged. On detach the indicator removes itself from the factory's custom view manager.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class XPathIndicatorVP extends ImageLabel 
    implements StyledElementViewPart, CustomViewManager.XPathLabel {

    private StyledElementView view;

    private StyledElementViewPart.Role role;

    private StringExpr xpath;

    /**
     * Parallel to icons: icons needs at least one entry and at least as many entries as states.
     */
    private String[] states;

    private java.awt.Image[] icons;

    public XPathIndicatorVP(Style style, StyledElementView view,
			    StyledElementViewPart.Role role,
			    StringExpr xpath,
			    String[] states, java.awt.Image[] icons) {
	super(style);
	this.view = view;
	this.role = role;
	this.xpath = xpath;
	this.states = states;
	this.icons = icons;
    }

    // -----------------------------------------------------------------------
    // StyledElementViewPart
    // -----------------------------------------------------------------------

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

    // ---

    public StringExpr getXPath() {
	return xpath;
    }

    public String[] getStates() {
	return states;
    }

    public java.awt.Image[] getIcons() {
	return icons;
    }

    // ---

    public void detachingViewFromModel(Document model, int listenerIndex) {
	// The listener at listenerIndex is the document view, through which the factory's custom view
	// manager is reached.
	DocumentView docView = (DocumentView)
	    model.getDocumentListener(listenerIndex, true);
	StyledViewFactory factory = (StyledViewFactory)
	    docView.getViewFactory();
	factory.getCustomViewManager().remove(this, view.getElement());
    }

    public void customViewAdded() { 
    }

    public void customViewRemoved() {
    }

    // ---

    public void commitChanges() {
    }

    // -----------------------------------------------------------------------
    // CustomViewManager.XPathLabel
    // -----------------------------------------------------------------------

    public void documentChanged(ExprContext exprContext) {
	// Example: with states {"on","off"}, a result of "off" picks icons[1], while "maybe" or an
	// evaluation error keeps icons[0].
	java.awt.Image newIcon = icons[0];

	try {
	    String state = xpath.eval(view.getElement(), exprContext);

	    // The first matching state wins if a name is repeated.
	    for (int i = 0; i < states.length; ++i) {
		if (states[i].equals(state)) {
		    newIcon = icons[i];
		    break;
		}
	    }
	} catch (EvalException ex) {
	    // Ignored...
	}

	// Compares by reference, so setting the same Image object again causes no refresh.
	if (newIcon != this.getImage()) {
	    setImage(newIcon);
	    refresh();
	}
    }
}
