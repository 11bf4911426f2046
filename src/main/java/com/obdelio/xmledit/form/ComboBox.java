package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

// <value-editor-spec>

/**
 * @xext.gadget combobox
 */
/*
 * <gadget name="combobox" handler="com.obdelio.xmledit.form.ComboBox">
 *
 * <parameter>
 * identifier name1,
 *	  string-value|attribute-reference|value-reference value1,
 *    identifier name2,
 *	  string-value|attribute-reference|value-reference value2,
 *    ....
 * </parameter>
 *
 * parameter is a list. Allowed parameters are:
 *
 * labels -> a stylesheet string. The labels for the items in the pop up list. Each item of the list is separated by a comma.
 * values -> a stylesheet string. The values for the items in the pop up list. Each item of the list is separated by a comma.
 * missing-color -> a stylesheet color. Tells what to do when the data value does not match one of the values.
 *
 * </gadget>
 */
/*
 * <styled-view selector="selectorexpr1"
 *	        name="combobox"
 *		parameter="identifier name1,
 *			   string-value|attribute-reference|value-reference value1,
 * 			   identifier name2,
 *			   string-value|attribute-reference|value-reference value2,
 * 			   ..."
 * 		;; normal handling of color, display and float declarations.
 *		property: value; ...
 * </styled-view>
 *
 * selectorexpr1 must evaluate to an attribute or a text element. The views
 * that match this selector expression must correspond to the leaves of the
 * source tree.
 */
// </value-editor-spec>
public class ComboBox extends ValueEditorFactory
{
    /**
     * Accepted names. labels and values are comma-separated lists. The last four are common
     * value-editor colors.
     */
    private static final String[] PARAMETER_NAMES = {
	"labels",
	"values",

	"missing-color",
	"missing-background-color",
	"error-color",
	"error-background-color"
    };

    public ComboBox() {
    }
    
    @Override
    protected String[] getParameterNames() {
	return PARAMETER_NAMES;
    }

    /**
     * Parameters are parsed by ComboBoxRenderer.setParameters.
     */
    @Override
    protected ValueEditorRenderer createRenderer(StyleValue[] slist,
						 Style mainStyle,
						 StyledViewFactory factory,
						 Element elem,
						 Name name)
    {
	ComboBoxRenderer renderer = new ComboBoxRenderer();
	renderer.setParameters(slist, mainStyle, factory, elem, name);
	return renderer;
    }
}
