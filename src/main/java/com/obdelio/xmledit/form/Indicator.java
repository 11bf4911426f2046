/*
 * Builds an icon label whose picture reflects an element's state, reading property name/value
 * pairs from the style values. A first pass counts state and icon pairs and notes other
 * properties. A second pass reads the attribute name or XPath expression and collects states and
 * icons in order, so the i-th state pairs with the i-th icon. The resulting IndicatorVP or
 * XPathIndicatorVP is registered with the factory's custom view manager; the checks below return
 * null on malformed input.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class Indicator
    implements GadgetFactory
{
    /*
      Values are property name/value pairs: "attribute" or "xpath",
      "state" and "icon", plus other style properties.
    */

    @Override
    public Gadget createGadget(StyledElementView view, StyledElementViewPart.Role role,
                               Style style, StyleValue[] values,
                               StyledViewFactory svFactory) 
    {
        Element el = view.getElement();
        boolean otherProps = false;
        int nIcons = 0;
        int nStates = 0;
        
        // An odd trailing value has no partner and is ignored: 5 values give 4, that is two pairs.
        int nValues = values.length/2*2; // factor of 2

        for (int i = 0; i < nValues; i += 2) {
            StyleValue val = values[i];

            // Every even slot must be an identifier naming a property, otherwise no gadget is
            // made.
            if (val.type != StyleValue.Type.IDENTIFIER) {
                // Property name expected.
                return null;
            }

            String prop = val.string;

            if ("state".equals(prop)) {
                ++nStates;
            } else if ("icon".equals(prop)) {
                ++nIcons;
            } else if (!("attribute".equals(prop) || 
                         "xpath".equals(prop))) {
                otherProps = true;
            }
        }

        // At least one state and as many icons as states.
        if (nStates == 0 || nStates != nIcons) {
            return null;
        }

        // Unknown property names are folded into a derived style that is shared through the
        // factory; if the conversion yields null, the original style stays.
        if (otherProps) {
            // Apply the other properties to the style.
            Style otherStyle = FormUtil.valueListToStyle(svFactory, values, style, el);
            if (otherStyle != null) {
                style = svFactory.shareStyle(otherStyle);
            }
        }

        Name attributeName = null;
        StringExpr xpathExpr = null;
        String[] states = new String[nStates];
        int stateCount = 0;
        java.awt.Image[] icons = new java.awt.Image[nIcons];
        int iconCount = 0;
        
        for (int i = 0; i < nValues; i += 2) {
            String prop = values[i].string;

            // If attribute or xpath appears more than once, the last valid value wins.
            if ("attribute".equals(prop)) {
                attributeName = values[i+1].nameValue(el, svFactory.getStyleSheet());
                if (attributeName == null) {
                    // Attribute name expected.
                    return null;
                }

            } else if ("xpath".equals(prop)) {
                String expr = values[i+1].stringValue(el);
                if (expr == null) {
                    //string expected
                    return null;
                }

                // An unparsable expression cancels the gadget instead of raising an exception.
                try {
                    xpathExpr = ExprParser.parseStringExpr(expr,
                                                           svFactory.getStyleSheet(),
                                                           false);
                } catch (ParseException e) {
                    return null;
                }

            } else if ("state".equals(prop)) {
                String state = values[i+1].stringValue(el);
                if (state == null) {
                    // string expected
                    return null;
                }
                
                states[stateCount++] = state;

            } else if ("icon".equals(prop)) {
                java.awt.Image icon = FormUtil.styleValueToImage
                    (values[i+1], el, style);
                if (icon == null) {
                    // Image expected.
                    return null;
                }
                
                icons[iconCount++] = icon;
            }
        }

        ImageLabel label = null;
            
        // An attribute takes precedence over an XPath expression; with neither, label stays null
        // and nothing is registered, and IndicatorVP later removes its own registration on detach.
        if (attributeName != null) {
            label = new IndicatorVP(style, view, role, attributeName, 
                                    states, icons);

            svFactory.getCustomViewManager().add((CustomViewManager.AttributeValueEditor) label, 
                                                 el, attributeName);
           
        } else if (xpathExpr != null) {
            label = new XPathIndicatorVP(style, view, role, xpathExpr,
                                         states, icons);
            
            svFactory.getCustomViewManager().add((CustomViewManager.XPathLabel) label, 
                                                 el);
        }
        
        return label;
    }
}
