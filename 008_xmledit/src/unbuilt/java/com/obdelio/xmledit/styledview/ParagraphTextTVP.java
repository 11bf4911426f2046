/*
 * Paragraph text gadget belonging to a text node view, built from a plain string wrapped in a
 * ParagraphText.Access; both view accessors return the view given to the constructor.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.styledgadget.ParagraphText;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;

public class ParagraphTextTVP extends ParagraphText
    implements TextNodeViewPart
{
    private TextNodeView view;
    
    public ParagraphTextTVP(Style style, String text, TextNodeView view) {
        super(style, new ParagraphText.Access(text));
        this.view = view;
    }

    public NodeView getView() {
        return view;
    }

    public TextNodeView getTextNodeView() {
        return view;
    }
}
