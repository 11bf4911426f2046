/*
 * Builds an indicator gadget that shows one of several icons depending on a value bound to the
 * element, either an attribute or an XPath string expression. A first scan over the name/value
 * pairs counts the state and icon entries and notes any other property; an other property turns
 * the whole list into a shared custom style. The second scan fills parallel state and icon arrays
 * in list order, so the nth state pairs with the nth icon. The resulting label is registered with
 * the view factory's custom view manager, either as an attribute value editor or as an XPath
 * label.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.ExprParser;
import com.obdelio.xmledit.xpath.ParseException;
import com.obdelio.xmledit.xpath.StringExpr;

/**
 * GadgetFactory for indicators: each <b>state</b> property is paired with an
 * <b>icon</b> property.
 * <p>
 * Property @<b>xpath</b>, or alternately @<b>attribute</b>, denotes the
 * information bound to this gadget.
 */
public class Indicator implements GadgetFactory {

    public Gadget createGadget(StyledElementView view, int role, Style style,
            StyleValue[] valueList, StyledViewFactory viewFactory) {
        Element element = view.getElement();
        boolean otherPresent = false;

        int stateCount = 0;
        int iconCount = 0;
        // A trailing name without a value is ignored by rounding the length down to an even count.
        int length = (valueList.length / 2) * 2;

        for (int k = 0; k < length; k += 2) {
            StyleValue value = valueList[k];
            if (value.type != 2) {
                return null;
            }

            String id = value.string;
            if ("state".equals(id)) {
                ++stateCount;

            } else if ("icon".equals(id)) {
                ++iconCount;

            } else if ("attribute".equals(id) || "xpath".equals(id)) {
                // Property handled by the gadget itself.

            } else { // Other property
                otherPresent = true;
            }
        }

        // At least one state is needed and the counts must match, so three states with two icons
        // yield no gadget rather than a short array.
        if (stateCount == 0 || stateCount != iconCount) {
            return null;
        }

        if (otherPresent) {
            Style rawStyle = FormUtil.valueListToStyle(viewFactory, valueList,
                    style, element);
            if (rawStyle != null) {
                style = viewFactory.shareStyle(rawStyle);
            }
        }

        Name attribute = null;
        StringExpr xpath = null;
        String[] states = new String[stateCount];
        int nextState = 0;
        java.awt.Image[] icons = new java.awt.Image[iconCount];
        int nextIcon = 0;

        for (int k = 0; k < length; k += 2) {
            // No type check here, because the first scan already returned null for any key that is
            // not type 2.
            String state = valueList[k].string;

            if ("attribute".equals(state)) {
                StyleValue value = valueList[k + 1];
                attribute = value.nameValue(element, viewFactory.getStyleSheet());
                if (attribute == null) {
                    return null;
                }

            } else if ("xpath".equals(state)) {
                StyleValue value = valueList[k + 1];
                String s = value.stringValue(element);
                if (s == null) {
                    return null;
                }

                try {
                    // A missing string or a parse error aborts the whole gadget instead of
                    // dropping just the binding.
                    xpath = ExprParser.parseStringExpr(s,
                            viewFactory.getStyleSheet(), true);
                } catch (ParseException e) {
                    return null;
                }

            } else if ("state".equals(state)) {
                StyleValue value = valueList[k + 1];
                String s = value.stringValue(element);
                if (s == null) {
                    return null;
                }

                states[nextState++] = s;

            } else if ("icon".equals(state)) {
                StyleValue value = valueList[k + 1];
                java.awt.Image image = FormUtil.styleValueToImage(value, element, style);
                if (image == null) {
                    return null;
                }

                icons[nextIcon++] = image;
            }
        }

        ImageLabel indicator = null;

        // When both attribute and xpath are given, the attribute binding wins; with neither,
        // indicator stays null and no gadget is returned.
        if (attribute != null) {
            indicator = new IndicatorVP(style, view, role, attribute, states,
                    icons);
            // The cast requires IndicatorVP to implement the attribute value editor interface,
            // just as XPathIndicatorVP must implement XPathLabel below.
            viewFactory.getCustomViewManager().add(
                    (CustomViewManager.AttributeValueEditor) indicator,
                    element, attribute);

        } else if (xpath != null) {
            indicator = new XPathIndicatorVP(style, view, role, xpath, states,
                    icons);
            viewFactory.getCustomViewManager().add(
                    (CustomViewManager.XPathLabel) indicator, element);
        }

        return indicator;
    }
}
