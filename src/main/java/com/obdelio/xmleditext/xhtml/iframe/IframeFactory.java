package com.obdelio.xmleditext.xhtml.iframe;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.ComponentFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;

/**
 * Creates the {@link Iframe} which shows an XHTML iframe element. Its optional argument is the
 * placeholder color: the background of the page shown when there is no content, and of the
 * frame's border.
 */
public final class IframeFactory implements ComponentFactory
{
    /**
     * Used whenever the first argument is absent or yields no color.
     */
    private static final Color DEFAULT_PLACEHOLDER_COLOR = new Color(0xF0F0F0);

    public Component createComponent(Element element, Style style,
                                     StyleValue[] args,
                                     StyledViewFactory styledViewFactory,
                                     boolean[] isEnabledHolder)
    {
        // Only the first argument is read. A null from colorValue falls back to the default, the
        // same as having no argument.
        Color color = (args.length > 0)? args[0].colorValue(element) : null;

        Iframe iframe = new Iframe(element, (color == null)?
                                   DEFAULT_PLACEHOLDER_COLOR : color);

        // The iframe follows the changes of its src, srcdoc, width and height attributes.
        styledViewFactory.getCustomViewManager().add(iframe, element);

        // Returned only after registration with the custom view manager, so attribute changes are
        // tracked from the start.
        return iframe;
    }
}
