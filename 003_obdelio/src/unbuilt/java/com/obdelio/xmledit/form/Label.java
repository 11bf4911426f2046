/*
 * Builds a text label gadget from a style value list that is read as name/value pairs: an
 * "attribute" or "xpath" source, the "word-wrap" and "dimmed" flags, and any other name taken as a
 * style property. After one pass over the pairs, the style is derived and optionally dimmed. The
 * gadget is then created and registered with the factory's custom view manager; a malformed pair
 * or a missing source yields null.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

/**
@see #createGadget
*/
public class Label
	implements GadgetFactory
{
	// GadgetFactory ---------------------------------------------------------

	/**
	@return a LabelVP or an XPathLabelVP customization. Return <b>null</b> 
	if neither "xpath" nor "attribute" are specified.
	*/
	public Gadget createGadget(StyledElementView view, 
			StyledElementViewPart.Role role, Style style, 
			StyleValue[] valueList, StyledViewFactory factory)
	{
		Element element = view.getElement();
		boolean otherSpecs = false;
		Name attributeName = null;
		StringExpr expr = null;
		boolean wordWrap = false;
		boolean dimmed = false;
		
		// The length is rounded down to an even count, so an unpaired trailing value is skipped.
		int n = valueList.length/2*2;
		for (int i = 0; i < n; i += 2)
		{
			StyleValue spec = valueList[i];
			if (spec.type != StyleValue.Type.IDENTIFIER)
				return null;
			String name = spec.string;

			if ("attribute".equals(name))
			{
				attributeName = 
					valueList[i + 1].nameValue(element, factory.getStyleSheet());
				if (attributeName == null)
					return null;
			}
			else if ("xpath".equals(name))
			{
				String xpath = valueList[i + 1].stringValue(element);
				if (xpath == null)
					return null;
				
				try
				{
					expr = ExprParser.parseStringExpr(xpath, 
						factory.getStyleSheet());
				}
				catch (ParseException e)
				{
					return null;
				}
			}
			else if ("word-wrap".equals(name))
				wordWrap = valueList[i + 1].booleanValue(element, false);
			else if ("dimmed".equals(name))
				dimmed = valueList[i + 1].booleanValue(element, false);
			else
				otherSpecs = true; // Assume it is a style.
		}
		
		if (otherSpecs || dimmed)
		{
			Style s;
			
			// With only "dimmed" set there are no style properties to merge, so the incoming style
			// is copied before its color is changed rather than altered in place.
			if (otherSpecs)
				s = FormUtil.valueListToStyle(factory, valueList, style, element);
			else
				s = style.copy();
			
			if (s != null)
			{
				if (dimmed)
					s.color = dimmed(s.color);
				
				style = factory.shareStyle(s);
			}
		}

		Gadget gadget = null;
		
		if (attributeName != null)
		{
			gadget = new LabelVP(style, view, role, attributeName);
			factory.getCustomViewManager().add(
				(CustomViewManager.AttributeValueEditor) gadget, 
				element, attributeName);
		}
		else if (expr != null) 
		{
			// Word wrap only affects the XPath case; the attribute label is created the same way
			// whatever the flag.
			if (wordWrap)
				gadget = new XPathParagraphTextVP(style, view, role, expr);
			else
				gadget = new XPathLabelVP(style, view, role, expr);
			
			factory.getCustomViewManager().add(
				(CustomViewManager.XPathLabel) gadget, element);
		}
		
		return gadget;
	}

	/**
	 * Fades a color by keeping its hue, lowering saturation by 0.8 and raising brightness by 0.3,
	 * each clamped to 0..1. Pure red (255, 0, 0) has HSB (0, 1, 1) and becomes (0, 0.2, 1), that
	 * is RGB (255, 204, 204).
	 */
	protected static final Color dimmed(Color color)
	{
		float[] hsb = Color.RGBtoHSB(color.getRed(), 
			color.getGreen(), color.getBlue(), null);
		
		hsb[1] -= 0.8f; // less saturation
		if (hsb[1] < 0)
			hsb[1] = 0;
		else if (hsb[1] > 1)
			hsb[1] = 1;
		
		hsb[2] += 0.3f; // brighter
		if (hsb[2] < 0)
			hsb[2] = 0;
		else if (hsb[2] > 1)
			hsb[2] = 1;
		
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
}
