/*
 * Shows the string value of an XPath expression as paragraph text, evaluating it against the
 * element of the owning styled view. Each documentChanged call either re-evaluates at once or,
 * when async is set, re-queues the paragraph with AsyncXPathText. Each update replaces the whole
 * TextAccessImpl and then refreshes the parent gadget if there is one, or else the paragraph
 * itself.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public final
    class XPathParagraphTextVP extends ParagraphText
    implements StyledElementViewPart, CustomViewManager.XPathLabel,
        AsyncXPathText.TextVP
{
    private final StyledElementView view;
    private final Role role;
    private final StringExpr xpath;
    private final boolean async;

    public XPathParagraphTextVP(Style style, StyledElementView view,
        Role role, StringExpr xpath, boolean async)
    {
        super(style, "");

        this.view = view;
        this.role = role;
        this.xpath = xpath;
        this.async = async;
    }

    /**
     * Identity equality: paragraphs with the same view, role and expression are still unequal.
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
        // In the shown code only the asynchronous path adds a paragraph to AsyncXPathText, so a
        // synchronous one has nothing to cancel.
        if(async) {
            AsyncXPathText.remove(this);
        }
    }

    public void commitChanges() {
        // Nothing to commit.
    }

    public void documentChanged(ExprContext context) {
        if(async) {
            // Re-queue this paragraph for asynchronous evaluation.
            AsyncXPathText.remove(this);
            AsyncXPathText.add(this);
        } else {
            // Starts empty so that a failing evaluation clears the paragraph instead of leaving
            // stale text.
            String text = "";
            try {
                text = xpath.eval(view.getElement(), context);
            } catch(EvalException e) {
                // Ignore.
            }

            // An unchanged value, such as "3" while "3" is shown, skips building a new text access
            // and the refresh.
            if(!text.equals(getText())) {
                updateText(text);
            }
        }
    }

    public String getText() {
        // Assumes the text access is a TextAccessImpl, the type updateText installs; any other
        // implementation makes this cast throw ClassCastException.
        return ((TextAccessImpl)text).getText();
    }

    public void updateText(String newText) {
        // Replace the text, then refresh the parent if any.

        // A new TextAccessImpl, so that the range is reset to the whole new text.
        setTextAccess(new TextAccessImpl(newText));

        if(parent != null) {
            parent.refresh();
        } else {
            refresh();
        }
    }
}
