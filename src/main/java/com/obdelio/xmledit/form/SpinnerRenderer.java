/*
 * Configures and builds Swing number spinners that edit an element value as one of six numeric
 * types. setParameters reads name/value style parameters into the type, bounds, step, format and
 * locale fields, and must run before hashCode, equals or component creation, since those
 * dereference numberType and stepSize. createSpinner turns the fields into a SpinnerNumberModel
 * with a NumberEditor; getTemplate caches one such spinner, while doCreateComponent makes a fresh,
 * listening one per editor. setValue and getValue convert between the spinner's Number and text,
 * and a settingValue client property keeps programmatic updates from triggering a commit.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.ByteValue;
import com.obdelio.xml.wxs.datatype.DoubleValue;
import com.obdelio.xml.wxs.datatype.FloatValue;
import com.obdelio.xml.wxs.datatype.IntValue;
import com.obdelio.xml.wxs.datatype.LongValue;
import com.obdelio.xml.wxs.datatype.ShortValue;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Style.ComponentRenderer which shows a Swing <code>JSpinner</code>.
 *
 * <p>The following parameters are accepted by this renderer.
 *
 <style>
 .param {
   vertical-align: top; 
 }
 </style>
 * <table class="plain">
 * <tr class="sectionbg">
 *   <td><code>data-type</code></td>
 *   <td><p class="param">Identifier like
 *       <code>float</code>
 *       <code>double</code>
 *       <code>byte</code> <code>short</code>
 *       <code>int</code> or <code>long</code>.
 *
 *       <p class="defaultvalue">Default: <code>double</code>.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>min</code></td>
 *   <td><p class="param">Lowest value of the spinner. Must be in the range
 *       specified by "data-type".
 *
 *       <p class="defaultvalue">Default: no lowest value.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>max</code></td>
 *   <td><p class="param">Highest value of the spinner. Must be in the range
 *       specified by "data-type".
 *
 *       <p class="defaultvalue">Default: no highest value.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>step</code></td>
 *   <td><p class="param">Stepping amount. Must be in the range
 *       specified by "data-type".
 *
 *       <p class="defaultvalue">Default: 1.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>pattern</code></td>
 *   <td><p class="param">The pattern to apply to all number entered using
 *       this spinner.
 *
 *       <p class="defaultvalue">Default: no pattern.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>language</code></td>
 *   <td><p class="param">Language of the <code>Locale</code> passed to the
 *       constructor of the <code>DecimalFormatSymbols</code> object used to
 *       customize the behavior of the <code>NumberFormat</code> used for
 *       parsing and formatting numerical values.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>country</code></td>
 *   <td><p class="param">Country of the <code>Locale</code> passed to the
 *       constructor of the <code>DecimalFormatSymbols</code> object used to
 *       customize the behavior of the <code>NumberFormat</code> used for
 *       parsing and formatting numerical values.
 *
 *       <p class="defaultvalue">Default: no country.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>variant</code></td>
 *   <td><p class="param">Variant of the <code>Locale</code> passed to the
 *       constructor of the <code>DecimalFormatSymbols</code> object used to
 *       customize the behavior of the <code>NumberFormat</code> used for
 *       parsing and formatting numerical values.
 *
 *       <p class="defaultvalue">Default: no variant.</td>
 * </tr>
 * <tr class="sectionbg">
 *   <td><code>columns</code></td>
 *   <td><p class="param">Preferred number of columns of the text field
 *       included in the spinner.
 *
 *       <p class="defaultvalue">Default: adjusted to the width of "min"
 *       and "max", otherwise 10.</td>
 * </tr>
 * </table>
 */
public final class SpinnerRenderer extends ValueEditorRenderer {
    /**
     * Set by setParameters from "data-type", falling back to DOUBLE. It selects which wrapper
     * class initValue, minValue, maxValue and stepSize hold, and which branch each switch below
     * takes.
     */
    public NumberType numberType;

