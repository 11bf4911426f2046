package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Factory to create value editors for color-valued attributes.
 *
 * Style parameters:
 *  - swatch-width
 *  - swatch-height: length
 *    The swatch is a rectangle containing the color represented by 
 *    the attribute value.
 *  - missing-color: color, missing-background-color: color
 *  - error-color: color, error-background-color: color
 *    The color of the label which is displayed when 'attribute-name' is 
 *    missing or when its value is an invalid color.
 */
public class ColorChooser extends ValueEditorFactory
{
    /**
     * Parameters accepted by color editors. The renderer reads only the two swatch sizes.
     */
    private final static String [] PARAMETER_NAMES = {
	"swatch-width",
	"swatch-height",

	"missing-color",
	"missing-background-color",
	"error-color",
	"error-background-color"
    };

    /**
     * Constructor.
     */
    public ColorChooser()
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
	// Each call builds a new renderer from the given parameters.
	ColorChooserRenderer renderer = new ColorChooserRenderer();
	renderer.setParameters(params, style, factory, element, attrName);
	return renderer;
    }
}
