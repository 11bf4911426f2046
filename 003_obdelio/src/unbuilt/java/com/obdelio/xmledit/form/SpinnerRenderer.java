/*
 * Builds numeric spinner editors for form values. setParameters reads name/value style parameter
 * pairs into bounds, a step, a number type, a format pattern, locale parts and a column count,
 * then boxes the numbers in the wrapper class of the chosen type. createSpinner turns those values
 * into a SpinnerNumberModel with a NumberEditor whose decimal symbols and width follow the locale
 * and the bounds. getTemplate caches one such spinner, while doCreateComponent builds a fresh,
 * listening one for each editor. setValue parses text into the chosen type and getValue formats
 * the spinner's number back to text, with a "settingValue" client property keeping programmatic
 * updates from being taken as user edits. setParameters must run before hashCode, equals or any
 * spinner creation, since those dereference numberType and stepSize, which it alone sets.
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Spinner's renderer and editor.
 */
public final class SpinnerRenderer extends ValueEditorRenderer
{
    /**
     * Set by setParameters, DOUBLE when data-type is missing or unrecognised; decides both the
     * wrapper class of every Number field and how text is parsed and printed.
     */
    public NumberType numberType;
    /**
     * Null when no usable minimum was given, so the model is unbounded below; maxValue follows the
     * same rule above.
     */
    public Number minValue;
    public Number maxValue;
    /**
     * Always set by setParameters, never null afterwards; a non-positive step was replaced by 1
     * before boxing.
     */
    public Number stepSize;
    /**
     * Null keeps the NumberEditor's default format; otherwise passed as the editor's decimal
     * pattern.
     */
    public String pattern;
    /**
     * Only used when language is set: country is applied only alongside language, and variant only
     * alongside both.
     */
    public String language;
    public String country;
    public String variant;
    
    /**
     * Zero means the width is worked out from the formatted bounds in createNumberEditor; negative
     * parameter values are clamped to zero.
     */
    public int columns;

    /**
     * Starting value of every spinner, chosen in setParameters to lie within the bounds.
     */
    private Number initValue;
    
    /**
     * Created lazily by getTemplate and reused; it carries no change listener.
     */
    private JSpinner template;
    
    public SpinnerRenderer()
    {
    }
    
