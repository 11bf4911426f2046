package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * Built-in StyledView <em>filename-field</em> gadget.
 * A text field specialized in selecting and editing filenames.
 * The <em>columns</em> parameter has a default value 
 * of “40”.
 * <blockquote><em>
 * The value of the <em>url</em> parameter is interpreted relative 
 * to the document whose view is being edited.
 * </em></blockquote>
 * @see com.obdelio.guiutil.BrowseButton
 */
public class FileNameField extends EnhancedField {
    /**
     * Parameter names accepted by this gadget, in the order they are declared; the renderer only
     * reacts to the first four, the rest are handled by the base field.
     */
    private static final String PARAMETER_NAMES[] = {
        "absolute", "directory", "save", "url",
        "columns",
        "missing-color", "missing-background-color",
        "error-color", "error-background-color",
	};
    
    protected String[] getParameterNames() {
        return PARAMETER_NAMES;
    }
    
    /**
     * Always builds a fresh renderer and lets it read its own parameters, so renderers with equal
     * settings compare equal through equals and hashCode.
     */
    protected ValueEditorRenderer createRenderer(
        StyleValue[] parameters, Style style,
        StyledViewFactory factory, Element context,
        Name property)
    {
        FileNameFieldRenderer r = new FileNameFieldRenderer();
        r.setParameters(parameters, style, factory, context, property);
        return r;
    }
}
