/*
 * Holds an XML Schema gYear value by wrapping a DateTimeValue with a signed year and a time zone,
 * with month 1, day 1 and midnight as placeholders. parseGYear strips an optional leading minus,
 * requires at least four year digits and hands off to the checking public constructor, converting
 * its IllegalArgumentException into InvalidDataException. fromDate uses the private constructor
 * instead. Equality, hashing and ordering delegate to the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * A {@link Value gYear value}.
 */
public class GYearValue extends Value
{
    public static GYearValue parseGYear(String s) 
	throws InvalidDataException
    {
	// 1999+01
	// 1999-01
	// 1999Z
	// 1999

	int[] tz = new int[3];
	boolean negative = false;
	int pos = 0;

	if (s.length() == 0) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearSyntax", s));
	}

	// A leading '-' makes the year negative; the digits start after it.
	if (s.charAt(pos) == '-') {
	    negative = true;
	    ++pos;
	}

	// The year digits run from pos to the index parseTimeZone returns. The check sets only a
	// minimum of four digits, so longer years pass: "1999Z" gives 4 with pos 0.
	int posTZ = DateTimeUtil.parseTimeZone(s, pos, tz);
	if (posTZ < pos+4) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearSyntax", s));
	}

	// The magnitude is negated after parsing, so "-0044" yields -44.
	int year = DateTimeUtil.parseInt(s, pos, posTZ);
	if (negative) {
	    year = -year;
	}

	// Year 0 and bad zone parts fail in the constructor and are reported with the same syntax
	// message.
	try {
	    return new GYearValue(year, tz[0], tz[1], tz[2]);
	} catch (IllegalArgumentException e) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gYearSyntax", s));
	}
    }

// Attributes ------------------------------------------------------
    
    private DateTimeValue dateTime;

// Constructors ----------------------------------------------------

    public GYearValue(int year, int tzSign, int tzHour, int tzMinute)
    {
	// Month 1, day 1 and midnight are pinned, so instances built here differ only in year and
	// zone.
	dateTime = new DateTimeValue();
	dateTime.month = 1;
	dateTime.day = 1;
	dateTime.hour = 0;
	dateTime.minute = 0;
	dateTime.second = 0.0;

	// Year 0 is refused, so "0000" and "-0000" are both invalid.
	if (year == 0) {
	    throw new IllegalArgumentException("no year 0000");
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

	// A negative zero offset is stored as positive, so "-00:00" and "+00:00" compare equal.
	if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
	}
	
	dateTime.year = year;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    private GYearValue(DateTimeValue dateTime)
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

    public static GYearValue fromDate(Date date)
    {
	return fromDate(date, false);
    }

    /**
     * Only the year and the zone survive from the Date conversion; month, day and time are reset
     * to the placeholders. No range checks run.
     */
    public static GYearValue fromDate(Date date, boolean local)
    {
	DateTimeValue tmp = DateTimeValue.fromDate(date, local);
	tmp.month = 1;
	tmp.day = 1;
	tmp.hour = 0;
	tmp.minute = 0;
	tmp.second = 0.0;
	return new GYearValue(tmp);
    }

// java.lang.Object -------------------------------------------------------

    public String toString()
    {
	StringBuilder buf = new StringBuilder();

	// A negative year is written as '-' plus its magnitude padded to four digits, e.g. -44 becomes
	// "-0044".
	if (dateTime.year < 0) {
	    buf.append('-');
	    DateTimeUtil.appendPadded(-dateTime.year, 4, buf);
	} else {
	    DateTimeUtil.appendPadded(dateTime.year, 4, buf);
	}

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
	if (other != null && other instanceof GYearValue) {
	    GYearValue dateTime2 = (GYearValue) other;
	    return this.dateTime.equals(dateTime2.dateTime);
	} else {
	    return false;
	}
    }

// Value ------------------------------------------------------------------

    public int compareTo(Value other)
    {
	// Returns -2 without comparing when other is null or is not a GYearValue.
	if (other != null && other instanceof GYearValue) {
	    GYearValue dateTime2 = (GYearValue) other;
	    return this.dateTime.compareTo(dateTime2.dateTime);
	} else {
	    return -2;
	}
    }
}