    public void setParameters(StyleValue [] parameters, Style style,
        StyledViewFactory factory, Element context, Name elementName)
    {
        // The superclass handles its own parameters first; the loop below only looks at the names
        // it knows and skips all others.
        super.setParameters(parameters, style, factory, context, elementName); 
        
        double min = Double.NaN;
        double max = Double.NaN;
        double step = 1.0;
        
        String dataType = "double";
        
        // Parameters come as name/value pairs; n rounds the length down to even so a trailing name
        // without a value is ignored, e.g. length 5 gives n = 4.
        for (int i = 0, n = parameters.length/2*2; i < n; i += 2) {
            StyleValue nom = parameters[i];
            if (nom.type != StyleValue.Type.IDENTIFIER) {
                // A non-identifier name stops parsing, but the defaults and anything parsed so
                // far are still applied below.
                break;
            }
            
            String name = nom.string;
            StyleValue value = parameters[i + 1];
            
            if ("min".equals(name)) {
                // NaN stands for "not given", both as the default and after the checks below.
                min = value.doubleValue(context, Double.NaN);
            } else if ("max".equals(name)) {
                max = value.doubleValue(context, Double.NaN);
            } else if ("step".equals(name)) {
                step = value.doubleValue(context, 1.0);

                // A zero or negative step, e.g. -2, becomes 1 so the spinner always moves.
                if (step <= 0.0) {
                    step = 1.0;
                }
            } else if ("data-type".equals(name)) {
                dataType = value.stringValue(context); 
            } else if ("pattern".equals(name)) {    
                pattern = value.stringValue(context); 
            } else if ("language".equals(name)) {    
                language = value.stringValue(context);
            } else if ("country".equals(name)) {    
                country = value.stringValue(context);
            } else if ("variant".equals(name)) {    
                variant = value.stringValue(context);
            } else if ("columns".equals(name)) {
                columns = value.intValue(context, 0);

                // Negative widths collapse to 0, the "compute from bounds" setting.
                if (columns < 0) {
                    columns = 0;
                }
            }
        }
        
        // Contradictory bounds are both dropped rather than swapped: min 10 with max 5 yields an
        // unbounded spinner.
        if (!Double.isNaN(min) && !Double.isNaN(max) && min > max) {
            min = Double.NaN;
            max = Double.NaN;
        }

        // fromString may give null for an unknown name, hence the DOUBLE fallback.
        numberType = NumberType.fromString(dataType);
        if (numberType == null) {
            numberType = NumberType.DOUBLE;
        }
        
        // init is zero pulled into [min, max]: no bounds gives 0; min -5, max 8 gives 0; min 5,
        // max 10 gives 5; min -3, max -1 gives -1; only max -4 gives -4.
        double init;

        if (Double.isNaN(min)) {
            if (Double.isNaN(max)) {
                init = 0.0;
            } else {
                if (max >= 0.0) {
                    init = 0.0;
                } else {
                    init = max;
                }
            }
        } else {
            if (min <= 0.0) {
                init = (Double.isNaN(max) || max >= 0.0) ? 0.0 : max;
            } else {
                init = min;
            }
        }

        // All four numbers are boxed in one wrapper class so createSpinner's casts succeed and the
        // model compares like with like. Casts to integral types truncate toward zero, e.g. min
        // 2.7 becomes 2 for INT.
        switch (numberType) {
        case BYTE:
            initValue = new Byte((byte) init);

            if (!Double.isNaN(min)) {
                minValue = new Byte((byte) min);
            }
        
            if (!Double.isNaN(max)) {
                maxValue = new Byte((byte) max);
            }
        
            stepSize = new Byte((byte) step);
            break;
            
        case SHORT:
            initValue = new Short((short) init);

            if (!Double.isNaN(min)) {
                minValue = new Short((short) min);
            }
        
            if (!Double.isNaN(max)) {
                maxValue = new Short((short) max);
            }
        
            stepSize = new Short((short) step);
            break;
            
        case INT:
            initValue = new Integer((int) init);

            if (!Double.isNaN(min)) {
                minValue = new Integer((int) min);
            }
        
            if (!Double.isNaN(max)) {
                maxValue = new Integer((int) max);
            }
        
            stepSize = new Integer((int) step);
            break;
            
        case LONG:
            initValue = new Long((long) init);

            if (!Double.isNaN(min)) {
                minValue = new Long((long) min);
            }
        
            if (!Double.isNaN(max)) {
                maxValue = new Long((long) max);
            }
        
            stepSize = new Long((long) step);
            break;

        case FLOAT:
            initValue = new Float((float) init);

            if (!Double.isNaN(min)) {
                minValue = new Float((float) min);
            }
        
            if (!Double.isNaN(max)) {
                maxValue = new Float((float) max);
            }
        
            stepSize = new Float((float) step);
            break;
            
        default:
            initValue = new Double(init);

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
    
    public int hashCode()
    {
        // Mixes in every field equals compares; null bounds, pattern and locale parts are skipped,
        // matching ObjectUtil.equals treating two nulls as equal.
        int h = super.hashCode();
        
        h ^= numberType.hashCode();

        if (minValue != null) {
            h ^= minValue.hashCode();
        }

        if (maxValue != null) {
            h ^= maxValue.hashCode();
        }
        
        // stepSize and numberType are dereferenced directly, so this needs setParameters to have
        // run.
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

    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof SpinnerRenderer)) {
            return false;
        }
        
        if (!super.equals(other)) {
            return false;
        }

        SpinnerRenderer them = (SpinnerRenderer) other;
        
        // numberType is an enum, so == is a full comparison; stepSize is never null after
        // setParameters.
        return numberType == them.numberType &&
            ObjectUtil.equals(minValue, them.minValue) &&
            ObjectUtil.equals(maxValue, them.maxValue) &&
            stepSize.equals(them.stepSize) &&
            ObjectUtil.equals(pattern, them.pattern) &&
            ObjectUtil.equals(language, them.language) &&
            ObjectUtil.equals(country, them.country) &&
            ObjectUtil.equals(variant, them.variant) &&
            columns == them.columns;
    }
    
