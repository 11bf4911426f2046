/*
 * Gadget factory for placeholders. It first checks the identifier/value parameter pairs and
 * derives a private style when any parameter is not icon, min-width, min-height or
 * show-attributes. It then builds a PlaceholderVP with that style and applies the four known
 * parameters to it. A name slot that is not an identifier makes it return null instead of a
 * gadget.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Image;

public class Placeholder implements GadgetFactory {
	public Gadget createGadget(StyledElementView parentView, 
			StyledElementViewPart.Role role, Style style, 
			StyleValue[] parameters, StyledViewFactory factory) {
		// An odd trailing parameter has no value and is ignored.
		int n = parameters.length/2*2;

		boolean needPrivateStyle = false;
		
		for (int i = 0; i < n; i += 2) {
			StyleValue gcv = parameters[i];
			if (gcv.type == StyleValue.Type.IDENTIFIER == false) {
				return null;
			}
			String parameter = gcv.string;
			
			if ("icon".equals(parameter) || 
					"min-width".equals(parameter) || 
					"min-height".equals(parameter) || 
					"show-attributes".equals(parameter)) {
				// OK
			} else {
				// Any other parameter is a style property.
				needPrivateStyle = true;
				// One unknown name is enough; FormUtil.valueListToStyle then receives the full
				// parameter list.
				break;
			}
		}
		
		Element element = parentView.getElement();
		
		if (needPrivateStyle) {
			Style newStyle = FormUtil.valueListToStyle(
				factory, parameters, style, element);
			// If no style can be derived, the inherited style is kept.
			if (newStyle != null) {
				style = factory.shareStyle(newStyle);
			}
		}
		
		PlaceholderVP placeholder = new PlaceholderVP(style, parentView, role);
		
		for (int i = 0 ; i < n; i += 2) {
			StyleValue gcv = parameters[i];
			if (gcv.type == StyleValue.Type.IDENTIFIER == false) {
				return null;
			}
						
			StyleValue value = parameters[i + 1];		
			String parameter = gcv.string;
			
			if ("icon".equals(parameter)) {
				Image icon = FormUtil.styleValueToImage(value, element, style);
				if (icon != null) {
					placeholder.setIcon(icon);
				}
			} else if ("min-width".equals(parameter)) {
				// The default -1 marks an unusable value; zero or negative sizes are ignored,
				// leaving PlaceholderVP's minimum of 1.
				int minWidth = FormUtil.styleValueToPixels(
					value, element, factory, style, -1);
				if (minWidth > 0) {
					placeholder.setMinWidth(minWidth);
				}
			} else if ("min-height".equals(parameter)) {
				int minHeight = FormUtil.styleValueToPixels(
					value, element, factory, style, -1);
				if (minHeight > 0) {
					placeholder.setMinHeight(minHeight);
				}
			} else if ("show-attributes".equals(parameter)) {
				placeholder.setShowAttributes(value.booleanValue(element, false));
			}
		}
		
		return placeholder;
	}
}
