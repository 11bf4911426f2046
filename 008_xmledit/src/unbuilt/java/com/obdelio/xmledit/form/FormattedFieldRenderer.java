/*
 * Base for text field renderers that show a stored string in a formatted form and turn edited text
 * back into a stored string, through the format and parse methods that subclasses supply.
 * setParameters reads the pattern, the locale parts and the data type from the style's name/value
 * pairs, and uses the subclass default when no data type is given. getLocale builds a locale from
 * the language, country and variant settings. setValue writes the formatted text, and getValue
 * parses the field's text back. The five settings also take part in hashCode and equals, so
 * renderers with different settings compare unequal.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * Abstract base field renderer for formatting a piece of data.
 *
 * <p>FormattedField field renderers support following settings, specified as
 * style property "field-renderer" items:
 *
 * <ul>
 * <li>pattern: A format pattern consistent with the data-type.
 * <li>language: The language of the locale used for formatting.
 * <li>country: The country of the locale used for formatting.
 * <li>variant: The variant of the locale used for formatting.
 * <li>data-type: The data-type of the edited value. When not specified,
 *     the default data-type of the concrete field renderer is used.
 * </ul>
 */
public abstract class FormattedFieldRenderer extends TextFieldRenderer
{
    public String pattern = null;

    public String language = null;
    public String country = null;
    public String variant = null;

    public String dataType = null;

    /**
     * Marks that no column count was chosen; getColumns turns it into 20.
     */
    protected static final int AUTO = Integer.MAX_VALUE; // columns' default value.

    public FormattedFieldRenderer()
    {
        columns = AUTO;
    }

    public void setParameters(StyleValue[] params, Style style,
        StyledViewFactory factory, Element element, Name defaultAttribute)
    {
        super.setParameters(params, style, factory, element, defaultAttribute);

        // Rounded down to an even count, so a trailing name without a value is ignored.
        int length = (params.length/2)*2; // length, should be, even.

        for (int i = 0; i < length; i += 2) {
            StyleValue param = params[i]; // Parameter name.

            // A name that is not of type 2 returns at once, which also skips the data-type
            // fallback below, so dataType can stay null.
            if (param.type != 2) {
                return;
            }

            String name = param.string;
            StyleValue value = params[i+1];

            if ("pattern".equals(name)) {
                pattern = value.stringValue(element);
            } else if ("language".equals(name)) {
                language = value.stringValue(element);
            } else if ("country".equals(name)) {
                country = value.stringValue(element);
            } else if ("variant".equals(name)) {
                variant = value.stringValue(element);
            } else if ("data-type".equals(name)) {
                dataType = value.stringValue(element);
            }
        }

        // Without a data-type parameter, the value from the subclass's getDefaultDataType is used.
        if (dataType == null) {
            dataType = getDefaultDataType();
        }
    }

    protected abstract String getDefaultDataType();

    public int hashCode()
    {
        // Only non-null strings are folded in, so a null field adds nothing; equals compares the
        // same five fields.
        int hc = super.hashCode();
        if (pattern != null) {
            hc ^= pattern.hashCode();
        }
        if (language != null) {
            hc ^= language.hashCode();
        }
        if (country != null) {
            hc ^= country.hashCode();
        }
        if (variant != null) {
            hc ^= variant.hashCode();
        }
        if (dataType != null) {
            hc ^= dataType.hashCode();
        }

        return hc;
    }

    public boolean equals(Object object)
    {
        if (object == null || object instanceof FormattedFieldRenderer == false) {
            return false;
        }

        if (! super.equals(object)) {
            return false;
        }

        FormattedFieldRenderer other = (FormattedFieldRenderer) object;
        return
            MiscUtil.eq(this.pattern, other.pattern) &&
            MiscUtil.eq(this.language, other.language) &&
            MiscUtil.eq(this.country, other.country) &&
            MiscUtil.eq(this.variant, other.variant) &&
            MiscUtil.eq(this.dataType, other.dataType);
    }

    protected boolean setValue(ValueEditorVP editor, Component component,
        String value)
    {
        JTextField textField = (JTextField) component;

        // The settingValue client property is TRUE only while the text is being replaced here,
        // which marks this change as programmatic for any code that reads the property.
        textField.putClientProperty("settingValue", Boolean.TRUE);
        // Null is shown as the formatted empty string, so format never receives null from this
        // method.
        if (value == null) {
            value = "";
        }
        textField.setText(format(value));
        textField.putClientProperty("settingValue", Boolean.FALSE);

        return value != null;
    }

    protected String getValue(ValueEditorVP editor, Component component)
    {
        JTextField textField = (JTextField) component;
        // Returns whatever parse makes of the current text; the text is not checked any further
        // here.
        return parse(textField.getText());
    }

    protected abstract String format(String value);

    protected abstract String parse(String formattedValue);

    protected int getColumns()
    {
        // Zero, a negative count and AUTO all give 20, while an explicit 12 gives 12.
        return columns > 0 && columns != AUTO ? columns : 20;
    }

    protected Locale getLocale()
    {
        Locale locale = null;

        // Country counts only when a language is set, and variant only when both are. For example,
        // language fr with no country and variant X gives a plain fr locale. With no language, the
        // JVM default locale is used.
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
        } else {
            locale = Locale.getDefault();
        }

        return locale;
    }
}
