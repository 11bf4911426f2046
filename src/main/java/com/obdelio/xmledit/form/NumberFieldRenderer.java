/*
 * Converts between the stored lexical form of a numeric value and a locale-formatted display
 * string. The first call to getColumns, format or parse reads dataType and pattern to choose the
 * numeric type and a NumberFormat. format parses the stored text by XML Schema datatype rules,
 * then formats it. parse reads user text with the NumberFormat and writes it back in datatype
 * form. Any value that cannot be converted is passed through unchanged.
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
    /**
     * Used when no data type is given. initialize also maps any unrecognized name to DOUBLE.
     */
    protected String getDefaultDataType()
    {
        return "double";
    }

    protected int getColumns()
    {
        // A null numberFormat means initialize has not run yet, so numberFormat, type and
        // columnCount are not ready.
        if(numberFormat == null) {
            initialize();
        }

        return columnCount;
    }

    protected String format(String value)
    {
        if(numberFormat == null) {
            initialize();
        }

	// Collapses whitespace before parsing, so leading and trailing spaces do not make a value
	// invalid.
	String collapsed = XMLText.collapseWhiteSpace(value);

	// success1 marks a floating-point result in d, and success2 marks an integer result in l. At
	// most one is set.
	boolean success1 = false;
	double d = 0;

	boolean success2 = false;
	long l = 0;

        switch(type)
        {
        case BYTE:
	    try {
		ByteValue b = ByteValue.parseByte(collapsed);
		l = (long)b.getByte();
		success2 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;

        case SHORT:
	    try {
		ShortValue s = ShortValue.parseShort(collapsed);
		l = (long)s.getShort();
		success2 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;

	case INT:
	    try {
		IntValue i = IntValue.parseInt(collapsed);
		l = (long)i.getInt();
		success2 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;

	case LONG:
	    try {
		LongValue i = LongValue.parseLong(collapsed);
		l = i.getLong();
		success2 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;

	case FLOAT:
	    try {
		FloatValue f = FloatValue.parseFloat(collapsed);
		d = (double)f.getFloat();
		success1 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;

	case DOUBLE:
	default:
	    try {
		DoubleValue dbl = DoubleValue.parseDouble(collapsed);
		d = dbl.getDouble();
		success1 = true;
	    } catch(InvalidDataException e) {
	    }
	    break;
        }

        String text;

	// If the stored text is not a valid value of the type, the original, uncollapsed string is
	// shown as is.
	if(success1) {
	    text = numberFormat.format(d);
	} else if(success2) {
	    text = numberFormat.format(l);
	} else {
	    text = value;
	}

	return text;
    }

    /**
     * The reverse of format. Example: for INT, a display text of "1,234" in an English locale
     * parses to 1234 and is stored as the IntValue form.
     */
    protected String parse(String text)
    {
        if(numberFormat == null) {
            initialize();
        }

        String newValue = text;

        try {
            // If the text does not parse, the catch below keeps the text as typed.
            Number number = numberFormat.parse(text.trim());

            switch(type)
            {
            case BYTE:
                // Out-of-range input, e.g. 300, is not narrowed: the text is kept as typed.
                if (number.longValue() == number.byteValue())
                    newValue = new ByteValue(number.byteValue()).toString();
                break;

            case SHORT:
                // Same narrowing check as BYTE: a value outside the short range keeps the typed
                // text.
                if (number.longValue() == number.shortValue())
                    newValue = new ShortValue(number.shortValue()).toString();
                break;

            case INT:
                if (number.longValue() == number.intValue())
                    newValue = new IntValue(number.intValue()).toString();
                break;

            case LONG:
                // NumberFormat returns a Double when the value does not fit in a long, so only
                // Long results are converted.
                if (number instanceof Long)
                    newValue = new LongValue(number.longValue()).toString();
                break;

            case FLOAT:
                newValue = new FloatValue(number.floatValue()).toString();
                break;

            case DOUBLE:
            default:
                newValue = new DoubleValue(number.doubleValue()).toString();
                break;
            }
        } catch(ParseException e) {
        }

        return newValue;
    }

    // implementation --------------------------------------------------------

    private enum Type
    {
        BYTE, SHORT, INT, LONG, // integer types
        FLOAT, DOUBLE, // floating-point types
        UNSPECIFIED;

        /**
         * Decides whether parsing stops at the decimal separator and which kind of default
         * NumberFormat is used.
         */
        public boolean isInteger()
        {
            switch(this)
            {
            case BYTE: /*FALLTHRU*/
            case SHORT: /*FALLTHRU*/
            case INT: /*FALLTHRU*/
            case LONG:
                return true;

            default: // float, double, unspecified
                return false;
            }
        }
    }

    private NumberFormat numberFormat = null; // initialize() does the job
    private Type type = Type.UNSPECIFIED; // initialize() does the job
    private int columnCount = -1; // initialize() does the job

    /**
     * Reads dataType case-insensitively. Example: "Int" becomes INT, while "decimal" falls back to
     * DOUBLE.
     */
    private void initialize()
    {
	if("byte".equalsIgnoreCase(dataType)) {
	    type = Type.BYTE;
	} else if("short".equalsIgnoreCase(dataType)) {
	    type = Type.SHORT;
        } else if("int".equalsIgnoreCase(dataType)) {
	    type = Type.INT;
        } else if("long".equalsIgnoreCase(dataType)) {
	    type = Type.LONG;
        } else if("float".equalsIgnoreCase(dataType)) {
	    type = Type.FLOAT;
        } else if("double".equalsIgnoreCase(dataType)) {
	    type = Type.DOUBLE;
        } else {
	    type = Type.DOUBLE;
	}

        // Without a pattern, the locale's integer or general number format is used. With one, a
        // DecimalFormat uses the pattern and the locale's symbols.
        if(pattern == null) {
            switch(type)
            {
            case BYTE: /*FALLTHRU*/
            case SHORT: /*FALLTHRU*/
            case INT: /*FALLTHRU*/
            case LONG:
                numberFormat = NumberFormat.getIntegerInstance(getLocale());
                break;

            default:
                numberFormat = NumberFormat.getNumberInstance(getLocale());
                break;
            }
        } else {
            numberFormat = new DecimalFormat(pattern, 
                      new DecimalFormatSymbols(getLocale()));
        }

	// For integer types, parsing stops at the decimal separator, so "3.7" parses as 3.
	numberFormat.setParseIntegerOnly(type.isInteger());

	// When columns is Integer.MAX_VALUE, the width comes from the type: a fixed size or the
	// formatted length of zero, whichever is larger.
	if(columns == Integer.MAX_VALUE) {
	    int chars1 = 4;
	    int chars2 = -1;

            switch(type)
            {
            case BYTE:
                chars1 = 5;
                chars2 = numberFormat.format((long)0).length();
                break;

            case SHORT:
                chars1 = 8;
                chars2 = numberFormat.format((long)0).length();
                break;

            case INT:
                chars1 = 12;
                chars2 = numberFormat.format((long)0).length();
                break;

            case LONG:
                chars1 = 20;
                chars2 = numberFormat.format((long)0).length();
                break;

            case FLOAT:
                chars1 = 20;
                chars2 = numberFormat.format((double)0).length();
                break;

            case DOUBLE:
            default:
                chars1 = 20;
                chars2 = numberFormat.format((double)0).length();
                break;
            }

	    // Example: INT with the default integer format gives max(12, length of "0") = 12.
	    columnCount = Math.max(chars1, chars2);
        } else {
            // A nonpositive columns value falls back to 20.
            columnCount = (columns <= 0) ? 20 : columns;
        }
    }
}
