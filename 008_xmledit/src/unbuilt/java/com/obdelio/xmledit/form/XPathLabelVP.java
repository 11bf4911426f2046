/*
 * Shows as text the string result of an XPath expression evaluated on the view's element; the text
 * is recomputed each time documentChanged is called. On detaching, the label removes itself from
 * the custom view manager of the document view for that index.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.StringExpr;

public class XPathLabelVP extends TextLabel
    implements StyledElementViewPart,
               CustomViewManager.XPathLabel
{
    private StyledElementView view;
    private byte role;

    /**
     * The expression is evaluated with the element of this part's view as the context node.
     */
    private StringExpr xpath;

    public XPathLabelVP(
        Style defaultStyle, StyledElementView view, int role,
        StringExpr xpath)
    {
        super(defaultStyle);

        this.view = view;
        this.role = (byte) role;

        this.xpath = xpath;
    }

    //-----------------------------------------------------------------------
    // CustomView and StyledElementViewPart
    //-----------------------------------------------------------------------

    public NodeView getView() { return view; }
    public ElementView getElementView() { return view; }
    public StyledElementView getStyledElementView() { return view; }
    public int getRole() { return role; }

    //-----------------------------------------------------------------------
    // XPathLabel
    //-----------------------------------------------------------------------

    public StringExpr getXPath()
    {
	return xpath;
    }

    //-----------------------------------------------------------------------
    // Document
    //-----------------------------------------------------------------------

    public void detachingViewFromModel(Document document, int viewIndex)
    {
        // The document listener at viewIndex is cast to DocumentView and its factory to
        // StyledViewFactory, then this label is unregistered for the view's element.
        DocumentView documentView =
            (DocumentView) document.getDocumentListener(viewIndex, true);
        ((StyledViewFactory) documentView.getViewFactory()).
            getCustomViewManager().remove(this, view.getElement());
    }

    public void customViewAdded()
    {
        // No op
    }

    public void customViewRemoved()
    {
        // No op
    }

    public void commitChanges()
    {
        // No op
    }

    public void documentChanged(ExprContext exprContext)
    {
        // Starting from the empty string means that a failed evaluation blanks the label rather
        // than leaving the previous text shown.
        String text = "";

        try {
            text = xpath.eval(view.getElement(), exprContext);
        } catch (EvalException ex) {
            /* Ignore it. */
        }

        // Texts are compared by content, so setText and refresh run only when the displayed string
        // actually differs.
        if (!text.equals(getText())) {
            setText(text);
            refresh();
        }
    }
}
