package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;

/**
 * Same as a {@link ParagraphView}.
 */
public class CaptionView extends ParagraphView
{
    /**
     * Creates a CaptionView for specified element and style.
     *
     * @param element the element to be displayed by this view.
     * @param style the element's style.
     */
    public CaptionView(Element element, Style style)
    {
        // All behaviour is inherited from ParagraphView; only the type differs.
        super(element, style);
    }
}
