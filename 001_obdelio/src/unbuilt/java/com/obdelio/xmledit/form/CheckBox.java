/*
 * Factory for check-box value editors. It supplies the accepted style parameter names and, for
 * each request, builds a new CheckBoxRenderer configured from the given style values, style, view
 * factory, element and attribute name.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class CheckBox extends ValueEditorFactory
{
    /**
     * CheckBoxRenderer.setParameters reads the first five names; it does not read the four color
     * names.
     */
    protected final static String [] PARAMETER_NAMES = {
	"label",
	"unchecked-value",
	"checked-value",
	"allow-empty-checked-value",
	"remove-value",

	"missing-color",
	"missing-background-color",
	"error-color",
	"error-background-color"
    };

    /**
     * Constructor.
     */
    public CheckBox()
    {
    }

    protected String [] getParameterNames()
    {
	return PARAMETER_NAMES;
    }

    protected ValueEditorRenderer createRenderer(StyleValue [] params, 
	Style style, StyledViewFactory factory, 
	Element element, Name attrName)
    {
	CheckBoxRenderer renderer = new CheckBoxRenderer();
	renderer.setParameters(params, style, factory, element, attrName);
	return renderer;
    }
}
