package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * The gadget factory for text fields.
 * <a name="Parameters"></a>
 *
 * <p>
 * Additional parameters supported by an text field gadget are:<br>
 *
 * <table border="1" cellspacing="0" cellpadding="3">
 *  <tr>
 *   <th>Parameter</th>
 *   <th>Type</th>
 *   <th>Description</th>
 *  </tr>
 *
 *  <tr>
 *    <td>columns</td>
 *    <td>int</td>
 *    <td>
 *      The width of the text field which is used when computing the
 *      field's preferred width. If omitted, then the text field will
 *      occupy all the horizontal space available in the view, if
 *      necessary.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>missing-color</td>
 *    <td>color</td>
 *    <td>
 *      Optional. If a value editor is editing a missing target element,
 *      then this value is used as the text color of the value editor.
 *      In missing state, the value shown by the value editor is a
 *      placeholder whose purpose is simply to indicate to the user the
 *      format of the value.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>missing-background-color</td>
 *    <td>color</td>
 *    <td>
 *      Optional. If a value editor is editing a missing target element,
 *      then this value is used as the background color of the value editor.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>error-color</td>
 *    <td>color</td>
 *    <td>
 *      Optional.
 *    </td>
 *  </tr>
 *
 *  <tr>
 *    <td>error-background-color</td>
 *    <td>color</td>
 *    <td>
 *      Optional.
 *    </td>
 *  </tr>
 * </table>
 *
 * @see TextFieldRenderer
 * @see <a href='#Parameters'>The parameters supported by text field gadget</a>
 */
public class TextField extends ValueEditorFactory
{
    /**
     * The order is assumed to match what ValueEditorFactory expects, with "columns" added in front
     * of the inherited names.
     */
    private static final String[] PARAMETER_NAMES = {
        "columns", // Extra.

        // ValueEditorFactory.
        "missing-color",
        "missing-background-color", 
        "error-color",
        "error-background-color"
    };

    /**
     */
    protected String[] getParameterNames()
    {
        return PARAMETER_NAMES;
    }

    /**
     */
    public Gadget createGadget(StyledElementView view, int role, 
        Style style, StyleValue[] styleValues, StyledViewFactory factory)
    {
        ValueEditorVP field = (ValueEditorVP) super.createGadget(
            view, role, style, styleValues, factory);

        // The cast holds only because createRenderer always returns a TextFieldRenderer.
        TextFieldRenderer renderer = (TextFieldRenderer) field.getRenderer();

        // Without a positive columns value there is no preferred width, so the field stretches
        // across the horizontal space available.
        if (renderer.columns <= 0) {
            field.setXStretchable(true);
        }

        return field;
    }

    /**
     */
    protected ValueEditorRenderer createRenderer(StyleValue[] styleValues, 
        Style style, StyledViewFactory factory, Element element, Name attrName)
    {
        TextFieldRenderer renderer = new TextFieldRenderer();
        // The parameters have to be set before the renderer is used: columns is read right
        // afterwards in createGadget.
        renderer.setParameters(styleValues, style, factory, element, attrName);
        return renderer;
    }
}
