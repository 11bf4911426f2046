/*
 * Builds the expand/collapse button for a styled element view. It first checks whether the
 * parameters carry any style settings besides the two icons, then derives and shares a style to
 * match. Next it creates a ToggleCollapsedVP with that style. Finally it sets whichever icons
 * resolve to images.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;

/**
 * Creates a button which toggles the collapsed state of a model element.
 * <p>
 * Parameters:
 * <dl>
 * <dt><tt>collapsed-icon</tt> &lt;icon&gt;
 * <dd>The icon representing a collapsed model element.
 *
 * <dt><tt>expanded-icon</tt> &lt;icon&gt;
 * <dd>The icon representing an expanded model element.
 * </dl>
 *
 * @see #createGadget
 **/
public class Collapser implements GadgetFactory
{
    public Collapser()
    {
    }

    /**
     * Creates a {@link ToggleCollapsedVP}.
     **/
    public Gadget createGadget(StyledElementView elementView,
                               int role,
                               Style style,
                               StyleValue[] parameters,
                               StyledViewFactory viewFactory)
    {
        // Are there any "non-specific" parameters ?
        boolean styleRequired = false;
        {
            // Parameters are name/value pairs, and an odd last entry is ignored. A name that is
            // not a keyword makes the factory return null here, before anything is built.
            int n = parameters.length/2*2;
            for (int i = 0; i < n; i += 2) {
                StyleValue paramName = parameters[i];
                if (paramName.type != 2) {
                    // Error-recovery.
                    return null;
                }

                String name = paramName.string;
                // Any name other than the two icon names means the pairs also hold style settings,
                // so the whole list is turned into a style below.
                if (!("collapsed-icon".equals(name) ||
                      "expanded-icon".equals(name))) {
                    styleRequired = true;
                    break;
                }
            }
        }
        
        // The style is copied before verticalAlign is changed, so the caller's style object is
        // left as it was.
        style = style.copy();
        style.verticalAlign = 5;

        Element templateContext = elementView.getElement();

        if (styleRequired) {
            Style _style = FormUtil.valueListToStyle(viewFactory, parameters,
                                                     style, templateContext);
            // If the list cannot be turned into a style, the adjusted copy is kept.
            if (_style != null) {
                style = _style;
            }
        }

        // Share style.
        style = viewFactory.shareStyle(style);

        // The button gets the shared style, which is also the style the icon images are resolved
        // against.
        ToggleCollapsedVP toggleCollapsed =
            new ToggleCollapsedVP(style, elementView, role);

        int n = parameters.length/2*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue paramName = parameters[i];
            // This second pass repeats the keyword check, so a malformed list yields null even
            // after the button was created.
            if (paramName.type != 2) {
                // Error-recovery.
                return null;
            }
            StyleValue paramValue = parameters[i + 1];
            String name = paramName.string;

            if ("collapsed-icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(paramValue,
                                                         templateContext,
                                                         style);
                // An icon value that does not resolve to an image is skipped without failing the
                // factory.
                if (image != null) {
                    toggleCollapsed.setCollapsedImage(image);
                }
            } else if ("expanded-icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(paramValue,
                                                         templateContext, 
                                                         style);
                if (image != null) {
                    toggleCollapsed.setExpandedImage(image);
                }
            }
        }

        return toggleCollapsed;
    }
}
