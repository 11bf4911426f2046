/*
 * Reads name/value pairs from the style parameters, builds a text label bound either to an
 * attribute or to a parsed XPath string expression, and registers it with the view factory's
 * custom view manager under the element. Parameters other than the two keys cause the whole
 * parameter list to be turned into a derived, shared style. A malformed name, attribute or XPath
 * makes the factory return null instead of a label.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Gadget factory creating a text label which displays either the value
 * of an attribute (parameter <code>"attribute"</code>) or the result of
 * an XPath expression (parameter <code>"xpath"</code>). Any other
 * parameter is used to adjust the style of the label.
 */
public class Label implements GadgetFactory
{
    public Label()
    {}
    
    /**
     * @see GadgetFactory#createGadget
     */
    public Gadget createGadget(
        StyledElementView xview, StyledElementViewPart.Role role,
        Style style, StyleValue[] params, StyledViewFactory vf)
    {
        Element element = xview.getElement();
        
        boolean needAdjustingStyle = false;
        Name attributeName = null;
        StringExpr pattern = null;
        
        // Params come as name, value pairs, and n drops an odd trailing entry: five params give n
        // = 4, so the fifth is never read. A name that is not an identifier aborts with null.
        for(int i = 0, n = (params.length/2)*2; i < n; i += 2) {
            StyleValue pi = params[i];
            if(pi.type != StyleValue.Type.IDENTIFIER) {
                // Error: not a style parameter.
                return null;
            }
            
            String name = pi.string;
            
            if("attribute".equals(name)) {
                StyleValue value = params[i + 1];
                attributeName = value.nameValue(
                    element, vf.getStyleSheet());
                if(attributeName == null) {
                    // Error: invalid XML attribute name.
                    return null;
                }
                
                // Once a style parameter has been seen, finding the attribute ends the scan, so
                // later pairs go unchecked; if the attribute comes first, scanning continues.
                if(needAdjustingStyle) {
                    break;
                }
                
            } else if("xpath".equals(name)) {
                StyleValue value = params[i + 1];
                String xpath = value.stringValue(element);
                if(xpath == null) {
                    // Error: invalid XPath.
                    return null;
                }
                
                try {
                    pattern = ExprParser.parseStringExpr(
                        xpath, vf.getStyleSheet(), false);
                } catch(ParseException e) {
                    // Error: invalid XPath.
                    return null;
                }
                
                // Same early exit as for the attribute.
                if(needAdjustingStyle) {
                    break;
                }
                
            } else {
                needAdjustingStyle = true;
            }
        }
        
        // The full params list is handed over, attribute and xpath pairs included; a null result
        // keeps the original style.
        if(needAdjustingStyle) {
            Style s = FormUtil.valueListToStyle(
                vf, params, style, element);
            if(s != null) {
                style = vf.shareStyle(s);
            }
        }
        
        TextLabel label = null;
        
        // If both keys are given, the attribute wins and the parsed XPath goes unused. With
        // neither key, label stays null and null is returned.
        if(attributeName != null) {
            label = new LabelVP(style, xview, role, attributeName);
            
            vf.getCustomViewManager().add(
                (CustomViewManager.AttributeValueEditor) label, element, attributeName);
            
        } else if(pattern != null) {
            label = new XPathLabelVP(style, xview, role, pattern);
            
            vf.getCustomViewManager().add(
                (CustomViewManager.XPathLabel) label, element);
        }
        
        return label;
    }
}
