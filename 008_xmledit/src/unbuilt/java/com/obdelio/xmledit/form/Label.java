/*
 * Turns stylesheet parameters into a read-only label. createGadget reads the parameters as
 * name/value pairs. An "attribute" pair yields a LabelVP that is registered with the custom view
 * manager as an attribute value editor. An "xpath" pair, parsed into a string expression, yields
 * an XPathLabelVP that is registered as an XPath label. Any other pair makes the style parameters
 * be turned into a style that replaces the default one.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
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
 A non-editable read-only {@link TextLabel} whose value is either
 the value of a given element attribute, or the value of a given XPath
 expression.
 <p><strong>Parameters:</strong>
 <ul>
 <li><code>attribute</code>: name of an attribute whose value is to be
 displayed.
 <li><code>xpath</code>: XPath expression whose string value is to be
 displayed.
 <li>other parameters: style properties applied to the label.
 </ul>
 */
public class Label
    implements GadgetFactory
{
    public Gadget createGadget(StyledElementView view, int role, 
                               Style style, StyleValue[] properties,
                               StyledViewFactory viewFactory)
    {
        Element elem = view.getElement();

        Name attributeName = null;
        StringExpr stringExpr = null;

        boolean otherParamsFound = false;

        // Rounds down to an even count so that each index i has a value at i + 1. Example: 5
        // entries give nn = 4, so pairs (0,1) and (2,3) are read and entry 4 is ignored.
        int nn = (properties.length / 2) * 2;
        for(int i = 0; i < nn; i += 2) {
            StyleValue prop = properties[i];
            // A name entry whose type code is not 2 makes the whole gadget fail, not just this
            // pair.
            if(prop.type != 2) {
                return null;
            }

            String param = prop.string;
        
            if("attribute".equals(param)) {
                attributeName = properties[i + 1].nameValue(
                    elem, viewFactory.getStyleSheet());
                if(attributeName == null) {
                    return null;
                }

                // If a style parameter came earlier, scanning stops here and any later pairs are
                // not read.
                if(otherParamsFound) {
                    break;
                }
            } else if("xpath".equals(param)) {
                String value = properties[i + 1].stringValue(elem);
                if(value == null) {
                    return null;
                }

                try {
                    stringExpr = ExprParser.parseStringExpr(
                        value, viewFactory.getStyleSheet(), true); 
                } catch(ParseException ignored) {
                    return null;
                }

                if(otherParamsFound) {
                    break;
                }
            } else {
                otherParamsFound = true;
            }
        }

        // FormUtil builds the style from all the properties on top of the default style. A null
        // result keeps the default style.
        if(otherParamsFound) {
            Style userStyle = 
                FormUtil.valueListToStyle(viewFactory, properties, style, elem);
            if(userStyle != null) {
                style = viewFactory.shareStyle(userStyle);
            }
        }

        TextLabel label = null;

        // If both parameters were given, the attribute wins and the parsed expression is unused.
        // If neither was given, the result is null and nothing is registered.
        if(attributeName != null) {
            label = new LabelVP(style, view, role, attributeName);

            CustomViewManager customViewManager = 
                viewFactory.getCustomViewManager();
            customViewManager.add(
                (CustomViewManager.AttributeValueEditor) label,
                elem, attributeName);
        } else if(stringExpr != null) {
            label = new XPathLabelVP(style, view, role, stringExpr);
            
            CustomViewManager customViewManager = 
                viewFactory.getCustomViewManager();
            customViewManager.add(
                (CustomViewManager.XPathLabel) label, elem);
        }

        return label;
    }
}
