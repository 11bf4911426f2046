/*
 * Shows, as paragraph text, the string result of an XPath expression evaluated against the element
 * of its styled view. The view calls documentChanged with an evaluation context; the gadget
 * re-evaluates and, only when the string differs, replaces its text and refreshes so the paragraph
 * resizes. On detach it removes itself from the custom view manager of the document's
 * StyledViewFactory, the same manager that registers XPath labels.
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

public class XPathParagraphTextVP extends ParagraphText
                                  implements StyledElementViewPart,
                                             CustomViewManager.XPathLabel {
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    /**
     * Evaluated with the view's element as context node on each documentChanged call.
     */
    private StringExpr xpath;
    
    public XPathParagraphTextVP(Style style,
                                StyledElementView view,
                                StyledElementViewPart.Role role,
                                StringExpr xpath) { 
        // Starts with empty text; the first documentChanged call fills it in.
        super(style, "");
        this.view = view;
        this.role = role;
        this.xpath = xpath;
    }

    // ViewPart interface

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

    // XPathLabel interface

    public StringExpr getXPath() {
        return xpath;
    }

    // Unregisters this label from the custom view manager

    public void detachingViewFromModel(Document xmlDoc, int docId) {
        // Finds the DocumentView registered as listener for docId, then its factory's custom view
        // manager, keyed by this label and the view's element.
        DocumentView docView =
            (DocumentView)xmlDoc.getDocumentListener(docId, true);
        StyledViewFactory sv = (StyledViewFactory)docView.getViewFactory();
        sv.getCustomViewManager().remove(this, view.getElement());
    }

    public void customViewAdded() {
    }

    public void customViewRemoved() {
    }

    public void commitChanges() {
    }

    // Re-evaluates the XPath expression and updates the text if it changed

    public void documentChanged(ExprContext xpathContext) {
        // An EvalException is swallowed and leaves newText empty, so a failing expression shows as
        // blank text.
        String newText = "";
        try {
           newText = xpath.eval(view.getElement(), xpathContext);
        } catch (EvalException e) {}
       
        // Skipping equal text avoids a refresh and relayout when the value is unchanged.
        if (!newText.equals(text.getText())) {
            ((TextAccessImpl)text).setText(newText);
            // update the view => it will adjust the Paragraph size  
            if(parent != null) {
                // The parent is refreshed rather than this gadget so the enclosing paragraph can
                // recompute its size.
                parent.refresh();
            } else {
                this.refresh();      
            }
        }
    }
}
