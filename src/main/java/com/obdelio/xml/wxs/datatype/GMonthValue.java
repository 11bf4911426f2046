/*
 * Holds an XML Schema gMonth value by wrapping a DateTimeValue that carries the month and the time
 * zone, with year 1980, day 1 and midnight as placeholders. parseGMonth checks the --MM text shape
 * and passes the numbers to the validating public constructor, turning its
 * IllegalArgumentException into InvalidDataException. fromDate goes through the unchecked private
 * constructor instead. Equality, hashing and ordering delegate to the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * A {@link Value gMonth value}.
 */
public class GMonthValue extends Value
{
    public static GMonthValue parseGMonth(String s) 
	throws InvalidDataException
    {
	// --08+01
	// --08-01
	// --08Z
	// --08

	int[] tz = new int[3];

	if (!s.startsWith("--")) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gMonthSyntax", s));
	}

	int pos = 2;

	// There is no separator to search for: the month must fill exactly the two characters between
	// "--" and the index parseTimeZone returns. For "--08-01" that index must be 4.
	int posTZ = DateTimeUtil.parseTimeZone(s, pos, tz);
	if (posTZ != pos+2) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gMonthSyntax", s));
	}

	int month = DateTimeUtil.parseInt(s, pos, posTZ);

	// A month outside 1 to 12, or a bad zone part, is reported with the same syntax message as
	// malformed text.
	try {
	    return new GMonthValue(month, tz[0], tz[1], tz[2]);
	} catch (IllegalArgumentException e) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gMonthSyntax", s));
	}
    }

// Attributes ------------------------------------------------------
    
    private DateTimeValue dateTime;

// Constructors ----------------------------------------------------

    public GMonthValue(int month, int tzSign, int tzHour, int tzMinute)
    {
	// Day 1 is pinned along with year 1980 and midnight, so only the month and the zone vary
	// between values built here.
	dateTime = new DateTimeValue();
	dateTime.year = 1980;
	dateTime.day = 1;
	dateTime.hour = 0;
	dateTime.minute = 0;
	dateTime.second = 0.0;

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

	// A zero offset written as negative is stored as positive, so "-00:00" and "+00:00" give
	// identical fields and equal values.
	if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
	}
	
	// The casts to byte are lossless after the range checks above.
	dateTime.month = (byte) month;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    private GMonthValue(DateTimeValue dateTime)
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

    public static GMonthValue fromDate(Date date)
    {
	return fromDate(date, false);
    }

    /**
     * Month and zone come from DateTimeValue.fromDate; year, day and time are reset to the same
     * placeholders the public constructor uses. No range checks are run.
     */
    public static GMonthValue fromDate(Date date, boolean local)
    {
	DateTimeValue tmp = DateTimeValue.fromDate(date, local);
	tmp.year = 1980;
	tmp.day = 1;
	tmp.hour = 0;
	tmp.minute = 0;
	tmp.second = 0.0;
	return new GMonthValue(tmp);
    }

// java.lang.Object -------------------------------------------------------

    public String toString()
    {
	// Writes "--", the month padded to two digits, and then the zone text from appendTimeZone.
	StringBuilder buf = new StringBuilder();

	buf.append("--");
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
	if (other != null && other instanceof GMonthValue) {
	    GMonthValue dateTime2 = (GMonthValue) other;
	    return this.dateTime.equals(dateTime2.dateTime);
	} else {
	    return false;
	}
    }

// Value ------------------------------------------------------------------

    public int compareTo(Value other)
    {
	// Returns -2 without comparing when other is null or is not a GMonthValue.
	if (other != null && other instanceof GMonthValue) {
	    GMonthValue dateTime2 = (GMonthValue) other;
	    return this.dateTime.compareTo(dateTime2.dateTime);
	} else {
	    return -2;
	}
    }
}
