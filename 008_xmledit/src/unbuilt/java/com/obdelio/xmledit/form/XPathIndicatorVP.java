/*
 * Shows one of several icons chosen by evaluating a string XPath expression against the view's
 * element. The states and icons arrays are parallel: each documentChanged call evaluates the
 * expression, looks for the first state equal to the result, and shows the matching icon, falling
 * back to icons[0]. The image is replaced and refreshed only when the choice changes. On
 * detaching, the part removes itself from the custom view manager of the document view for that
 * index.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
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

import java.awt.Image;

public class XPathIndicatorVP
    extends ImageLabel
    implements StyledElementViewPart,
               CustomViewManager.XPathLabel
{
    private StyledElementView view;
    private byte role;

    private StringExpr xpath;
    /**
     * states[i] selects icons[i]. icons needs at least one entry and no fewer entries than states,
     * because icons[0] is read on every update and icons[i] is read for any matched i.
     */
    private String[] states;
    private Image[] icons;

    public XPathIndicatorVP(
        Style defaultStyle, StyledElementView view, int role,
        StringExpr xpath, String[] states, Image[] icons)
    {
        super(defaultStyle);

        this.view = view;
        this.role = (byte) role;

        this.xpath = xpath;
        this.states = states;
        this.icons = icons;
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

    public String[] getStates()
    {
        return states;
    }

    public Image[] getIcons()
    {
        return icons;
    }

    //-----------------------------------------------------------------------
    // Document
    //-----------------------------------------------------------------------

    public void detachingViewFromModel(Document document, int viewIndex)
    {
        // The listener at viewIndex is cast to DocumentView and its factory to StyledViewFactory.
        // The removal is keyed by this part and the view's element.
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
        // icons[0] is both the default and the icon for states[0]. For example, with states
        // {"yes","no"} and icons {I0,I1}, "no" gives I1, while "yes", "maybe" or an evaluation
        // error give I0.
        Image image = icons[0];

        try {
            String xpathValue;
            xpathValue = xpath.eval(view.getElement(), exprContext);

            for (int i = 0; i < states.length; ++i) {
                // The first match wins, so a duplicated state can never select its later icon.
                if (states[i].equals(xpathValue)) {
                    image = icons[i];
                    break; // for i
                }
            }
        } catch (EvalException ex) {
            /* Ignore it. */
        }

        // Images are compared by identity, so the image is reset and the label refreshed only when
        // a different icon object is chosen.
        if (image != getImage()) {
            setImage(image);
            refresh();
        }
    }
}
