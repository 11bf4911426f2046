/*
 * Builds an image indicator gadget from a style value list that is read as name/value pairs. The
 * list needs one or more "state" entries, each matched one to one with an "icon" entry, plus
 * either an "attribute" or an "xpath" source. A first pass checks the names and counts the states
 * and icons, an optional restyle follows, and a second pass resolves the values; any failed check
 * returns null. The finished gadget is registered with the factory's custom view manager under the
 * element, and under the attribute name when there is one.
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

/**
@see #createGadget
*/
public class Indicator
	implements GadgetFactory
{
	// GadgetFactory ---------------------------------------------------------

	/**
	@return a XPathIndicatorVP or an IndicatorVP customization. 
	Return <b>null</b> if <b>xpath</b>, <b>attribute</b>, <b>state</b> 
	specifications are defined incorrectly.
	*/
	public Gadget createGadget(StyledElementView view, 
			StyledElementViewPart.Role role, Style style, 
			StyleValue[] valueList, StyledViewFactory factory)
	{
		Element element = view.getElement();
		boolean otherSpecs = false;
		int stateCount = 0, iconCount = 0;
		
		// The length is rounded down to an even count so that a trailing value without a partner
		// is ignored; for 5 values, n is 4 and only the first two pairs are read.
		int n = valueList.length/2*2;
		for (int i = 0; i < n; i += 2)
		{
			StyleValue spec = valueList[i];
			if (spec.type != StyleValue.Type.IDENTIFIER)
				return null;
			String name = spec.string;

			if ("state".equals(name))
				++stateCount;
			else if ("icon".equals(name))
				++iconCount;
			else if ("attribute".equals(name))
				/* ignore */;
			else if ("xpath".equals(name))
				/* ignore */;
			else
				otherSpecs = true; // Assume it is a style.
		}
		
		// The counts must match because states and icons are later paired by order of appearance:
		// the k-th state goes with the k-th icon.
		if (stateCount == 0 || stateCount != iconCount)
			return null;

		if (otherSpecs)
		{
			// Any unknown name is taken as a style property, so the whole list is turned into a
			// derived style; if that yields null, the incoming style is kept.
			Style s = FormUtil.valueListToStyle(factory, valueList, style, 
				element);

			if (s != null)
				style = factory.shareStyle(s);
		}
			
		Name attributeName = null;
		StringExpr expr = null;
		String[] states = new String[stateCount];
		int sNo = 0;
		java.awt.Image[] icons = new java.awt.Image[iconCount];
		int iNo = 0;
			
		for (int i = 0; i < n; i += 2)
		{
			String name = valueList[i].string;
						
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
			else if ("state".equals(name))
			{
				String state = valueList[i + 1].stringValue(element);
				if (state == null)
					return null;
				states[sNo++] = state;
			}
			else if ("icon".equals(name))
			{
				java.awt.Image icon = FormUtil.styleValueToImage(valueList[i + 1], 
					element, style);
				if (icon == null)
					return null;
				icons[iNo++] = icon;
			}
		}
		
		ImageLabel gadget = null;
		
		// An attribute source wins over an XPath one when both are given, and a repeated attribute
		// or xpath spec keeps its last value; with neither source, null is returned.
		if (attributeName != null)
		{
			gadget = new IndicatorVP(style, view, role, attributeName, states, 
				icons);
			factory.getCustomViewManager().add(
				(CustomViewManager.AttributeValueEditor) gadget, 
				element, attributeName);
		}
		else if (expr != null) 
		{
			gadget = new XPathIndicatorVP(style, view, role, expr, states, 
				icons);
			factory.getCustomViewManager().add(
				(CustomViewManager.XPathLabel) gadget, element);
		}

		return gadget;
	}
}
