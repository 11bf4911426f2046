/*
 * Base renderer for text fields that show a stored value in formatted form. setParameters fills in
 * the pattern, locale parts and data type. setValue shows format(value) in the field, and getValue
 * returns parse applied to the field text, with subclasses supplying format, parse and the default
 * data type. getLocale builds the locale from the parsed parts, and equality and hashing cover all
 * five settings on top of the inherited ones.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * Base class of the renderers of formatted text fields.
 */
public abstract class FormattedFieldRenderer extends TextFieldRenderer {
    public String pattern = null;
    public String language = null;
    public String country = null;
    public String variant = null;
    public String dataType = null;

    /**
     * AUTO marks a column count that getColumns replaces with 20; the constructor sets it before
     * any parameters are read.
     */
    protected static final int AUTO = Integer.MAX_VALUE;
    
    public FormattedFieldRenderer() {
        columns = AUTO;
    }
    
    public void setParameters(
        StyleValue[] parameters, Style style,
        StyledViewFactory factory, Element context, Name property)
    {
        super.setParameters(parameters,  style, factory, context, property);
        
        // Pairs are read as in the other renderers: an odd last entry is dropped, and the first
        // non-identifier name returns at once, which also skips the dataType default below.
        int n = (parameters.length/2)*2;

        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];
            
            if (name.type != StyleValue.Type.IDENTIFIER) {
                return;
            }

            String prop = name.string;
            StyleValue value = parameters[i + 1];

            if ("pattern".equals(prop)) {
                pattern = value.stringValue(context);
            } else if ("language".equals(prop)) {
                language = value.stringValue(context);
            } else if ("country".equals(prop)) {
                country = value.stringValue(context);
            } else if ("variant".equals(prop)) {
                variant = value.stringValue(context);
            } else if ("data-type".equals(prop)) {
                dataType = value.stringValue(context);
            }
        }
        
        // This runs when no data-type parameter produced a string, and takes the default from the
        // subclass.
        if (dataType == null) {
            dataType = getDefaultDataType();
        }
    }
    
    protected abstract String getDefaultDataType();
    
    public int hashCode() {
        int code = super.hashCode();

        if (pattern != null) {
            code ^= pattern.hashCode();
        }

        if (language != null) {
            code ^= language.hashCode();
        }

        if (country != null) {
            code ^= country.hashCode();
        }

        if (variant != null) {
            code ^= variant.hashCode();
        }

        if (dataType != null) {
            code ^= dataType.hashCode();
        }

        return code;
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FormattedFieldRenderer)) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        FormattedFieldRenderer r = (FormattedFieldRenderer) obj;

        return
            ObjectUtil.equals(pattern, r.pattern) &&
            ObjectUtil.equals(language, r.language) &&
            ObjectUtil.equals(country, r.country) &&
            ObjectUtil.equals(variant, r.variant) &&
            ObjectUtil.equals(dataType, r.dataType);
    }
    
    /*------------------------------------------------------------*/

    protected boolean setValue(
	ValueEditorVP vp, Component component, String value)
    {
	JTextField textField = (JTextField) component;

        // Do not propagate document changes when we set the field's text. 

	textField.putClientProperty("settingValue", Boolean.TRUE);

	// A null value is shown as the formatted empty string.
	if (value == null) {
	    value = "";
	}

	textField.setText(format(value));

	textField.putClientProperty("settingValue", Boolean.FALSE);

	return true;
    }

    protected String getValue(
	ValueEditorVP vp, Component component)
    {
	JTextField textField = (JTextField) component;

	return parse(textField.getText());
    }
    
    protected abstract String format(String text);

    protected abstract String parse(String text);
    
    /*------------------------------------------------------------*/

    protected int getColumns() {
	// Column counts of zero or less, and AUTO, both fall back to 20.
	return (columns > 0 && columns != AUTO) ? columns : 20;
    }
    
    protected Locale getLocale() {
        Locale locale = null;
        
        // Locale parts nest: country counts only with a language, and variant only with a country.
        // So language fr with variant x but no country gives Locale(fr), and no language gives the
        // JVM default locale.
        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    locale = new Locale(language, country, variant);
                } else {
                    locale = new Locale(language, country);
                }
            } else {
                locale = new Locale(language);
            }
        } 
        
        if (locale == null) {
            locale = Locale.getDefault();
        }
        
        return locale;
    }
}
