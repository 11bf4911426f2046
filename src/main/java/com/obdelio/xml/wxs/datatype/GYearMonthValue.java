/*
 * Holds an XML Schema gYearMonth value by wrapping a DateTimeValue with a signed year, a month and
 * a time zone, with day 1 and midnight as placeholders. parseGYearMonth splits the text at the
 * year-month hyphen and validates the shape. The public constructor checks the ranges and the
 * parser maps its IllegalArgumentException to InvalidDataException. fromDate uses the private
 * constructor without those checks. Equality, hashing and ordering delegate to the wrapped
 * DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * A {@link Value gYearMonth value}.
 */
public class GYearMonthValue extends Value
{
    public static GYearMonthValue parseGYearMonth(String s) 
	throws InvalidDataException
    {
	// 1999-02+01
	// 1999-02-01
	// 1999-02Z
	// 1999-02

	int[] tz = new int[3];
	boolean negative = false;
	int pos = 0;

	// Checked first, because charAt(0) below would throw StringIndexOutOfBoundsException on an
	// empty string.
	if (s.length() == 0) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearMonthSyntax", s));
	}

	// A leading '-' marks a negative year and is skipped, so the hyphen search below finds the
	// year-month separator.
	if (s.charAt(pos) == '-') {
	    negative = true;
	    ++pos;
	}

	// The first hyphen after the year must leave at least four year digits. indexOf gives -1 when
	// there is none, which is below pos+4 and also refused. "1999-02" gives 4; "-0044-03" gives 5,
	// with pos at 1.
	int posMinus = s.indexOf('-', pos);
	if (posMinus < pos+4) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearMonthSyntax", s));
	}

	int year = DateTimeUtil.parseInt(s, pos, posMinus);
	// The sign is applied after the digits are parsed, so "-0044" becomes -44.
	if (negative) {
	    year = -year;
	}

	pos = posMinus+1;

	// The month must be exactly two digits ending where parseTimeZone reports. For "1999-02Z", pos
	// is 5 and the result must be 7.
	int posTZ = DateTimeUtil.parseTimeZone(s, pos, tz);
	if (posTZ != pos+2) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearMonthSyntax", s));
	}

	int month = DateTimeUtil.parseInt(s, pos, posTZ);

	// Year 0, a month out of range or a bad zone part are all reported as a syntax error.
	try {
	    return new GYearMonthValue(year, month, tz[0], tz[1], tz[2]);
	} catch (IllegalArgumentException e) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearMonthSyntax", s));
	}
    }

// Attributes ------------------------------------------------------
    
    private DateTimeValue dateTime;

// Constructors ----------------------------------------------------

    public GYearMonthValue(int year, int month, int tzSign, int tzHour, 
	int tzMinute)
    {
	// Day 1 and midnight are fixed placeholders; only year, month and zone vary.
	dateTime = new DateTimeValue();
	dateTime.day = 1;
	dateTime.hour = 0;
	dateTime.minute = 0;
	dateTime.second = 0.0;

	// Year 0 is refused whether it is written "0000" or "-0000", since both parse to 0.
	if (year == 0) {
	    throw new IllegalArgumentException("no year 0000");
	}
	
	if (month < 1 || month > 12) {
	    throw new IllegalArgumentException("invalid month");
	}

	switch (tzSign) {
	case 0:
	case -1:
	case 1:
	    break;
	default:
	    throw new IllegalArgumentException("invalid tzSign");
	}
	
	if (tzHour < 0 || tzHour > 23) {
	    throw new IllegalArgumentException("invalid tzHour");
	}

	if (tzMinute < 0 || tzMinute > 59) {
	    throw new IllegalArgumentException("invalid tzMinute");
	}

	// A negative zero offset is normalised to positive, so both spellings of a zero offset give
	// equal values.
	if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
	}
	
	dateTime.year = year;
	dateTime.month = (byte) month;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    private GYearMonthValue(DateTimeValue dateTime)
    {
	this.dateTime = dateTime;
    }

// Public --------------------------------------------------------------

    public DateTimeValue getDateTime()
    {
	return dateTime;
    }

    public Date toDate()
    {
	return dateTime.toDate();
    }

    public static GYearMonthValue fromDate(Date date)
    {
	return fromDate(date, false);
    }

    /**
     * Year, month and zone come from the Date conversion, and the day and time are reset to the
     * placeholders. local defaults to false in the one-argument form.
     */
    public static GYearMonthValue fromDate(Date date, boolean local)
    {
	DateTimeValue tmp = DateTimeValue.fromDate(date, local);
	tmp.day = 1;
	tmp.hour = 0;
	tmp.minute = 0;
	tmp.second = 0.0;
	return new GYearMonthValue(tmp);
    }

// java.lang.Object -------------------------------------------------------

    public String toString()
    {
	StringBuilder buf = new StringBuilder();

	// A negative year is written as '-' plus its padded magnitude, so -44 becomes "-0044" and the
	// sign never counts toward the four-digit padding.
	if (dateTime.year < 0) {
	    buf.append('-');
	    DateTimeUtil.appendPadded(-dateTime.year, 4, buf);
	} else {
	    DateTimeUtil.appendPadded(dateTime.year, 4, buf);
	}

	buf.append('-');
	DateTimeUtil.appendPadded(dateTime.month, 2, buf);
	DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour, 
	    dateTime.tzMinute, buf);
	
	return buf.toString();
    }

    public int hashCode()
    {
	return dateTime.hashCode();
    }

    public boolean equals(Object other)
    {
	if (other != null && other instanceof GYearMonthValue) {
	    GYearMonthValue dateTime2 = (GYearMonthValue) other;
	    return this.dateTime.equals(dateTime2.dateTime);
	} else {
	    return false;
	}
    }

// Value ------------------------------------------------------------------

    public int compareTo(Value other)
    {
	// Returns -2 without comparing when other is null or is not a GYearMonthValue.
	if (other != null && other instanceof GYearMonthValue) {
	    GYearMonthValue dateTime2 = (GYearMonthValue) other;
	    return this.dateTime.compareTo(dateTime2.dateTime);
	} else {
	    return -2;
	}
    }
}
