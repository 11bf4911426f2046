/*
 * Base for text-field renderers that show a value in a formatted form and turn what the user types
 * back into a stored value. Subclasses supply format, parse and a default data type. setParameters
 * reads pattern, locale parts and data type from name/value pairs after the superclass has read
 * its own. These fields also take part in equals and hashCode, so renderers built from the same
 * parameters compare equal.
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

public abstract class FormattedFieldRenderer extends TextFieldRenderer {
    public String pattern;
    public String language;
    public String country;
    public String variant;
    public String dataType;

    public FormattedFieldRenderer() {
	// Integer.MAX_VALUE, the same value as AUTO, marks the column count as not set; getColumns
	// maps it to 20.
	columns = Integer.MAX_VALUE;
    }

    public void setParameters(StyleValue[] parameter, 
			      Style style, StyledViewFactory factory,
			      Element element, Name attributeName) {
	super.setParameters(parameter, style, factory, element, attributeName);

	// Only complete name/value pairs are read.
	int length = (parameter.length/2)*2;
	for (int i = 0; i < length; i += 2) {
	    StyleValue sv = parameter[i];
	    // Returns at once on the first non-identifier name, keeping the fields read so far; the
	    // data-type default below is then not applied.
	    if (sv.type != StyleValue.Type.IDENTIFIER) {
		return;
	    }
	    String id = sv.string;

	    sv = parameter[i + 1];

	    if ("pattern".equals(id)) {
		pattern = sv.stringValue(element);
	    } else if ("language".equals(id)) {
		language = sv.stringValue(element);
	    } else if ("country".equals(id)) {
		country = sv.stringValue(element);
	    } else if ("variant".equals(id)) {
		variant = sv.stringValue(element);
	    } else if ("data-type".equals(id)) {
		dataType = sv.stringValue(element);
	    }
	}

        // The subclass default is used only when no data-type pair was given.
        if (dataType == null) {
            dataType = getDefaultDataType();
        }
    }

    protected abstract String getDefaultDataType();

    /**
     * XORs each non-null field into the superclass hash, so renderers that are equal under equals
     * get equal hashes.
     */
    public int hashCode() {
	int hashCode = super.hashCode();

	if (pattern != null) {
	    hashCode ^= pattern.hashCode();
	}

	if (language != null) {
	    hashCode ^= language.hashCode();
	}

	if (country != null) {
	    hashCode ^= country.hashCode();
	}

	if (variant != null) {
	    hashCode ^= variant.hashCode();
	}

	if (dataType != null) {
	    hashCode ^= dataType.hashCode();
	}

        return hashCode;
    }

    public boolean equals(Object obj) {
	if (obj == null || !(obj instanceof FormattedFieldRenderer)) {
	    return false;
	}

	if (!super.equals(obj)) {
	    return false;
	}

	FormattedFieldRenderer other = (FormattedFieldRenderer) obj;
	return ObjectUtil.equals(pattern, other.pattern) && 
	    ObjectUtil.equals(language, other.language) && 
	    ObjectUtil.equals(country, other.country) && 
	    ObjectUtil.equals(variant, other.variant) && 
            ObjectUtil.equals(dataType, other.dataType);
    }

    /**
     * The "settingValue" client property is TRUE only while setText runs, which lets code checking
     * it tell this update from typing. A null value is displayed as the formatting of an empty
     * string.
     */
    protected boolean setValue(ValueEditorVP vp, Component editor, 
			       String value) {
	JTextField textField = (JTextField) editor;
	textField.putClientProperty("settingValue", Boolean.TRUE);
	if (value == null) {
	    value = "";
	}
	textField.setText(format(value));
	textField.putClientProperty("settingValue", Boolean.FALSE);
	return true;
    }

    /**
     * Returns the parsed form of the displayed text, the reverse of format.
     */
    protected String getValue(ValueEditorVP vp, Component editor) {
	JTextField textField = (JTextField) editor;
	String value = textField.getText();
	value = parse(value);
	return value;
    }

    abstract protected String format(String value);
    abstract protected String parse(String displayedValue);

    /**
     * Gives 20 when columns is unset (AUTO) or not positive.
     */
    protected int getColumns() {
	return (columns > 0 && columns != Integer.MAX_VALUE) ? columns : 20;
    }

    /**
     * Country is used only together with a language, and variant only with both. For example,
     * language "fr" and variant "x" without a country give Locale("fr"). Without a language, the
     * JVM default locale is returned.
     */
    protected Locale getLocale() {
	Locale locale = null;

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

    protected static final int AUTO = Integer.MAX_VALUE;
}
