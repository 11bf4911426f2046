/*
 * Formats and parses the text of a numeric field for one of six types chosen from dataType,
 * converting between the XML Schema lexical form of a number and a locale-aware display form.
 * initialize runs lazily on the first call to getColumns, format or parse, and sets the type, the
 * NumberFormat and the column count. format turns stored text into display text, and parse turns
 * typed text back into stored text. Text that cannot be read is returned unchanged in both
 * directions.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.ByteValue;
import com.obdelio.xmledit.xsd.datatype.DoubleValue;
import com.obdelio.xmledit.xsd.datatype.FloatValue;
import com.obdelio.xmledit.xsd.datatype.IntValue;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.LongValue;
import com.obdelio.xmledit.xsd.datatype.ShortValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

final public class NumberFieldRenderer extends FormattedFieldRenderer
{
    private static final int BYTE = 0;
    private static final int SHORT = 1;
    private static final int INT = 2;
    private static final int LONG = 3;
    private static final int FLOAT = 4;
    private static final int DOUBLE = 5;

    /**
     * Stays null until initialize runs; every entry point checks it to trigger initialization.
     */
    private NumberFormat numberFormat = null;
    private int type = -1;
    private int columnCount = -1;

    public NumberFieldRenderer()
    {
    }

    protected String getDefaultDataType()
    {
        return "double";
    }

    private void initialize()
    {
        // Matched without regard to case; any other or null dataType falls back to DOUBLE.
        if ("byte".equalsIgnoreCase(dataType)) {
            type = BYTE;
        } else if ("short".equalsIgnoreCase(dataType)) {
            type = SHORT;
        } else if ("int".equalsIgnoreCase(dataType)) {
            type = INT;
        } else if ("long".equalsIgnoreCase(dataType)) {
            type = LONG;
        } else if ("float".equalsIgnoreCase(dataType)) {
            type = FLOAT;
        } else {
            type = DOUBLE;
        }

        Locale locale = getLocale();

        // With no pattern, integer types get the locale's integer format and float and double get
        // the locale's number format; a pattern is applied with the locale's symbols.
        if (pattern == null) {
            switch (type) {
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
                numberFormat = NumberFormat.getIntegerInstance(locale);
                break;
            case FLOAT:
            case DOUBLE:
            default:
                numberFormat = NumberFormat.getNumberInstance(locale);
                break;
            }
        } else {
            numberFormat = new DecimalFormat(
                pattern, new DecimalFormatSymbols(locale));
        }

        // Integer types stop parsing at a decimal separator.
        numberFormat.setParseIntegerOnly(type >= BYTE && type <= LONG);

        // When columns is Integer.MAX_VALUE, the width is the larger of a per-type maximum and the
        // length of zero as formatted; for example, INT with pattern "0.000" gives max(12, 5) =
        // 12. Any other value is used as given, with 20 for zero or a negative value.
        if (columns == Integer.MAX_VALUE) {
            int maxLen;
            int formatLen;

            switch (type) {
            case BYTE:
                maxLen = 5; // negative 4
                formatLen = numberFormat.format(0L).length();
                break;
            case SHORT:
                maxLen = 8; // negative 6 
                formatLen = numberFormat.format(0L).length();
                break;
            case INT:
                maxLen = 12; // negative 11
                formatLen = numberFormat.format(0L).length();
                break;
            case LONG:
                maxLen = 20; // negative 20
                formatLen = numberFormat.format(0L).length();
                break;
            case FLOAT:
            case DOUBLE:
            default:
                maxLen = 20;
                formatLen = numberFormat.format(0.0).length();
                break;
            }

            columnCount = Math.max(maxLen, formatLen);
        } else {
            columnCount = columns <= 0 ? 20 : columns;
        }
    }

    protected int getColumns()
    {
        if (numberFormat == null) {
            initialize();
        }

        return columnCount;
    }

    protected String format(String text)
    {
        if (numberFormat == null) {
            initialize();
        }

        // Whitespace is collapsed before the XML Schema parse, but if that parse fails the
        // original text is returned as it came in.
        String value = XMLUtil.collapseWhiteSpace(text);

        double doubl = 0.0;
        boolean isDouble = false;
        long lng = 0;
        boolean isLong = false;

        // Parses the stored text with the datatype class for the type; an InvalidDataException
        // leaves both flags false.
        switch (type) {
        case BYTE:
            try {
                lng = ByteValue.parseByte(value).getByte();
                isLong = true;
            } catch (InvalidDataException e) {
            }
            break;
        case SHORT:
            try {
                lng = ShortValue.parseShort(value).getShort();
                isLong = true;
            } catch (InvalidDataException e) {
            }
            break;
        case INT:
            try {
                lng = IntValue.parseInt(value).getInt();
                isLong = true;
            } catch (InvalidDataException e) {
            }
            break;
        case LONG:
            try {
                lng = LongValue.parseLong(value).getLong();
                isLong = true;
            } catch (InvalidDataException e) {
            }
            break;
        case FLOAT:
            try {
                // The float is widened to double, so one format call serves both float and double.
                doubl = FloatValue.parseFloat(value).getFloat();
                isDouble = true;
            } catch (InvalidDataException e) {
            }
            break;
        case DOUBLE:
        default:
            try {
                doubl = DoubleValue.parseDouble(value).getDouble();
                isDouble = true;
            } catch (InvalidDataException e) {
            }
            break;
        }

        String formatted;

        if (isDouble) {
            formatted = numberFormat.format(doubl);
        } else if (isLong) {
            formatted = numberFormat.format(lng);
        } else {
            // unparsable

            formatted = text;
        }

        return formatted;
    }

    protected String parse(String text)
    {
        if (numberFormat == null) {
            initialize();
        }

        // Starts as the typed text, which is returned when the locale parse throws a
        // ParseException or the range check fails.
        String formatted = text;

        try {
            // Parses the trimmed display text with the locale format, then rewrites the number in
            // its datatype's lexical form through toString.
            Number nbr = numberFormat.parse(text.trim());

            switch (type) {
            case BYTE:
                // Out-of-range numbers, e.g. 300 as a byte, are not narrowed: the text is kept.
                if (nbr.longValue() == nbr.byteValue())
                    formatted = new ByteValue(nbr.byteValue()).toString();
                break;
            case SHORT:
                if (nbr.longValue() == nbr.shortValue())
                    formatted = new ShortValue(nbr.shortValue()).toString();
                break;
            case INT:
                if (nbr.longValue() == nbr.intValue())
                    formatted = new IntValue(nbr.intValue()).toString();
                break;
            case LONG:
                // LONG, FLOAT and DOUBLE have no range check here.
                formatted = new LongValue(nbr.longValue()).toString();
                break;
            case FLOAT:
                formatted = new FloatValue(nbr.floatValue()).toString();
                break;
            default:
            case DOUBLE:
                formatted = new DoubleValue(nbr.doubleValue()).toString();
                break;
            }
        } catch (ParseException e) {
        }

        return formatted;
    }
}
