/*
 * Text-field value editor for XHTML inputs: it declares the style parameters it accepts and hands
 * them to a new InputFieldRenderer, which interprets pattern and icon.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.form.TextField;
import com.obdelio.xmledit.form.ValueEditorRenderer;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
A text field value editor rendered by {@link InputFieldRenderer}, which adds
the optional "pattern" and "icon" parameters.
*/
public class InputField extends TextField {
	protected String[] getParameterNames() {
		return PARAMETER_NAMES;
	}
	
	/**
	 * InputFieldRenderer.setParameters acts only on pattern and icon itself, after passing all
	 * values to the superclass.
	 */
	private static final String[] PARAMETER_NAMES = {
		"icon", "pattern", 
		"columns",
		"missing-color", 
		"missing-background-color", 
		"error-color",
		"error-background-color"
	};

	protected ValueEditorRenderer createRenderer(StyleValue[] params, Style style,
			StyledViewFactory factory, Element element, Name property) {
		InputFieldRenderer renderer =  new InputFieldRenderer();
		renderer.setParameters(params, style, factory, element, property);
		return renderer;
	}
}
