/*
 * Represents an XML Schema date as a DateTimeValue whose time fields are zero, so comparison,
 * equality and hashing treat each date as midnight in its own timezone. parseDate reads the year,
 * month, day and an optional zone. The public constructor applies the same range checks as
 * DateTimeValue's, and fromDate cuts a converted Date down to its day. format, and so toString,
 * keeps the original offset instead of normalizing to UTC.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * Wraps a {@link DateTimeValue}.
 */
public class DateValue extends Value
{
    private DateTimeValue dateTime;

    /**
     * Reads the year and month the same way as DateTimeValue.parseDateTime; the day comes directly
     * before any timezone, e.g. '2002-10-10-05:00' gives day 10 and zone -05:00.
     */
    public static DateValue parseDate(String string)
        throws InvalidDataException
    {
        int len = string.length();
        int start, limit;

        if (len == 0) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateSyntax", string));
        }

        int year, month, day; 

        start = 0;
        boolean negative = false;

        if (string.charAt(start) == '-') {
            negative = true;
            start++;
        }

        limit = string.indexOf('-', start);

        if (!(limit >= start + 4)) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateSyntax", string));
        }

        year = DateTimeUtil.parseInt(string, start, limit);
        if (negative) {
            year = -year;
        }
        start = limit + 1;

        if (!(start + 2 < len && string.charAt(start + 2) == '-')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateSyntax", string));
        }

        // Month.

        limit = start + 2;
        month = DateTimeUtil.parseInt(string, start, limit);
        start = limit + 1;

        // Timezone.

        int[] tz = new int[3];

        limit = DateTimeUtil.parseTimeZone(string, start, tz);
        // The day must span exactly two characters, so a day of one or three digits fails here.
        if (limit != start + 2) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateSyntax", string));
        }

        day = DateTimeUtil.parseInt(string, start, limit);

        try {
            return new DateValue(
                year, month, day, tz[0], tz[1], tz[2]);

        } catch (IllegalArgumentException e) {

            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateSyntax", string));
        }
    }

    public DateValue(
        int year, int month, int day, int tzSign, int tzHour, int tzMinute)
    {
        // The time fields are zeroed first so the wrapped value always denotes midnight; a failed
        // check throws before the date fields are set.
        dateTime = new DateTimeValue();
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0.0;

        if (year == 0) {
            throw new IllegalArgumentException("no year 0000");
        }

        if (!(month >= 1 && month <= 12)) {
            throw new IllegalArgumentException("invalid month");
        }

        if (!(day >= 1 && day <= DateTimeUtil.lastDayOfMonth(month, year))) {
            throw new IllegalArgumentException("invalid day");
        }

        switch (tzSign) {
        case -1:
        case 0:
        case 1:
            break;

        default:
            throw new IllegalArgumentException("invalid tzSign");
        }

        if (!(tzHour >= 0 && tzHour <= 23)) {
            throw new IllegalArgumentException("invalid tzHour");
        }

        if (!(tzMinute >= 0 && tzMinute <= 59)) {
            throw new IllegalArgumentException("invalid tzMinute");
        }

        // -00:00 becomes +00:00, as in DateTimeValue, so that UTC dates with either sign compare
        // by fields.
        if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = 1;
        }

        dateTime.year = year;
        dateTime.month = (byte) month;
        dateTime.day = (byte) day;
        dateTime.tzSign = (byte) tzSign;
        dateTime.tzHour = (byte) tzHour;
        dateTime.tzMinute = (byte) tzMinute;
    }

    private DateValue(DateTimeValue dateTime)
    {
        this.dateTime = dateTime;
    }

    public DateTimeValue getDateTime()
    {
        return dateTime;
    }

    //--------------------------------------------------------------------
    // Low-level Java specific conversions.
    //--------------------------------------------------------------------

    public Date toDate()
    {
        // toDate(xsd:date) == toDate(xsd:dateTime[0:00:00])

        return dateTime.toDate();
    }

    public static DateValue fromDate(Date date)
    {
        return fromDate(date, false);
    }

    /**
     * The day is taken in UTC, or in the JVM default zone when tzLocal is set: an instant at 23:00
     * UTC on the 5th gives the 5th even if the local date is already the 6th.
     */
    public static DateValue fromDate(Date date, boolean tzLocal)
    {
        DateTimeValue dateTime = DateTimeValue.fromDate(date, tzLocal);
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0.0;

        return new DateValue(dateTime);
    }

    //--------------------------------------------------------------------
    // ValueSpace methods.
    //--------------------------------------------------------------------

    public String toString()
    {
        return format();
    }

    public String format()
    {
        // Writes year, month, day and the stored offset without shifting to UTC, unlike
        // DateTimeValue.toString.
        StringBuilder b = new StringBuilder();

        if (dateTime.year < 0) {
            b.append('-');
            DateTimeUtil.appendPadded(-dateTime.year, 4, b);
        } else {
            DateTimeUtil.appendPadded(dateTime.year, 4, b);
        }
        b.append('-');
        DateTimeUtil.appendPadded(dateTime.month, 2, b);
        b.append('-');
        DateTimeUtil.appendPadded(dateTime.day, 2, b);
        DateTimeUtil.appendTimeZone(
            dateTime.tzSign, dateTime.tzHour, dateTime.tzMinute, b);

        return b.toString();
    }

    public int hashCode()
    {
        return dateTime.hashCode();
    }

    public boolean equals(Object other)
    {
        // Only another DateValue can be equal; a DateTimeValue at the same midnight is not.
        if (other != null && other instanceof DateValue) {

            DateValue that = (DateValue) other;

            return this.dateTime.equals(that.dateTime);

        } else {
            return false;
        }
    }

    /**
     * @return 1, -1, 0 or -2 (indeterminate).
     */
    public int compareTo(Value v)
    {
        if (v != null && v instanceof DateValue) {

            DateValue that = (DateValue) v;

            // Delegates to the midnight values, so a zoned and an unzoned date can still give the
            // indeterminate -2.
            return this.dateTime.compareTo(that.dateTime);

        } else {
            return -2;
        }
    }

}
