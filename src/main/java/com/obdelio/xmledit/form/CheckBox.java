package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

// <value-editor-spec>

/**
 * @xext.gadget checkbox
 */
/*
 * <gadget name="checkbox" handler="com.obdelio.xmledit.form.CheckBox">
 *
 * <parameter>
 * identifier name1,
 * string-value|attribute-reference|value-reference value1,
 *    identifier name2,
 *    string-value|attribute-reference|value-reference value2,
 *    ...
 * </parameter>
 *
 * Allowed parameters are:
 *
 * label -> a stylesheet string. A label for the check-box.
 * unchecked-value -> a stylesheet string. The data value corresponding to the unchecked state.
 * checked-value -> a stylesheet string. The data value corresponding to the checked state.
 * remove-value -> a stylesheet boolean. Corresponds to the alternative mode. Defaults to "false".
 * missing-color -> a stylesheet color. Tells what to do when the data value does not match one of the unchecked-value or checked-value.
 *
 * </gadget>
 */
/*
 * <styled-view selector="selectorexpr1"
 *	        name="checkbox"
 *		parameter="identifier name1,
 *			   string-value|attribute-reference|value-reference value1,
 *			   identifier name2,
 *			   string-value|attribute-reference|value-reference value2,
 *			   ..."
 * 		;; normal handling of color, display and float declarations.
 *		property: value; ...
 * </styled-view>
 *
 * selectorexpr1 must evaluate to an attribute or a text element. The views
 * that match this selector expression must correspond to the leaves of the
 * source tree.
 */
// </value-editor-spec>
public class CheckBox extends ValueEditorFactory
{
    /**
     * Only these names are accepted. The last four are common value-editor colors handled by the
     * base renderer.
     */
    private static final String[] PARAMETER_NAMES = {
	"label",
	"unchecked-value",
	"checked-value",
	"remove-value",

	"missing-color",
	"missing-background-color",
	"error-color",
	"error-background-color"
    };

    public CheckBox() {
    }
    
    @Override
    protected String[] getParameterNames() {
	return PARAMETER_NAMES;
    }

    /**
     * A new renderer is built per call. Equality on CheckBoxRenderer compares its parameters.
     */
    @Override
    protected ValueEditorRenderer createRenderer(StyleValue[] slist,
						 Style mainStyle,
						 StyledViewFactory factory,
						 Element elem,
						 Name name)
    {
	CheckBoxRenderer renderer = new CheckBoxRenderer();
	renderer.setParameters(slist, mainStyle, factory, elem, name);
	return renderer;
    }
}
