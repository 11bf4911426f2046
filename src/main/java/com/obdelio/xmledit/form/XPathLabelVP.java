/*
 * Displays, as a label, the string value of an XPath expression evaluated against the element of
 * its owning styled view. On each documentChanged call the label either re-evaluates at once or,
 * when async is set, re-queues itself with AsyncXPathText. Detaching the view unregisters the
 * label from the CustomViewManager of the document's styled view factory.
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

public final
    class XPathLabelVP extends TextLabel
    implements StyledElementViewPart, CustomViewManager.XPathLabel,
        AsyncXPathText.TextVP
{
    private final StyledElementView view;
    private final Role role;
    private final StringExpr xpath;
    private final boolean async;

    public XPathLabelVP(Style style, StyledElementView view, Role role,
        StringExpr xpath, boolean async)
    {
        super(style);

        this.view = view;
        this.role = role;
        this.xpath = xpath;
        this.async = async;
    }

    /**
     * Identity equality: two labels with the same view, role and expression are still unequal.
     */
    public boolean equals(Object object) {
        return this == object;
    }

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public Role getRole() {
        return role;
    }

    public StringExpr getXPath() {
        return xpath;
    }

    public void detachingViewFromModel(Document doc, int listenerIndex) {
        // The root view is looked up at this listener index to reach the factory's
        // CustomViewManager.
        DocumentView root = (DocumentView)doc.getDocumentListener(listenerIndex, true);

        StyledViewFactory styledViewFactory =
            (StyledViewFactory)root.getViewFactory();
        CustomViewManager customViewManager =
            styledViewFactory.getCustomViewManager();
        // Unregisters under the view's element; the casts above throw ClassCastException if that
        // listener is not a DocumentView or its factory is not a StyledViewFactory.
        customViewManager.remove(this, view.getElement());
    }

    public void customViewAdded() {
        // Nothing
    }

    public void customViewRemoved() {
        // In the shown code only the asynchronous path adds a label to AsyncXPathText, so a
        // synchronous label has nothing to cancel.
        if(async) {
            AsyncXPathText.remove(this);
        }
    }

    public void commitChanges() {
        // Nothing to commit.
    }

    public void documentChanged(ExprContext context) {
        if(async) {
            // Re-queue this label for asynchronous evaluation.
            AsyncXPathText.remove(this);
            AsyncXPathText.add(this);
        } else {
            // Starts empty so that a failing evaluation clears the label instead of keeping stale
            // text.
            String text = "";
            try {
                text = xpath.eval(view.getElement(), context);
            } catch(EvalException e) {
                // Ignore.
            }

            // Skips setText and refresh when the value is unchanged, for example when the
            // expression still yields "3" while "3" is shown.
            if(!text.equals(getText())) {
                updateText(text);
            }
        }
    }

    public void updateText(String text) {
        setText(text);
        refresh();
    }
}
