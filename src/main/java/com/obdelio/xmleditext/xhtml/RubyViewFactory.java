/*
 * Builds a new RubyView from the element and its computed style; the specified values and the
 * styled view factory are not used.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Factory for creating a {@link RubyView}.
 * @exclude
 */
public final class RubyViewFactory implements StyledElementViewFactory
{
    public RubyViewFactory()
    {
    }

    public StyledElementView createStyledElementView(Element element,
                                                     Style style,
                                                     StyleValue[] specifiedValues,
                                                     StyledViewFactory styledViewFactory)
    {
        // The style is stored as given; initView later swaps in a no-wrap copy when needed.
        return new RubyView(element, style);
    }
}
