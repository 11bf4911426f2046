/*
 * Shows and edits numbers in a formatted text field. The stored XML Schema lexical form is turned
 * into locale-formatted text for display, and typed text is turned back into the schema form. A
 * NumberFormat and a column width are built lazily by initialize, on the first call to getColumns,
 * format or parse, from the inherited dataType, pattern and columns settings. Text that cannot be
 * converted in either direction is passed through unchanged.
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

/**
Renders a number field. Supported data types are <code>byte</code>, 
<code>short</code>, <code>int</code>, <code>long</code>, <code>float</code> 
and <code>double</code>. The default data type is <code>double</code>.
*/
public final class NumberFieldRenderer
	extends FormattedFieldRenderer
{
	/**
	 * Null until initialize runs; each entry point checks it to trigger that one-time setup.
	 */
	private NumberFormat numberFormat = null;
	private NumberType numberType = NumberType.UNSPECIFIED;
	private int columnCount = -1;

	// Formatted field -------------------------------------------------------

	@Override
	protected String getDefaultDataType()
	{
		return "double";
	}

	private void initialize()
	{
		// fromString returns null for null or unrecognized names, which is why the fallback below
		// is needed.
		numberType = NumberType.fromString(dataType);
		if (numberType == null)
			numberType = NumberType.DOUBLE; // Fallback.
		
		if (pattern == null)
		{
			switch (numberType)
			{
			case BYTE:
			case SHORT:
			case INT:
			case LONG:
				numberFormat = NumberFormat.getIntegerInstance(getLocale());
				break;

			case FLOAT:
			case DOUBLE:
			case UNSPECIFIED: // not reachable
			default:
				numberFormat = NumberFormat.getNumberInstance(getLocale());
				break;
			}
		}
		else
		{
			numberFormat = new DecimalFormat(pattern, 
				new DecimalFormatSymbols(
					getLocale()));
		}

		// Integer types stop parsing at the decimal separator, so typing 12.7 in an int field
		// yields 12.
		numberFormat.setParseIntegerOnly(numberType.isInteger());

		// If "columns" was not explicitly defined, compute a reasonable width.
		if (columns == Integer.MAX_VALUE)
		{
			int colCount1, colCount2;

			switch (numberType)
			{
			case BYTE:   
				colCount1 = 5; // "-128" 
				colCount2 = numberFormat.format(0L).length();
				break;

			case SHORT:  
				colCount1 = 8; // "-32768"
				colCount2 = numberFormat.format(0L).length();
				break;

			case INT:   
				colCount1 = 12;
				colCount2 = numberFormat.format(0L).length();
				break;

			case LONG:	
				colCount1 = 20;
				colCount2 = numberFormat.format(0L).length();
				break;

			case FLOAT:  
			case DOUBLE: 
			case UNSPECIFIED:
			default:
				colCount1 = 20; 
				colCount2 = numberFormat.format(0.0).length();
				break;
			}

			// The width is the larger of a per-type minimum and the length of zero as formatted,
			// so a pattern that makes zero wide still fits; for a double with pattern "0.000",
			// zero formats as 0.000 (5 chars) and the width stays 20.
			columnCount = Math.max(colCount1, colCount2);
		}
		else
		{
			// An explicit width of zero or less is replaced by 20.
			columnCount = (columns <= 0) ? 20 : columns;
		}
	}

	@Override
	protected int getColumns()
	{
		if (numberFormat == null)
			initialize();

		return columnCount;
	}

	@Override
	protected String format(String value)
	{
		if (numberFormat == null)
			initialize();

		// Whitespace-collapsed version of "value".
		String collapsed = XMLText.collapseWhiteSpace(value);

		double dblValue = 0.0;
		boolean isDouble = false;
		long lngValue = 0L;
		boolean isLong = false;
		
		switch (numberType)
		{
		case BYTE:
			try
			{
				lngValue = ByteValue.parseByte(collapsed).getByte();
				isLong = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;

		case SHORT:
			try
			{
				lngValue = ShortValue.parseShort(collapsed).getShort();
				isLong = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;

		case INT:
			try
			{
				lngValue = IntValue.parseInt(collapsed).getInt();
				isLong = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;

		case LONG:
			try
			{
				lngValue = LongValue.parseLong(collapsed).getLong();
				isLong = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;

		case FLOAT:
			try
			{
				dblValue = FloatValue.parseFloat(collapsed).getFloat();
				isDouble = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;

		case DOUBLE:
		case UNSPECIFIED:
		default:
			try
			{
				dblValue = DoubleValue.parseDouble(collapsed).getDouble();
				isDouble = true;
			}
			catch (InvalidDataException e)
			{
			}
			break;
		}

		// Integer types format through the long overload, and float and double through the double
		// overload; with an integer format in an English locale, int 1234567 shows as 1,234,567.
		if (isDouble)
			return numberFormat.format(dblValue);
		else if (isLong)
			return numberFormat.format(lngValue);
		else
			return value;
	}

	@Override
	protected String parse(String text)
	{
		if (numberFormat == null)
			initialize();

		String value = text;

		// If "text" cannot be parsed, it is returned as is.

		try
		{
			// Values out of range for the type, e.g. 300 for a byte, are not narrowed: "value"
			// keeps the text as is.
			Number num = numberFormat.parse(text.trim());

			// Ok, it parsed fine. But set "value" as a regular XML Schema number.

			switch (numberType)
			{
			case BYTE:
				if (num.longValue() == num.byteValue())
					value = new ByteValue(num.byteValue()).toString();
				break;

			case SHORT:
				if (num.longValue() == num.shortValue())
					value = new ShortValue(num.shortValue()).toString();
				break;

			case INT:
				if (num.longValue() == num.intValue())
					value = new IntValue(num.intValue()).toString();
				break;

			case LONG:
				// DecimalFormat returns a Long when the number fits in a long and a Double
				// otherwise, so a value beyond the long range keeps the typed text.
				if (num instanceof Long)
					value = new LongValue(num.longValue()).toString();
				break;

			case FLOAT:
				value = new FloatValue(num.floatValue()).toString();
				break;

			case DOUBLE:
			case UNSPECIFIED:
			default:
				value = new DoubleValue(num.doubleValue()).toString();
				break;
			}
		}
		catch (ParseException e)
		{
		}

		return value;
	}
}
