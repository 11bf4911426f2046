/*
 * Models the XML Schema time value, a time of day with an optional timezone. It parses text such
 * as "13:20:30.5-05:00" or converts from a java.util.Date, and stores the fields in a
 * DateTimeValue whose date is pinned to 1980-01-01. The public constructor checks each field's
 * range. parseTime turns any range failure into the same syntax error. Formatting, hashing,
 * equality and ordering all work on that shared DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

public class TimeValue extends Value
{
    private DateTimeValue dateTime;

    public static TimeValue parseTime(String s) throws InvalidDataException
    {
	// S Y N T A X -----------------------------------------------------
	// 
	// timeLexicalRep ::= hour ':' minute ':' second timezone?
	// hour   ::= dd
	// minute ::= dd
	// second ::= dd ('.' d {d})?
	// 
	// 
	// B Y   E X A M P L E -------------------------------------------------
	//
	// -----------------------------------------------------------------------
	// '13:20:00'  - 1:20 P.M. 
	// '13:20:00-05:00' - 1:20 P.M. Eastern Standard Time
	// '13:20:30.5555'  - 1:20 P.M. and 30.5555 seconds
	// '13:20:30.5555Z' - 1:20 P.M. and 30.5555 seconds, Coordinated Universal Time (UTC)
	// -----------------------------------------------------------------------

	int[] tz = new int[3];

	// The fields are read at fixed positions; for "13:20:00" offset moves 0 to 3 to 6, and the
	// seconds text starts at 6.
	int length = s.length();
	int offset = 0;

	// The colon must sit right after two hour digits, so the string needs at least three
	// characters before any digit is read.
	if ((offset + 2 < length) && (s.charAt(offset+2) == ':')) {
	    // d{2}
	    int hour = DateTimeUtil.parseInt(s, offset, offset+2);
	    offset += 3;

	    if ((offset + 2 < length) && (s.charAt(offset+2) == ':')) {
		// d{2}
		int minute = DateTimeUtil.parseInt(s, offset, offset+2);
		offset += 3;

		// Optional timezone following the seconds.
		int next = DateTimeUtil.parseTimeZone(s, offset, tz);
		// The index returned by parseTimeZone is taken as the end of the seconds text, so at least
		// two second digits must lie before it; for "13:20:00" it must be 8 or more.
		if (next < offset+2) {
		    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
			    Msg.msg("timeSyntax", s));
		}

		// d{2} ('.' d+)?
		double second = DateTimeUtil.parseDouble(s, offset, next);

		// Range errors from the constructor, such as hour 24, are reported as the same syntax
		// error as malformed text.
		try {
		    return new TimeValue(hour, minute, second,
			    tz[0], tz[1], tz[2]);
		} catch (IllegalArgumentException e) {
		    throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
			    Msg.msg("timeSyntax", s));
		}
	    } else {
		throw new InvalidDataException("cvc-datatype-valid.1.2.1",
			Msg.msg("timeSyntax", s));
	    }
        } else {
	    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
		    Msg.msg("timeSyntax", s));
	}
    }


    public TimeValue(int hour, int minute, double second, int tzSign, int tzHour, int tzMinute)
    {
	dateTime =  new DateTimeValue();
	// The date part is pinned to the same day here and in fromDate, so two times differ only in
	// their time and zone fields.
	dateTime.year = (short) 1980;
	dateTime.month = (byte) 1;
	dateTime.day = (byte) 1;

	if ((hour < 0) || (hour > 23)) {
	    throw new IllegalArgumentException("invalid hour");
	}
	if ((minute < 0) || (minute > 59)) {
	    throw new IllegalArgumentException("invalid minute");
	}
	// The upper bound is inclusive, so 60.0 passes but 60.5 is rejected.
	if ((second < 0) || (second > 60)) {
	    throw new IllegalArgumentException("invalid second");
	}

	// Only -1, 0 and 1 are accepted as the zone sign; anything else fails.
	switch (tzSign) {
	    case -1:
	    case 0:
	    case 1:
		break;
	    default:
		throw new IllegalArgumentException("invalid tzSign");
	}
	if ((tzHour < 0) || (tzHour > 23)) {
	    throw new IllegalArgumentException("invalid tzHour");
	}
	if ((tzMinute < 0) || (tzMinute > 59)) {
	    throw new IllegalArgumentException("invalid tzMinute");
	}

	// A negative zero offset is stored as a positive one.
	if ((tzSign == -1)
		&& (tzHour == 0) && (tzMinute == 0)) {
	    // Folding the sign means "-00:00" and "+00:00" produce identical stored fields.
	    tzSign = 1;
	}

	dateTime.hour = (byte) hour;
	dateTime.minute = (byte) minute;
	dateTime.second = second;
	dateTime.tzSign = (byte) tzSign;
	dateTime.tzHour = (byte) tzHour;
	dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Wraps an existing DateTimeValue without the range checks; fromDate relies on this.
     */
    private TimeValue(DateTimeValue dateTime)
    {
	this.dateTime = dateTime;
    }

    public DateTimeValue getDateTime()
    {
	return dateTime;
    }

    public Date toDate()
    {
	return dateTime.toDate();
    }

    public static TimeValue fromDate(Date date)
    {
	return fromDate(date, false);
    }

    /**
     * The time fields come from DateTimeValue.fromDate with the given useTimeZone flag, and the
     * date is then overwritten.
     */
    public static TimeValue fromDate(Date date, boolean useTimeZone)
    {
	DateTimeValue dateTime = DateTimeValue.fromDate(date, useTimeZone);

	dateTime.year = (short) 1980;
	dateTime.month = (byte) 1;
	dateTime.day = (byte) 1;

	return new TimeValue(dateTime);
    }

    public String toString()
    {
	// Uses withNormalizedTimeZone, while format() prints the zone exactly as stored.
	return format(dateTime.withNormalizedTimeZone());
    }

    public String format()
    {
	return format(dateTime);
    }

    private static String format(DateTimeValue dateTime)
    {
	StringBuilder buf = new StringBuilder();

	DateTimeUtil.appendPadded(dateTime.hour, 2, buf); 	
	buf.append(':');
	DateTimeUtil.appendPadded(dateTime.minute, 2, buf); 	
	buf.append(':');
	DateTimeUtil.appendPadded(dateTime.second, 2, buf); 	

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
	TimeValue o;

	if ((other == null) || !(other instanceof TimeValue)) {
	    return false;
	}
	o = (TimeValue) other;

	return dateTime.equals(o.dateTime);
    }

    public int compareTo(Value other)
    {
	TimeValue o;

	if ((other == null) || !(other instanceof TimeValue)) {
	    // A non-TimeValue gives -2, the same "cannot be compared" code that Value.compareTo uses.
	    return -2; // INDETERMINATE
	}
	o = (TimeValue) other;

	return dateTime.compareTo(o.dateTime);
    }
}
