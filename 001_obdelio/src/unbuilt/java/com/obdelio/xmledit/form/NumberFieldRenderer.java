/*
 * Edits a number stored in its XML schema form through a text field that shows it in a
 * locale-aware format. initialize runs lazily from whichever of getColumns, format or parse is
 * called first, choosing the number type from dataType and building the NumberFormat and column
 * width. format turns stored text into display text, and parse turns edited text back into the
 * stored form, returning null when the input cannot be parsed or does not fit the type.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.ByteValue;
import com.obdelio.xml.wxs.datatype.DoubleValue;
import com.obdelio.xml.wxs.datatype.FloatValue;
import com.obdelio.xml.wxs.datatype.IntValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.LongValue;
import com.obdelio.xml.wxs.datatype.ShortValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public final class NumberFieldRenderer extends FormattedFieldRenderer
{
    private NumberFormat numberFormat;
    /**
     * UNSPECIFIED until initialize runs, never null afterwards.
     */
    private NumberType numberType;
    private int columnCount;

    public NumberFieldRenderer()
    {
        super("number-field");

        numberFormat = null;
        numberType = NumberType.UNSPECIFIED;
        columnCount = -1;
    }

    /**
     * Used as the data type when none is given; initialize also falls back to DOUBLE for names
     * NumberType does not recognize.
     */
    protected String getDefaultDataType()
    {
        return "double";
    }
    
    private void initialize()
    {
        numberType = NumberType.fromString(dataType);
        if (numberType == null)
            numberType = NumberType.DOUBLE;
        
        // Without a pattern the locale's default integer or decimal format is used; with one, the
        // pattern is applied with the locale's symbols.
        if (pattern == null) {
            switch (numberType) {
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
                numberFormat = NumberFormat.getIntegerInstance(getLocale());
                break;
                
            case FLOAT:
            case DOUBLE:
            default:
                numberFormat = NumberFormat.getNumberInstance(getLocale());
                break;
            }
        } else {
            numberFormat = new DecimalFormat(
                pattern, new DecimalFormatSymbols(getLocale()));
        }
        
        // Integer types stop parsing at the decimal separator, so "12.7" parses as 12.
        numberFormat.setParseIntegerOnly(numberType.isInteger());

        // Integer.MAX_VALUE for columns is treated as no width given: the width becomes the larger
        // of a per-type minimum and the length of zero as formatted. For INT with no pattern zero
        // formats as "0", so 12 columns are used.
        if (columns == Integer.MAX_VALUE) {
            int min, natural;

            switch (numberType) {
            case BYTE:
                min = 5;
                natural = numberFormat.format(0L).length();
                break;
                
            case SHORT:
                min = 8;
                natural = numberFormat.format(0L).length();
                break;
                
            case INT:
                min = 12;
                natural = numberFormat.format(0L).length();
                break;
                
            case LONG:
                min = 20;
                natural = numberFormat.format(0L).length();
                break;
                
            case FLOAT:
            case DOUBLE:
            default:
                min = 20;
                natural = numberFormat.format(0.0).length();
                break;
            }
            
            if (natural < min)
                natural = min;
            
            columnCount = natural;
        } else {
            // An explicit width of zero or less becomes 20.
            columnCount = columns <= 0 ? 20 : columns;
        }
    }

    protected int getColumns()
    {
        if (numberFormat == null)
            initialize();

        return columnCount;
    }

    // - Formatting.

    protected String format(String s)
    {
        if (numberFormat == null)
            initialize();

        // Whitespace is collapsed before the schema parsers see the text.
        String digits = XMLText.collapseWhiteSpace(s);
        boolean formattedDouble = false;
        boolean formattedLong = false;
        double d = 0.0;
        long l = 0;

        switch (numberType) {
        case BYTE:
            try {
                ByteValue value = ByteValue.parseByte(digits);
                l = value.getByte();
                formattedLong = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;

        case SHORT:
            try {
                ShortValue value = ShortValue.parseShort(digits);
                l = value.getShort();
                formattedLong = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;

        case INT:
            try {
                IntValue value = IntValue.parseInt(digits);
                l = value.getInt();
                formattedLong = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;

        case LONG:
            try {
                LongValue value = LongValue.parseLong(digits);
                l = value.getLong();
                formattedLong = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;

        case FLOAT:
            try {
                FloatValue value = FloatValue.parseFloat(digits);
                d = value.getFloat();
                formattedDouble = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;

        case DOUBLE:
        default:
            try {
                DoubleValue value = DoubleValue.parseDouble(digits);
                d = value.getDouble();
                formattedDouble = true;
            } catch (InvalidDataException e) {
                break;
            }
            break;
        }

        // Parsed values are re-rendered by numberFormat; "1234" as an int shows as "1,234" with a
        // US locale's integer format.
        if (formattedDouble) {
            s = numberFormat.format(d);
        } else if (formattedLong) {
            s = numberFormat.format(l);
        }

        return s;
    }

    // - Parsing

    protected String parse(String number)
    {
        if (numberFormat == null)
            initialize();
        
        Number n;
        String digits = null;

        try {
            // Parsing reads from the start of the trimmed text and may stop before its end; a
            // ParseException gives null.
            n = numberFormat.parse(number.trim());

            switch (numberType) {
            case BYTE:
                // Range is checked by narrowing: 300 as BYTE has byteValue 44, which differs from
                // 300, so null is returned.
                if (n.longValue() != n.byteValue())
                    return null;
                digits = new ByteValue(n.byteValue()).toString();
                break;

            case SHORT:
                if (n.longValue() != n.shortValue())
                    return null;
                digits = new ShortValue(n.shortValue()).toString();
                break;

            case INT:
                if (n.longValue() != n.intValue())
                    return null;
                digits = new IntValue(n.intValue()).toString();
                break;

            case LONG:
                // NumberFormat returns a Long only for results that fit a long; larger ones come
                // back as Double and are rejected.
                if (!(n instanceof Long))
                    return null;
                digits = new LongValue(n.longValue()).toString();
                break;

            case FLOAT:
                // Float and double accept any parsed number; the result is the string form of the
                // matching datatype value.
                digits = new FloatValue(n.floatValue()).toString();
                break;

            case DOUBLE:
            default:
                digits = new DoubleValue(n.doubleValue()).toString();
                break;
            }
            
        } catch (ParseException e) {
            return null;
        }

        return digits;
    }
}