    //--------------------------------------------------------------------
    
    public Component getTemplate()
    {
        // One template per renderer, shared by every caller; live editors get their own spinner
        // from doCreateComponent.
        if (template == null) {
            template = createSpinner();
        }
        
        return template;
    }

    private JSpinner createSpinner()
    {
        SpinnerNumberModel model;
		
        // Each cast must match the wrapper class chosen in setParameters for the same numberType.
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
        // Replacing the default editor is what makes pattern, locale and columns take effect.
        spinner.setEditor(createNumberEditor(spinner));

        return spinner;
    }

    private JSpinner.NumberEditor createNumberEditor(JSpinner spinner)
    {
        JSpinner.NumberEditor editor;
        
        if (pattern == null) {
            editor = new JSpinner.NumberEditor(spinner);
        } else {
            editor = new JSpinner.NumberEditor(spinner, pattern);
        }

        //-- Take into account language, country, variant.
        DecimalFormat format = editor.getFormat();

        // A locale is built only when language is given; country without language, or variant
        // without country, is ignored.
        Locale locale = null;
        
        if (language!= null) {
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
        
        // Only the symbols change (decimal and grouping characters); the pattern set above stays
        // as it was.
        if (locale != null) {
            DecimalFormatSymbols symbols = 
                DecimalFormatSymbols.getInstance(locale);
            
            format.setDecimalFormatSymbols(symbols);
        }
        
        //--
        int columns = this.columns;

        // With both bounds known, the width is the longer formatted bound: min -100 and max 5
        // format as "-100" and "5", giving 4 columns. Integral types are formatted as long so no
        // fraction digits add to the width.
        if (columns <= 0) {
            if (minValue != null && maxValue != null) {
                String min, max;
                
                if (numberType.isInteger()) {
                    min = format.format(minValue.longValue());
                    max = format.format(maxValue.longValue());
                } else {
                    min = format.format(minValue.doubleValue());
                    max = format.format(maxValue.doubleValue());
                }
                
                columns = Math.max(min.length(), max.length());
            }
        }
		
        // A one-sided or unbounded spinner has no width to derive, so it falls back to 10 columns.
        if (columns <= 0) {
            columns = 10;
        }
        
		editor.getTextField().setColumns(columns);
		return editor;
     }
 
    //--------------------------------------------------------------------------

    protected Component doCreateComponent(final ValueEditorVP editor)
    {
        final JSpinner spinner = createSpinner();
        
        // Each user change marks the editor as needing a commit and commits at once, so the
        // document follows every step of the spinner.
        spinner.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e)
                {
                    // Changes made by setValue raise this same event; the flag tells them apart so
                    // loading a value does not commit it back.
                    if (!Boolean.TRUE.equals(
                            spinner.getClientProperty("settingValue"))) {

                        setCommitNeeded(editor, spinner, true);
                        commit(editor, spinner, true);
                    }
                }
            });

        // Explicit FALSE from the start, so the flag is never read before it has been set.
        spinner.putClientProperty("settingValue", Boolean.FALSE);

        return spinner;
    }
    
    //--------------------------------------------------------------------
    
    protected boolean setValue(ValueEditorVP vp, Component component,
        String value)
    {
        JSpinner spinner = (JSpinner) component;
        boolean ok = false;

        if (value != null) {
            // Raised before parsing so that the change event fired by spinner.setValue is ignored
            // by the listener.
            spinner.putClientProperty("settingValue", Boolean.TRUE);

            String trimmed = value.trim();
            
            try {
                Number number;
        
                // Text is parsed by the schema datatype class of the chosen type, so the accepted
                // syntax is that class's, not the editor's display pattern.
                switch (numberType) {
                case BYTE:
                    number = new Byte(ByteValue.parseByte(trimmed).getByte());
                    break;
                    
                case SHORT:
                    number = new Short(ShortValue.parseShort(trimmed).getShort());
                    break;
                    
                case INT:
                    number = new Integer(IntValue.parseInt(trimmed).getInt());
                    break;
                    
                case LONG:
                    number = new Long(LongValue.parseLong(trimmed).getLong());
                    break;
                    
                case FLOAT:
                    number = new Float(FloatValue.parseFloat(trimmed).getFloat());
                    break;
                    
                default:
                    number = new Double(DoubleValue.parseDouble(trimmed).getDouble());
                    break;
                }

                // Reached only if parsing succeeded; any exception from parsing or setting skips
                // it, leaves the old value and returns false.
                spinner.setValue(number);
                ok = true;
            } catch (Exception ignored) {
            }

            // Cleared whether or not parsing failed, because the catch above swallows the
            // exception; a null value never touches the flag.
            spinner.putClientProperty("settingValue", Boolean.FALSE);
        }
        
        return ok;
    }
 
    protected String getValue(ValueEditorVP vp, Component component)
    {
        JSpinner spinner = (JSpinner) component;
        // The model's value is narrowed to the chosen type before formatting, so the text uses the
        // lexical form of the same datatype class that setValue parses.
        Number value = (Number) spinner.getValue();
        String str;

        switch (numberType) {
        case BYTE:
            str = new ByteValue(value.byteValue()).toString();
            break;
            
        case SHORT:
            str = new ShortValue(value.shortValue()).toString();
            break;
            
        case INT:
            str = new IntValue(value.intValue()).toString();
            break;
            
        case LONG:
            str = new LongValue(value.longValue()).toString();
            break;
            
        case FLOAT:
            str = new FloatValue(value.floatValue()).toString();
            break;
            
        default:
            str = new DoubleValue(value.doubleValue()).toString();
            break;
        }
        
        return str;
    }

    protected void showError(ValueEditorVP vp, Component c)
    {
        super.showError(vp, c);
        
        // After the inherited error handling, configure is run on the spinner again.
        configure(vp, c);
    }

    //--------------------------------------------------------------------
    
    // Opacity is left unchanged.
    protected void setOpaque(ValueEditorVP vp, Component c, boolean opaque)
    {
    }

    // Font and colors are applied to the spinner's text field.
    protected void setFont(ValueEditorVP vp, Component c, Font font)
    {
        // Font and colours go to the text field, the part that shows the number; the arrow buttons
        // keep their own look.
        getTextField(c).setFont(font);
    }
    
    protected void setForeground(ValueEditorVP vp, Component c, Color color)
    {
        getTextField(c).setForeground(color);
    }
    
    protected void setBackground(ValueEditorVP vp, Component c, Color color)
    {
        getTextField(c).setBackground(color);
    }
    
    private static JTextField getTextField(Component c)
    {
        JSpinner spinner = (JSpinner) c;
        // The cast holds for spinners built here, since createSpinner always installs a
        // NumberEditor, which is a DefaultEditor.
        return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
    }
    
    //--------------------------------------------------------------------

    public int getFirstBaseLine(ComponentImageBox vp)
    {
        // Both baselines come from FormUtil; the last equals the first because the spinner shows a
        // single line.
        return FormUtil.getBaseLine((ValueEditorVP) vp);
    }

    public int getLastBaseLine(ComponentImageBox vp)
    {
        return getFirstBaseLine(vp);
    }
}
