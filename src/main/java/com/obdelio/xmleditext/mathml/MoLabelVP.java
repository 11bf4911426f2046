/*
 * A stretchy operator label that a view draws along with its content. The constructor copies the
 * style with the given lspace and rspace as its left and right margins, and wraps the string as
 * text. It then passes the flags to MoLabel with the maxsize and minsize arguments in the order
 * MoTextView uses. The view and role are fixed by the creator and returned as they are.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextAccessImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

/**
 * An operator drawn by a view in addition to its content (the fences and
 * separators of <code>mfenced</code>): a possibly stretchy label with the
 * given space on its left and right.
 */
public class MoLabelVP
    extends MoLabel
    implements StyledElementViewPart
{
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public MoLabelVP(Style style, String text, 
                     StyledElementView view, StyledElementViewPart.Role role,
                     short flags, int lspace, int rspace)
    {
        // In MoTextView's order, these arguments are a maxsize length of -1, a maxsize factor of
        // Double.MAX_VALUE, a minsize length of -1 and a minsize factor of 1.0.
        super(spaced(style, lspace, rspace), new TextAccessImpl(text),
              flags, -1, Double.MAX_VALUE, -1, 1.0);

        this.view = view;
        this.role = role;
    }

    private static Style spaced(Style style, int lspace, int rspace)
    {
        // The style is copied so that the caller's style keeps its own margins. The copy is not
        // passed through a factory's shareStyle.
        Style spaced = style.copy();
        spaced.marginLeft = lspace;
        spaced.marginRight = rspace;
        return spaced;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public StyledElementViewPart.Role getRole()
    {
        // The role is the one given at construction, so the creating view decides what part this
        // label plays.
        return role;
    }

    /**
     * Holds nothing to release when its view leaves the model.
     */
    public void detachingViewFromModel(Document doc, int vdi)
    {
    }

    public ElementView getElementView()
    {
        return view;
    }

    public NodeView getView()
    {
        return view;
    }
}
