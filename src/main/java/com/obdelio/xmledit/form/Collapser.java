/*
 * Builds the gadget that toggles whether an element is shown collapsed, from a flat list of
 * name/value style parameters. A first pass over the pairs only checks whether any name is outside
 * the five known factory parameters. If one is, the whole list is also read as style properties
 * into a copy of the incoming style. That style is then shared through the factory before the
 * toggle view is built, and a second pass applies the known parameters to the view. Either pass
 * returns null when a name slot holds something other than an identifier.
 */
package com.obdelio.xmledit.form;

import java.awt.Image;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Creates a button which toggles the collapsed state of an element.
 */
public class Collapser implements GadgetFactory
{
    // -----------------------------------------------------------------------
    // GadgetFactory
    // -----------------------------------------------------------------------

    public Gadget createGadget(StyledElementView view, 
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] parameters,
                               StyledViewFactory factory)
    {
        boolean increment = false;

        int size = parameters.length;
        // Rounds down to an even count so each name has a value; with 5 parameters i2 is 4 and the
        // fifth value is ignored.
        int i2 = size / 2 * 2;

        for (int i = 0; i < i2; i += 2) {
            StyleValue factoryParameterName = parameters[i];
            if (factoryParameterName.type != StyleValue.Type.IDENTIFIER)
                // ERROR.
                return null;

            String name = factoryParameterName.string;

            // The empty branches only recognise the known names; the first unknown one marks the
            // list as mixing style properties with factory parameters and ends the scan.
            if ("collapsed-icon".equals(name)) {
            } else if ("expanded-icon".equals(name)) {
            } else if ("tool-tip".equals(name)) {
            } else if ("hide-when-disabled".equals(name)) {
            } else if ("show-level-menu".equals(name)) {
            } else {
                // Intermixed style properties and factory parameters.
                // Incremental definition.

                increment = true;
                break;
            }
        }

        Style viewStyle = style;

        // Copied before being changed so the caller's style object is left as it was; the toggle
        // is always centred vertically.
        viewStyle = viewStyle.copy();
        viewStyle.verticalAlign = Style.VerticalAlign.MIDDLE;

        Element element = view.getElement();

        if (increment) {
            Style s = FormUtil.valueListToStyle(factory, parameters, viewStyle,
                                                element);
            // On a null result the centred copy is kept unchanged.
            if (s != null)
                viewStyle = s;
        }

        // Shared only after every style change, because the view built next keeps this instance.
        viewStyle = factory.shareStyle(viewStyle);

        ToggleCollapsedVP vp = new ToggleCollapsedVP(viewStyle, view, role);

        // Unknown names are skipped here, since they already went into the style; an icon value
        // that yields no image, or a null tool tip, leaves the view's default, and both flags
        // default to false.
        for (int i = 0; i < i2; i += 2) {
            StyleValue factoryParameterName = parameters[i];
            if (factoryParameterName.type != StyleValue.Type.IDENTIFIER)
                // ERROR.
                return null;

            StyleValue value = parameters[i+1];

            String name = factoryParameterName.string;

            if ("collapsed-icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(value, element,
                                                         viewStyle);
                if (image != null) vp.setCollapsedImage(image);
            } else if ("expanded-icon".equals(name)) {
                Image image = FormUtil.styleValueToImage(value, element,
                                                         viewStyle);
                if (image != null) vp.setExpandedImage(image);
            } else if ("tool-tip".equals(name)) {
                String tt = value.stringValue(element);
                if (tt != null) vp.setToolTip(tt);
            } else if ("hide-when-disabled".equals(name)) {
                boolean hide = value.booleanValue(element, false);
                vp.setHideWhenDisabled(hide);
            } else if ("show-level-menu".equals(name)) {
                boolean add = value.booleanValue(element, false);
                vp.setAddShowLevelMenuItems(add);
            }
        }

        return vp;
    }
}