    /**
     * Starting value of every new spinner, and the value setValue restores when given null text;
     * setParameters picks it inside the bounds.
     */
    private Number initValue;
    // minValue and maxValue may be null.
    public Number minValue;
    public Number maxValue;
    /**
     * Always assigned by setParameters, which hashCode and sameSpinnerRenderer rely on when they
     * dereference it without a null check.
     */
    public Number stepSize;
    
    /**
     * These four fields are assigned only when their parameter is present, so a later
     * setParameters call that omits one keeps the earlier value.
     */
    public String pattern;
    public String language;
    public String country;
    public String variant;

    /**
     * Zero means createNumberEditor derives the width from the bounds or falls back to 10;
     * setParameters clamps negative values to 0.
     */
    public int columns;

    /**
     * Built on the first getTemplate call from the fields as they are at that moment, then reused.
     */
    private JSpinner template;

    public SpinnerRenderer() {
        super("spinner");
    }

    /**
     * Bounds and step are first read as doubles, with NaN meaning "not given", and converted to
     * numberType's wrapper class only at the end, so the parameters may appear in any order.
     */
    public void setParameters(StyleValue[] parameters, Style style,
            StyledViewFactory factory, Element owner, Name propertyName) {
        super.setParameters(parameters, style, factory, owner, propertyName);

        // Defaults.
        String type = "double";
        double min = Double.NaN;
        double max = Double.NaN;
        double step = 1.0;

        // Parameters come as name/value pairs; rounding the length down to an even number drops a
        // trailing name that has no value, e.g. 5 entries give 2 pairs.
        int plength = (parameters.length / 2) * 2;

        for (int i = 0; i < plength; i += 2) {
            StyleValue name = parameters[i];
            // The first pair whose name isn't an identifier ends the scan, and every pair after it
            // is ignored.
            if (name.type != StyleValue.Type.IDENTIFIER) {
                break;
            }

            String s = name.string;
            StyleValue value = parameters[i + 1];

            if ("min".equals(s)) {
                min = value.doubleValue(owner, Double.NaN);
            } else if ("max".equals(s)) {
                max = value.doubleValue(owner, Double.NaN);
            } else if ("step".equals(s)) {
                step = value.doubleValue(owner, 1.0);
                // Only positive steps are kept, so a step of 0 or -2 becomes 1.
                if (step <= 0.0) {
                    step = 1.0;
                }
            } else if ("data-type".equals(s)) {
                type = value.stringValue(owner);
            } else if ("pattern".equals(s)) {
                pattern = value.stringValue(owner);
            } else if ("language".equals(s)) {
                language = value.stringValue(owner);
            } else if ("country".equals(s)) {
                country = value.stringValue(owner);
            } else if ("variant".equals(s)) {
                variant = value.stringValue(owner);
            } else if ("columns".equals(s)) {
                columns = value.intValue(owner, 0);
                if (columns < 0) {
                    columns = 0;
                }
            }
        }

        // Check min and max.
        
        if (!Double.isNaN(min) && !Double.isNaN(max) && min > max) {
            // Contradictory bounds are dropped together rather than swapped, so min 10 with max 5
            // gives a spinner with no bounds at all.
            max = Double.NaN;
            min = Double.NaN;
        }

        // Determine numberType.

        numberType = NumberType.fromString(type);
        // A data-type for which fromString returns null is treated as double.
        if (numberType == null) {
            numberType = NumberType.DOUBLE;
        }

        // Initialize initValue, maxValue and minValue.

        double v;

        // The initial value is 0 when 0 lies within the bounds, otherwise the bound nearest to 0.
        // Traces: min 5, max 10 gives 5; min -5, max -2 gives -2; no min, max -3 gives -3; min -5,
        // max 10 gives 0.
        if (Double.isNaN(min)) {
            if (Double.isNaN(max)) {
                v = 0.0;
            } else {
                // Choose max as initial value only if max is < 0.

                if (max < 0.0) {
                    v = max;
                } else {
                    v = 0.0;
                }
            }
        } else {
            if (min <= 0.0) {
                // Keep the initial value within [min, max].
                if (!Double.isNaN(max) && max < 0.0) {
                    v = max;
                } else {
                    v = 0.0;
                }
            } else {
                v = min;
            }
        }

        maxValue = null;
        minValue = null;

        // Each branch narrows the doubles with a Java cast, which truncates toward zero, so min
        // 2.7 with int gives 2 and a step of 0.5 with int gives 0; bounds that weren't given stay
        // null.
        switch (numberType) {
        case BYTE:
            initValue = new Byte((byte) v);
            if (!Double.isNaN(min)) {
                minValue = new Byte((byte) min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Byte((byte) max);
            }
            stepSize = new Byte((byte) step);
            break;

        case SHORT:
            initValue = new Short((short) v);
            if (!Double.isNaN(min)) {
                minValue = new Short((short) min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Short((short) max);
            }
            stepSize = new Short((short) step);
            break;

        case INT:
            initValue = new Integer((int) v);
            if (!Double.isNaN(min)) {
                minValue = new Integer((int) min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Integer((int) max);
            }
            stepSize = new Integer((int) step);
            break;

        case LONG:
            initValue = new Long((long) v);
            if (!Double.isNaN(min)) {
                minValue = new Long((long) min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Long((long) max);
            }
            stepSize = new Long((long) step);
            break;

        case FLOAT:
            initValue = new Float((float) v);
            if (!Double.isNaN(min)) {
                minValue = new Float((float) min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Float((float) max);
            }
            stepSize = new Float((float) step);
            break;

        default:
            initValue = new Double(v);
            if (!Double.isNaN(min)) {
                minValue = new Double(min);
            }
            if (!Double.isNaN(max)) {
                maxValue = new Double(max);
            }
            stepSize = new Double(step);
            break;
        }
    }

    /**
     * XORs the fields that sameSpinnerRenderer compares, skipping null ones, so renderers that are
     * equal get equal hashes.
     */
    public int hashCode() {
        int h = super.hashCode() ^ numberType.hashCode();
        if (minValue != null) {
            h ^= minValue.hashCode();
        }
        if (maxValue != null) {
            h ^= maxValue.hashCode();
        }
        h ^= stepSize.hashCode();
        if (pattern != null) {
            h ^= pattern.hashCode();
        }
        if (language != null) {
            h ^= language.hashCode();
        }
        if (country != null) {
            h ^= country.hashCode();
        }
        if (variant != null) {
            h ^= variant.hashCode();
        }
        h ^= columns;

        return h;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof SpinnerRenderer)) {
            return false;
        }

        return sameSpinnerRenderer((SpinnerRenderer) o);
    }

    /**
     * Compares the inherited state first, then each field set from a parameter; initValue is left
     * out because setParameters derives it from the type and bounds.
     */
    protected boolean sameSpinnerRenderer(SpinnerRenderer other) {
        if (!sameValueEditorRenderer(other)) {
            return false;
        }

        return numberType == other.numberType
            && ObjectUtil.equals(minValue, other.minValue)
            && ObjectUtil.equals(maxValue, other.maxValue)
            && stepSize.equals(other.stepSize)
            && ObjectUtil.equals(pattern, other.pattern)
            && ObjectUtil.equals(language, other.language)
            && ObjectUtil.equals(country, other.country)
            && ObjectUtil.equals(variant, other.variant)
            && columns == other.columns;
    }

    public Component getTemplate() {
        if (template == null) {
            template = createSpinner();
        }
        return template;
    }

    /**
     * The casts match the wrapper classes setParameters created for numberType. A null minValue or
     * maxValue leaves that side of the model unbounded, and the initial value must lie within the
     * bounds or the SpinnerNumberModel constructor throws IllegalArgumentException.
     */
    private JSpinner createSpinner() {
        SpinnerNumberModel model;

        switch (numberType) {
        case BYTE:
            model = new SpinnerNumberModel((Byte) initValue,
                (Byte) minValue, (Byte) maxValue, (Byte) stepSize);
            break;

        case SHORT:
            model = new SpinnerNumberModel((Short) initValue,
                (Short) minValue, (Short) maxValue, (Short) stepSize);
            break;

        case INT:
            model = new SpinnerNumberModel((Integer) initValue,
                (Integer) minValue, (Integer) maxValue, (Integer) stepSize);
            break;

        case LONG:
            model = new SpinnerNumberModel((Long) initValue,
                (Long) minValue, (Long) maxValue, (Long) stepSize);
            break;

        case FLOAT:
            model = new SpinnerNumberModel((Float) initValue,
                (Float) minValue, (Float) maxValue, (Float) stepSize);
            break;

        default:
            model = new SpinnerNumberModel((Double) initValue,
                (Double) minValue, (Double) maxValue, (Double) stepSize);
            break;
        }

        JSpinner spinner = new JSpinner(model);
        // Replacing the default editor is what applies the pattern, the locale symbols and the
        // column count.
        spinner.setEditor(createNumberEditor(spinner));
        spinner.setOpaque(false);

        return spinner;
    }

    /**
     * Starts from the pattern when one is given, otherwise from the default number format, then
     * swaps in locale symbols and sizes the text field.
     */
    private JSpinner.NumberEditor createNumberEditor(JSpinner spinner) {
        JSpinner.NumberEditor editor;
        if (pattern == null) {
            editor = new JSpinner.NumberEditor(spinner);
        } else {
            editor = new JSpinner.NumberEditor(spinner, pattern);
        }
        DecimalFormat format = editor.getFormat();

        // A Locale is built only when language is given; country is used only together with
        // language, and variant only together with both, so a lone country or variant has no
        // effect.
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
        if (locale != null) {
            format.setDecimalFormatSymbols(
                DecimalFormatSymbols.getInstance(locale));
        }

        // Without a positive columns parameter, the width is the length of the longer formatted
        // bound, e.g. int bounds 0 and 255 format as "0" and "255", giving 3 columns; if either
        // bound is missing, 10 is used.
        int columns = this.columns;
        if (columns <= 0) {
            if (this.minValue != null && this.maxValue != null) {
                String min;
                String max;

                // This is a hack to determine the width.

                if (this.numberType.isInteger()) {
                    // Integer types are formatted through longValue, so the measured width
                    // contains no fractional digits.
                    min = format.format(this.minValue.longValue());
                    max = format.format(this.maxValue.longValue());
                } else {
                    min = format.format(this.minValue.doubleValue());
                    max = format.format(this.maxValue.doubleValue());
                }

                columns = Math.max(min.length(), max.length());
            }
        }
        if (columns <= 0) {
            columns = 10;
        }

        editor.getTextField().setColumns(columns);

        return editor;
    }

    /**
     * Each call makes a new spinner with its own listeners, separate from the shared template.
     */
    protected Component doCreateComponent(final ValueEditorVP editor) {
        final JSpinner spinner = createSpinner();

        // Cf. setValue().
        spinner.addChangeListener(new ChangeListener() {
                // Every value change, from the arrows or from the text field, is committed at
                // once, except while setValue holds the settingValue flag at TRUE, so loading a
                // value into the spinner doesn't write it back.
                public void stateChanged(ChangeEvent e) {
                    if (!Boolean.TRUE.equals(spinner.getClientProperty(
                            "settingValue"))) {
                        setCommitNeeded(editor, spinner, true);
                        commit(editor, spinner, true);
                    }
                }
            });

        spinner.addFocusListener(new FocusAdapter() {
                // On focus loss, autoCommit runs only if a commit is still marked as needed.
                public void focusLost(FocusEvent e) {
                    if (isCommitNeeded(editor, spinner)) {
                        editor.autoCommit(e);
                    }
                }
            });

        // Cf. setValue().
        spinner.putClientProperty("settingValue", Boolean.FALSE);

        return spinner;
    }

    /**
     * Parses the text as numberType and loads it with settingValue set to TRUE, so the change
     * listener stays silent. Returns true only when both parsing and setting succeed; null text
     * restores initValue and returns false, and unparsable text leaves the spinner's current value
     * in place.
     */
    protected boolean setValue(ValueEditorVP editor, Component spinner,
            String text) {
        boolean valueIsOk = false;

        // Cf. doCreateComponent().
        ((JSpinner) spinner).putClientProperty("settingValue", Boolean.TRUE);

        if (text != null) {
            text = text.trim();

            try {
                Number value;

                switch (numberType) {
                case BYTE:
                    value = new Byte(ByteValue.parseByte(text).getByte());
                    break;

                case SHORT:
                    value = new Short(ShortValue.parseShort(text).getShort());
                    break;

                case INT:
                    value = new Integer(IntValue.parseInt(text).getInt());
                    break;

                case LONG:
                    value = new Long(LongValue.parseLong(text).getLong());
                    break;

                case FLOAT:
                    value = new Float(FloatValue.parseFloat(text).getFloat());
                    break;

                default:
                    value = new Double(DoubleValue.parseDouble(
                            text).getDouble());
                    break;
                }

                ((JSpinner) spinner).setValue(value);

                valueIsOk = true;
            } catch (Exception e) {
                // Invalid text.
            }
        } else {
            // Any exception here is swallowed, so the flag is still reset below.
            try {
                ((JSpinner) spinner).setValue(initValue);
            } catch (Exception e) {
                // Ignored.
            }
        }

        // Cf. doCreateComponent().
        Boolean b = Boolean.FALSE;
        ((JSpinner) spinner).putClientProperty("settingValue", b);

        return valueIsOk;
    }

    /**
     * Narrows the spinner's current Number to numberType and returns the matching datatype value's
     * string form, the reverse of the parsing in setValue.
     */
    protected String getValue(ValueEditorVP editor, Component spinner) {
        Number value = (Number) ((JSpinner) spinner).getValue();

        switch (numberType) {
        case BYTE:
            return new ByteValue(value.byteValue()).toString();

        case SHORT:
            return new ShortValue(value.shortValue()).toString();

        case INT:
            return new IntValue(value.intValue()).toString();

        case LONG:
            return new LongValue(value.longValue()).toString();

        case FLOAT:
            return new FloatValue(value.floatValue()).toString();

        default:
            return new DoubleValue(value.doubleValue()).toString();
        }
    }

    protected void showError(ValueEditorVP editor, Component component) {
        super.showError(editor, component);
        configure(editor, component);
    }

    /**
     * Font and colours go to the editor's text field rather than to the spinner itself.
     */
    protected void setFont(ValueEditorVP editor, Component spinner, Font font) {
        getTextField(spinner).setFont(font);
    }

    protected void setForeground(ValueEditorVP editor, Component spinner,
            Color color) {
        getTextField(spinner).setForeground(color);
    }

    protected void setBackground(ValueEditorVP editor, Component spinner,
            Color color) {
        getTextField(spinner).setBackground(color);
    }

    /**
     * createSpinner already makes the spinner non-opaque, and the requested flag is ignored.
     */
    protected void setOpaque(ValueEditorVP editor, Component spinner,
            boolean flag) {
        // Noop.
    }

    /**
     * The cast holds for the JSpinner.NumberEditor that createSpinner installs, since it extends
     * JSpinner.DefaultEditor; a spinner with another kind of editor would throw ClassCastException
     * here.
     */
    private static JTextField getTextField(Component spinner) {
        return ((JSpinner.DefaultEditor) ((JSpinner) spinner).getEditor()
            ).getTextField();
    }
    
    public int getFirstBaseLine(ComponentImageBox vp) {
        return FormUtil.getBaseLine((ValueEditorVP) vp);
    }

    /**
     * The spinner shows a single line, so its last baseline is its first.
     */
    public int getLastBaseLine(ComponentImageBox vp) {
        return getFirstBaseLine(vp);
    }
}
