/*
 * Shows, as a text label, the string result of an XPath expression evaluated against its view's
 * element. The custom view manager calls documentChanged with an expression context. The label
 * re-evaluates and repaints only when the text actually changes. When its view is detached from
 * the document, the label removes itself from the factory's custom view manager.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class XPathLabelVP extends TextLabel 
    implements StyledElementViewPart, CustomViewManager.XPathLabel {

    private StyledElementView view;

    private StyledElementViewPart.Role role;

    private StringExpr xpath;

    public XPathLabelVP(Style style, StyledElementView view,
			StyledElementViewPart.Role role, 
			StringExpr xpath) {
	super(style);
	this.view = view;
	this.role = role;
	this.xpath = xpath;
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

    // ---

    public void detachingViewFromModel(Document model, int slot) {
	// The listener in the given slot is the document view, which leads to the factory and its
	// custom view manager.
	DocumentView docView = (DocumentView)
	    model.getDocumentListener(slot, true);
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
	// An evaluation error leaves newText empty, so the label goes blank rather than keeping stale
	// text.
	String newText = "";

	try {
	    newText = xpath.eval(view.getElement(), exprContext);
	} catch (EvalException ex) {
	    // Ignored...
	}

	// An unchanged result, such as "abc" again, causes no refresh.
	if (!newText.equals(this.getText())) {
	    setText(newText);
	    refresh();
	}
    }
}
