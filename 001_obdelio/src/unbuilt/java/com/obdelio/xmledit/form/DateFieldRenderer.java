/*
 * Shows and edits an XML Schema date or time value in a form field, converting between the lexical
 * form stored in the document and a locale-dependent display string. The data type string selects
 * one of eight kinds, and each kind pairs one schema parser in format with one schema builder in
 * parse. initialize runs lazily from getColumns, format or parse while dateFormat is still null,
 * and it sets the kind, the DateFormat, the time zone flag and the column count together. format
 * goes from stored text to display and falls back to the raw text; parse goes from display to
 * stored text and yields null on failure.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.GDayValue;
import com.obdelio.xml.wxs.datatype.GMonthDayValue;
import com.obdelio.xml.wxs.datatype.GMonthValue;
import com.obdelio.xml.wxs.datatype.GYearMonthValue;
import com.obdelio.xml.wxs.datatype.GYearValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFieldRenderer extends FormattedFieldRenderer
{
    public DateFieldRenderer()
    {
	super("date-field");
    }

    // Overriding
    // ----------------------------------------

    protected String getDefaultDataType()
    {
	// Any data type that initialize does not recognise also ends up as DATE.
	return "date";
    }

    private void initialize()
    {
	// Matching ignores case, so "dateTime" and "DATETIME" both give DATE_TIME; a null or
	// unrecognised data type falls through to DATE.
	if ("datetime".equalsIgnoreCase(dataType)) {
	    type = Type.DATE_TIME;
	} else if ("time".equalsIgnoreCase(dataType)) {
	    type = Type.TIME;
	} else if ("gday".equalsIgnoreCase(dataType)) {
	    type = Type.G_DAY;
	} else if ("gmonthday".equalsIgnoreCase(dataType)) {
	    type = Type.G_MONTH_DAY;
	} else if ("gmonth".equalsIgnoreCase(dataType)) {
	    type = Type.G_MONTH;
	} else if ("gyearmonth".equalsIgnoreCase(dataType)) {
	    type = Type.G_YEAR_MONTH;
	} else if ("gyear".equalsIgnoreCase(dataType)) {
	    type = Type.G_YEAR;
	} else {
	    type = Type.DATE;
	}

	// Without a pattern, date and time kinds use the locale's short styles and the partial kinds
	// use fixed numeric patterns, and time zones are always left out of parsed values.
	if (pattern == null) {
	    switch (type) {
	    case DATE_TIME:
		dateFormat = 
		    DateFormat.getDateTimeInstance(DateFormat.SHORT, 
						   DateFormat.SHORT, 
						   getLocale());
		break;
	    case TIME:
		dateFormat = 
		    DateFormat.getTimeInstance(DateFormat.SHORT, getLocale());
		break;
	    case G_DAY:
		dateFormat = new SimpleDateFormat("dd", getLocale());
		break;
	    case G_MONTH_DAY:
		dateFormat = new SimpleDateFormat("MM/dd", getLocale());
		break;
	    case G_MONTH:
		dateFormat = new SimpleDateFormat("MM", getLocale());
		break;
	    case G_YEAR_MONTH: 
		dateFormat = new SimpleDateFormat("yyyy/MM", getLocale());
		break;
	    case G_YEAR:
		dateFormat = new SimpleDateFormat("yyyy", getLocale());
		break;
	    default: // DATE 
		dateFormat = 
		    DateFormat.getDateInstance(DateFormat.SHORT, getLocale());
		break;
	    }

	    omitTimeZone = true;
	} else {
	    dateFormat = new SimpleDateFormat(pattern, getLocale());
	    // With a custom pattern, a time zone is kept only when the pattern has an unquoted z or Z;
	    // "HH:mm z" keeps it, while "HH:mm 'z'" does not.
	    omitTimeZone = !containsTimeZone(pattern);
	}

	// Strict parsing turns out-of-range input such as month 13 into a ParseException instead of
	// rolling it over into the next year.
	dateFormat.setLenient(false);

	// Integer.MAX_VALUE asks for a width fitted to the content: the length of the current date
	// once formatted, plus one; a "yyyy/MM" pattern formats to 7 characters and so gives 8
	// columns.
	if (columns == Integer.MAX_VALUE) {
	    // Width of the current date once formatted.
	    Date date = new Date();
	    columnCount = dateFormat.format(date).length() + 1; // Extra space
        } else {
	    // Zero or negative column counts fall back to 20.
	    columnCount = columns <= 0 ? 20 : columns;
	}
    }

    /**
     * A single quote toggles quoted text, while a doubled quote is a literal quote that is skipped
     * without changing state; so "yyyy 'at' HH:mm Z" returns true, but "'Zone'" returns false.
     */
    private static final boolean containsTimeZone(String pattern)
    {
	int inQuote = 0;
	int length = pattern.length();

	for (int i = 0; i < length; ++i) {
	    int c = pattern.charAt(i);

	    switch (c) {
	    case '\'':
		if ((i+1) < length && pattern.charAt(i+1) == '\'')
		    ++i;
		else if (inQuote != 0)
		    inQuote = 0;
		else 
		    inQuote = 1;
		break;
	    case 'z': case 'Z':
		if (inQuote == 0)
		    return true;
		break;
	    default:
		break;
	    }
	}

	return false;
    }

    protected int getColumns()
    {
	// Each entry point repeats this guard; dateFormat is set on every path through initialize, so
	// the setup runs once per instance.
	if (dateFormat == null)
	    initialize();

	return columnCount;
    }

    protected String format(String str)
    {
	if (dateFormat == null)
	    initialize();

	Date date = null;
	// Whitespace is collapsed first, so stored text that is padded or broken across lines still
	// parses.
	String collapsed = XMLText.collapseWhiteSpace(str);

	// Each branch swallows InvalidDataException and leaves date null.
	switch (type) {
	case DATE_TIME:
	    try {
		date = DateTimeValue.parseDateTime(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case TIME:
	    try {
		date = TimeValue.parseTime(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case G_DAY:
	    try {
		date = GDayValue.parseGDay(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case G_MONTH_DAY:
	    try {
		date = GMonthDayValue.parseGMonthDay(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case G_MONTH:
	    try {
		date = GMonthValue.parseGMonth(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case G_YEAR_MONTH:
	    try {
		date = GYearMonthValue.parseGYearMonth(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	case G_YEAR:
	    try {
		date = GYearValue.parseGYear(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	default: // DATE 
	    try {
		date = DateValue.parseDate(collapsed).toDate();
	    } catch (InvalidDataException e) {
	    }
	    break;
	}

	// Stored text that does not parse for the kind is displayed exactly as it is.
	return (date != null) ? dateFormat.format(date) : str;
    }

    protected String parse(String str)
    {
	if (dateFormat == null)
	    initialize();

	String normalized = null;
	try {
	    str = str.trim();
	    // Only surrounding whitespace is trimmed; the text must then match the strict format.
	    Date date = dateFormat.parse(str);

	    // The parsed Date is rebuilt as the schema lexical form of the kind, dropping the time
	    // zone when omitTimeZone is set; DATE_TIME, TIME and DATE use format(), while the partial
	    // kinds use toString().
	    switch (type) {
	    case DATE_TIME:
		normalized = 
		    DateTimeValue.fromDate(date, omitTimeZone, 
					   null).format();
		break;
	    case TIME:
		normalized = 
		    TimeValue.fromDate(date, omitTimeZone, 
				       null).format();
		break;
	    case G_DAY:
		normalized = 
		    GDayValue.fromDate(date, omitTimeZone, 
				       null).toString();
		break;
	    case G_MONTH_DAY:
		normalized = 
		    GMonthDayValue.fromDate(date, omitTimeZone, 
					    null).toString();
		break;
	    case G_MONTH:
		normalized = 
		    GMonthValue.fromDate(date, omitTimeZone, 
					 null).toString();
		break;
	    case G_YEAR_MONTH:
		normalized = 
		    GYearMonthValue.fromDate(date, omitTimeZone, 
					     null).toString();
		break;
	    case G_YEAR:
		normalized = 
		    GYearValue.fromDate(date, omitTimeZone, 
					null).toString();
		break;
	    default: // DATE 
		normalized = 
		    DateValue.fromDate(date, omitTimeZone, 
				       null).format();
		break;
	    }
	} catch (ParseException e) {
	}

	// Null when the display text did not parse.
	return normalized;
    }

    // Private.
    // ----------------------------------------

    private enum Type {
	/**
	 * UNSPECIFIED is only the initial value; initialize never assigns it.
	 */
	DATE_TIME, TIME, DATE, G_DAY, G_MONTH_DAY, G_MONTH, G_YEAR_MONTH, G_YEAR, UNSPECIFIED
    };

    /**
     * Also serves as the marker for whether initialize has run.
     */
    private DateFormat dateFormat = null;
    private boolean omitTimeZone = false;
    private Type type = Type.UNSPECIFIED;
    /**
     * Stays -1 until initialize sets it.
     */
    private int columnCount = -1;
}
