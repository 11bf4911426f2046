/*
 * CheckBox variant whose createRenderer builds a RadioButtonRenderer and passes it the style
 * parameters; the four missing and error color parameters are the only ones declared.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.form.CheckBox;
import com.obdelio.xmledit.form.ValueEditorRenderer;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
A {@link CheckBox} rendered by {@link RadioButtonRenderer}.
*/
public final class RadioButton extends CheckBox {
	protected String[] getParameterNames() {
		return PARAMETER_NAMES;
	}
	
	protected static final String[] PARAMETER_NAMES = {
		"missing-color", "missing-background-color", "error-color",
		"error-background-color"
	};

	protected ValueEditorRenderer createRenderer(StyleValue[] params, Style style,
			StyledViewFactory factory, Element element, Name property) {
		RadioButtonRenderer renderer = new RadioButtonRenderer();
		renderer.setParameters(params, style, factory, element, property);
		return renderer;
	}
}
