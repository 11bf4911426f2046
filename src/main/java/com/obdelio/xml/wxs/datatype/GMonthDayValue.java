/*
 * Holds an XML Schema gMonthDay value by wrapping a DateTimeValue that carries the month, the day
 * and the time zone, with the year pinned to 1980 and the time set to midnight. parseGMonthDay
 * checks the --MM-DD text shape and passes the numbers to the validating public constructor, which
 * reports range errors as IllegalArgumentException; the parser turns those into
 * InvalidDataException. fromDate builds the wrapped value from a Date and uses the private
 * constructor, which skips those checks. Equality, hashing and ordering all delegate to the
 * wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * A {@link Value gMonthDay value}.
 */
public class GMonthDayValue extends Value
{
    public static GMonthDayValue parseGMonthDay(String s) 
	throws InvalidDataException
    {
	// --08-08+01
	// --08-08-01
	// --08-08Z
	// --08-08
	int[] tz = new int[3];

	if (!s.startsWith("--")) {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gMonthDaySyntax", s));
	}

	int length = s.length();
	int pos = 2;

	// Requires a hyphen right after two month digits: "--08-08Z" has '-' at index 4. A string of
	// four characters or fewer, such as "--08", falls to the else branch and is rejected.
	if (pos+2 < length && s.charAt(pos+2) == '-') {
	    int month = DateTimeUtil.parseInt(s, pos, pos+2);
	    pos += 3;
	    
	    // parseInt reads the day from pos up to the index parseTimeZone returns, so the day must
	    // be exactly two digits. For "--08-08Z", pos is 5 and the result must be 7.
	    int posTZ = DateTimeUtil.parseTimeZone(s, pos, tz);
	    if (posTZ != pos+2) {
		throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		    Msg.msg("gMonthDaySyntax", s));
	    }

	    int day = DateTimeUtil.parseInt(s, pos, posTZ);

	    // Range errors found by the constructor, such as month 13 or day 31 in April, are reported
	    // with the same syntax message as malformed text.
	    try {
		return new GMonthDayValue(month, day, tz[0], tz[1], tz[2]);
	    } catch (IllegalArgumentException e) {
		throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		    Msg.msg("gMonthDaySyntax", s));
	    }
	} else {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		Msg.msg("gMonthDaySyntax", s));
	}
    }

// Attributes ------------------------------------------------------
    
    private DateTimeValue dateTime;

// Constructors ----------------------------------------------------

    public GMonthDayValue(int month, int day, int tzSign, int tzHour, 
	int tzMinute)
    {
	// Year and time get placeholders before any check. 1980 is a leap year, so lastDayOfMonth is
	// asked about a year in which February has 29 days.
	dateTime = new DateTimeValue();
	dateTime.year = 1980;
	dateTime.hour = 0;
	dateTime.minute = 0;
	dateTime.second = 0.0;

	if (month < 1 || month > 12) {
	    throw new IllegalArgumentException("invalid month");
	}

	if (day < 1 || day > DateTimeUtil.lastDayOfMonth(month, dateTime.year)) 
	{
	    throw new IllegalArgumentException("invalid day");
	}

	// Only 0, -1 and 1 pass as a sign; the hour and minute ranges are checked separately below.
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

	// A negative zero offset is stored as positive, so "-00:00" and "+00:00" produce identical
	// fields and therefore equal values.
	if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
	    tzSign = 1;
	}
	
	// The byte casts cannot truncate, because every value has been range-checked above.
	dateTime.month = (byte) month;
	dateTime.day = (byte) day;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Used only by fromDate; stores the given DateTimeValue as it is, without the public
     * constructor's range checks.
     */
    private GMonthDayValue(DateTimeValue dateTime)
    {
	this.dateTime = dateTime;
    }

// Public --------------------------------------------------------------

    public DateTimeValue getDateTime()
    {
	// Returns the wrapped instance itself, not a copy; writing to its fields changes this value
	// and its hash code.
	return dateTime;
    }

    public Date toDate()
    {
	return dateTime.toDate();
    }

    public static GMonthDayValue fromDate(Date date)
    {
	return fromDate(date, false);
    }

    /**
     * local goes straight to DateTimeValue.fromDate, and the one-argument form passes false.
     * Month, day and zone come from that conversion; year and time are overwritten with the
     * constructor's placeholders.
     */
    public static GMonthDayValue fromDate(Date date, boolean local)
    {
	DateTimeValue tmp = DateTimeValue.fromDate(date, local);
	tmp.year = 1980;
	tmp.hour = 0;
	tmp.minute = 0;
	tmp.second = 0.0;
	return new GMonthDayValue(tmp);
    }

// java.lang.Object -------------------------------------------------------

    public String toString()
    {
	// Writes --MM-DD with both parts padded to two digits, followed by whatever appendTimeZone
	// produces for the stored sign, hour and minute.
	StringBuilder buf = new StringBuilder();

	buf.append("--");
	DateTimeUtil.appendPadded(dateTime.month, 2, buf);
	buf.append('-');
	DateTimeUtil.appendPadded(dateTime.day, 2, buf);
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
	if (other != null && other instanceof GMonthDayValue) {
	    GMonthDayValue dateTime2 = (GMonthDayValue) other;
	    return this.dateTime.equals(dateTime2.dateTime);
	} else {
	    return false;
	}
    }

// Value ------------------------------------------------------------------

    public int compareTo(Value other)
    {
	// Returns -2 without comparing when other is null or is not a GMonthDayValue.
	if (other != null && other instanceof GMonthDayValue) {
	    GMonthDayValue dateTime2 = (GMonthDayValue) other;
	    return this.dateTime.compareTo(dateTime2.dateTime);
	} else {
	    return -2;
	}
    }
}
