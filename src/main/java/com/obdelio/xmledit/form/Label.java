/*
 * Builds a label gadget from a style's value list, which it reads as key/value pairs. Recognised
 * keys pick the bound source and the flags, and any other key causes a new style to be built. An
 * attribute name yields a LabelVP. An XPath yields a paragraph or a single-line label, depending
 * on word-wrap. Each gadget is registered with the view factory's custom view manager, and null is
 * returned on a malformed pair or when neither source is given.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.net.URL;

/**
   Creates a label gadget from the key-value pairs "attribute", "xpath", 
   "word-wrap", "dimmed" and "async". Other key-value pairs are 
   turned into style properties.
   
   <p>Parameters are: [attribute: &lt;name&gt;||xpath: &lt;string&gt;] 
   [word-wrap: &lt;boolean&gt;] [dimmed: &lt;boolean&gt;] 
   [async: &lt;boolean&gt;]
*/
public class Label implements GadgetFactory
{
    public Label()
    {
    }
    
    public Gadget createGadget(
        StyledElementView elementView,
        StyledElementViewPart.Role role,
        Style style,
        StyleValue[] valueList,
        StyledViewFactory viewFactory)
    {
        Element element = elementView.getElement();

        Name attributeName = null;
        StringExpr xpath = null;
        boolean wordWrap = false;
        boolean dimmed = false;
        boolean async = false;
        boolean others = false;

        // Rounding the length down to an even number drops a trailing unpaired value; for length
        // 5, end is 4, so pairs (0,1) and (2,3) are read and index 4 is ignored.
        for (int i = 0, end = valueList.length / 2 * 2; i < end; i += 2) {
            StyleValue name = valueList[i];
            // A single non-identifier key rejects the whole gadget, not just that pair.
            if (name.type != StyleValue.Type.IDENTIFIER)
                return null;
            
            String key = name.string;
            // A repeated key overwrites the earlier value. If both attribute and xpath are given,
            // the attribute wins further down.
            if ("attribute".equals(key)) {
                attributeName = valueList[i + 1].nameValue(
                    element, viewFactory.getStyleSheet());
                if (attributeName == null)
                    return null;
            } else if ("xpath".equals(key)) {
                String expr = valueList[i + 1].stringValue(element);
                if (expr == null)
                    return null;
                try {
                    xpath = ExprParser.parseStringExpr(
                        expr, viewFactory.getStyleSheet());
                } catch (ParseException e) {
                    return null;
                }
            } else if ("word-wrap".equals(key)) {
                wordWrap = valueList[i + 1].booleanValue(element, false);
            } else if ("dimmed".equals(key)) {
                dimmed = valueList[i + 1].booleanValue(element, false);
            } else if ("async".equals(key)) {
                async = valueList[i + 1].booleanValue(element, false);
            } else {
                // Unknown keys are only flagged here; the whole list is handed to FormUtil below
                // to produce style properties.
                others = true;
            }
        }

        // The style is rebuilt only when needed; otherwise the incoming shared style is passed
        // through unchanged.
        if (others || dimmed) {
            Style newStyle;
            // With only dimmed set, the style is copied so that the colour change is made on a new
            // object.
            if (others)
                newStyle = FormUtil.valueListToStyle(
                    viewFactory, valueList, style, element);
            else
                newStyle = style.copy();

            // If valueListToStyle yields null, the original style is kept and dimming is skipped
            // too.
            if (newStyle != null) {
                if (dimmed)
                    newStyle.color = dimmed(newStyle.color);
                style = viewFactory.shareStyle(newStyle);
            }
        }

        Gadget gadget = null;

        // Attribute labels are registered with their attribute name, while XPath gadgets are
        // registered with the element only.
        if (attributeName != null) {
            LabelVP label = new LabelVP(style, elementView, role, attributeName);
            gadget = label;
            viewFactory.getCustomViewManager().add(label, element, attributeName);
        } else if (xpath != null) {
            // Async is turned off when the element has no document or source URL, or when
            // AsyncXPathText does not prefer that URL.
            if (async) {
                URL elementURL;
                Document document = element.getDocument();
                if (document != null)
                    elementURL = document.getSourceURL();
                else
                    elementURL = null;
                
                if (elementURL == null || !AsyncXPathText.isPreferredFor(elementURL))
                    async = false;
            }

            if (wordWrap) {
                XPathParagraphTextVP paragraphText = new XPathParagraphTextVP(
                    style, elementView, role, xpath, async);
                gadget = paragraphText;
                viewFactory.getCustomViewManager().add(paragraphText, element);
            } else {
                XPathLabelVP label = new XPathLabelVP(
                    style, elementView, role, xpath, async);
                gadget = label;
                viewFactory.getCustomViewManager().add(label, element);
            }
        }

        return gadget;
    }

    /**
     * Keeps the hue, lowers saturation by 0.6 and raises brightness by 0.2, clamping both to
     * [0,1]. Pure red (0,1,1) becomes (0,0.4,1), which is RGB (255,153,153); the result is opaque.
     */
    protected static final java.awt.Color dimmed(java.awt.Color color)
    {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        
        hsb[1] -= 0.6f;
        if (hsb[1] < 0.0f)
            hsb[1] = 0.0f;
        else if (hsb[1] > 1.0f)
            hsb[1] = 1.0f;
        
        hsb[2] += 0.2f;
        if (hsb[2] < 0.0f)
            hsb[2] = 0.0f;
        else if (hsb[2] > 1.0f)
            hsb[2] = 1.0f;
        
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
}
