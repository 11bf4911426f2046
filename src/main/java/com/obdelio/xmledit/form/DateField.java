/*
 * Form field whose values are edited through a DateFieldRenderer. Each createRenderer call makes a
 * new renderer and hands it every style input through setParameters.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/** @exclude */
public class DateField extends FormattedField {

    protected ValueEditorRenderer createRenderer(StyleValue[] parameters,
                                                 Style style,
                                                 StyledViewFactory styledViewFactory,
                                                 Element element,
                                                 Name name) {
        DateFieldRenderer renderer = new DateFieldRenderer();
        renderer.setParameters(parameters, style, styledViewFactory,
                               element, name);
        return renderer;
    }
}
