/*
 * Factory for multi-line text value editors. It declares the style parameters it accepts and
 * builds a TextAreaRenderer configured from them. After the inherited builder creates the editor,
 * it makes the editor stretch horizontally when no positive column count was given.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

public class TextArea extends ValueEditorFactory {
    private static final String[] PARAMETER_NAMES = {
	"columns", "rows", "wrap", 
	"missing-color", "missing-background-color",
	"error-color", "error-background-color"
    };

    public TextArea() {
    }

    protected String[] getParameterNames() {
	return PARAMETER_NAMES;
    }
    
    public Gadget createGadget(
    StyledElementView view, int flags,
    Style style, StyleValue[] parameters, 
    StyledViewFactory factory) {
	ValueEditorVP editor = (ValueEditorVP)super.createGadget(
	    view, flags, style, parameters, factory);

	// The cast expects the TextAreaRenderer that createRenderer builds.
	TextAreaRenderer renderer = (TextAreaRenderer)editor.getRenderer();
	// Without a positive column count the editor has no preferred width, so it is allowed to grow
	// horizontally.
	if (renderer.columns <= 0) {
	    editor.setXStretchable(true);
	}

	return editor;
    }

    protected ValueEditorRenderer createRenderer(
    StyleValue[] parameters, Style style,
    StyledViewFactory factory, Element context, Name element) {
	TextAreaRenderer renderer = new TextAreaRenderer();
	renderer.setParameters(parameters, style, factory, context, element);
	return renderer;
    }
}
