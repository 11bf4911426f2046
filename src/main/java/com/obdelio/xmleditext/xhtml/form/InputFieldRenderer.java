/*
 * Renders an XHTML input as a JTextField that can show an icon at its left edge and can reject
 * text that does not match a regular expression. setParameters reads both settings from
 * identifier/value pairs of style values, and createTextField and getValue then use them. equals
 * and hashCode take both into account, so renderers with the same settings compare equal.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.form.FormUtil;
import com.obdelio.xmledit.form.TextFieldRenderer;
import com.obdelio.xmledit.form.ValueEditorVP;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.awt.Image;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class InputFieldRenderer extends TextFieldRenderer {
	public Pattern pattern;
	public Image icon;
	
	public InputFieldRenderer() {
		super("input-field");
	}
	
	public void setParameters(StyleValue[] values, Style style, 
			StyledViewFactory factory, Element element, Name property) {
		super.setParameters(values, style, factory, element, property);
		
		// Reset first, so parameters from a previous call do not survive when they are absent now.
		this.pattern = null;
		this.icon = null;
		
		// count is even
		int count = values.length/2*2; 

		// With five values only the first four are read as pairs. A non-identifier in a name slot
		// ends parsing and keeps whatever was set so far.
		for (int k = 0; k < count; k += 2) {
			StyleValue idGcv = values[k];
			if (idGcv.type != StyleValue.Type.IDENTIFIER) {
				return;
			}			
			
			String parameterName = idGcv.string;
			StyleValue parameterValue = values[k + 1];
			
			if ("pattern".equals(parameterName)) {
				String regex = parameterValue.stringValue(element);
				if (regex != null) {
					// Tolerate ^ and $ around the regular expression. 
					regex = regex.trim();
					// For example "^[0-9]+$" becomes "[0-9]+"; the anchors are redundant because
					// getValue uses matches(), which tests the whole text.
					if (regex.startsWith("^")) {
						regex = regex.substring(1);
					}
					if (regex.endsWith("$")) {
						regex = regex.substring(0, regex.length()-1);
					}
					// A regex that is empty after stripping, or that fails to compile, leaves
					// pattern null, so no text is rejected.
					if (regex.length() > 0) {
						try {
							this.pattern = Pattern.compile(regex);
						}
						catch (Exception e) {
							// Ignored.
						}
					}
				}
			} else if ("icon".equals(parameterName)) {
				this.icon = FormUtil.styleValueToImage(parameterValue, element, style);
			}
		}
	}

	public int hashCode() {
		int hashCode = super.hashCode();
		
		if (pattern != null) {
			// Mixes in the same things equals compares: the regex text and the icon's identity.
			hashCode ^= pattern.pattern().hashCode();
		}
		if (icon != null) {
			hashCode ^= System.identityHashCode(icon);
		}
		
		return hashCode;
	}
	
	public boolean equals(Object object) {
		if (object == null || object instanceof InputFieldRenderer == false) {
			return false;
		}
		return sameInputFieldRenderer((InputFieldRenderer) object);
	}
	
	/**
	 * Subclasses can call this from their own equals; it first requires the superclass settings to
	 * match.
	 */
	protected boolean sameInputFieldRenderer(InputFieldRenderer renderer) {
		if (sameTextFieldRenderer(renderer) == false) {
			return false;
		}
		
		// Pattern does not override equals, so compare the regular expressions.
		return ObjectUtil.equals(
			pattern == null ? null : pattern.pattern(),
			renderer.pattern == null ? null : renderer.pattern.pattern()) &&
			this.icon == renderer.icon;
	}
	
	// -------------------------------------------------------------------------
	// rendering as a TextField
	// -------------------------------------------------------------------------
	
	protected JTextField createTextField() {
		JTextField tfield = super.createTextField();
		if (icon != null) {
			javax.swing.border.Border border = tfield.getBorder();
			AbstractBorder border2;
			
			if (border != null) {
				// The icon is drawn inside the original border.
				border2 = new CompoundBorder(border, new InputFieldBorder(icon));
			} else {
				border2 = new InputFieldBorder(icon);
			}
			tfield.setBorder(border2);
		}
		return tfield;
	}
	
	protected String getValue(ValueEditorVP vep, Component component) {
		String value = ((JTextField) component).getText();
		
		// Empty text is always kept. With pattern [0-9]+, "42" is returned and "4a" gives null.
		if (value.length() > 0 && pattern != null && pattern.matcher(value).matches() == false) {
			// A non-empty value which does not match the pattern is discarded.
			value = null;
		}
		
		return value;
	}
}
