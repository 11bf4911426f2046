/*
 * Holds an XML Schema dateTime as separate year-to-second fields plus an optional timezone offset,
 * and parses, formats, compares and shifts such values. parseDateTime splits the lexical form and
 * passes the parts to the validating constructor, while fromDate and toDate convert to and from
 * java.util.Date through a Calendar. add applies a DurationValue field by field with carries, and
 * withTimeZone uses it to move a value into UTC, the form that toString, hashCode and compareTo
 * work on. An unzoned value is compared with a zoned one through the ±14:00 bounds, so the result
 * can be indeterminate.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields are package-visible so that DateValue and fromDate can fill them through the no-argument
 * constructor without going through the range checks.
 */
public class DateTimeValue extends Value
{
    // year: ..., -1, 1, ... (no year 0)
    int year;
    // 1..12
    byte  month;
    // 1..31
    byte  day;
    // 0..23
    byte  hour;
    // 0..59
    byte  minute;
    // 0..60 (also include fraction of a second)
    double  second;

    // -1: timezone=-[hour]:[minute]
    //  0: local time  (no timezone)
    //  1: timezone=+[hour]:[minute] (also used for 0:0 which means UTC)
    byte  tzSign;
    /**
     * Offset magnitude, kept in 0..23 and 0..59 by the constructor; its direction is carried by
     * tzSign.
     */
    byte  tzHour;
    byte  tzMinute;

    /**
     * Leaves every field zero, which is not a valid value by itself (there is no year 0), so
     * callers in this package must set the fields before use.
     */
    DateTimeValue()
    {
    }

    /**
     * Checks each field in turn and throws IllegalArgumentException at the first one out of range.
     * The day limit comes from DateTimeUtil.lastDayOfMonth for that month and year, and second may
     * be exactly 60 but no more.
     */
    public DateTimeValue(
        int year, int month, int day,
        int hour, int minute, double second,
        int tzSign, int tzHour, int tzMinute)
    {
        if (year == 0) {
            throw new IllegalArgumentException("no year 0000");
        }

        if (!(month >= 1 && month <= 12)) {
            throw new IllegalArgumentException("invalid month");
        }

        if (!(day >= 1 && day <= DateTimeUtil.lastDayOfMonth(month, year))) {
            throw new IllegalArgumentException("invalid day");
        }

        if (!(hour >= 0 && hour <= 23)) {
            throw new IllegalArgumentException("invalid hour");
        }

        if (!(minute >= 0 && minute <= 59)) {
            throw new IllegalArgumentException("invalid minute");
        }

        if (second < 0 || second > 60) {
            throw new IllegalArgumentException("invalid second");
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

        // -00:00 is stored as +00:00 so that UTC has a single representation; compareTo compares
        // values with identical timezone fields directly, without shifting them.
        if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = 1;
        }

        this.year = year;
        this.month = (byte) month;
        this.day = (byte) day;
        this.hour = (byte) hour;
        this.minute = (byte) minute;
        this.second = second;
        this.tzSign = (byte) tzSign;
        this.tzHour = (byte) tzHour;
        this.tzMinute = (byte) tzMinute;
    }

    public int getYear()
    {
        return year;
    }

    public int getMonth()
    {
        return month;
    }

    public int getDay()
    {
        return day;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public double getSecond()
    {
        return second;
    }

    public int getTimeZoneSign()
    {
        return tzSign;
    }

    public int getTimeZoneHour()
    {
        return tzHour;
    }

    public int getTimeZoneMinute()
    {
        return tzMinute;
    }

    //--------------------------------------------------------------------
    // Low-level Java specific conversions.
    //--------------------------------------------------------------------

    public Date toDate()
    {
        DateTimeValue value;
        Calendar cal;

        // An unzoned value is read in the JVM default zone. Any other value is first shifted to
        // UTC and read in a UTC calendar, so the offset is applied exactly once.
        if (tzSign == 0) {
            value = this;
            cal = Calendar.getInstance();
        } else {
            value = withNormalizedTimeZone();
            cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        // Rounds to the nearest whole second and keeps the rest as milliseconds, which may be
        // negative: 10.7 gives s = 11 and ms = -300, and the default lenient Calendar carries that
        // back to 10.700.
        double s = Math.rint(value.second);
        int ms = (int) Math.round((value.second - s) * 1000);

        cal.set(value.year, value.month - 1, value.day,
            value.hour, value.minute, (int) s);
        cal.set(Calendar.MILLISECOND, ms);

        return cal.getTime();
    }

    public static DateTimeValue fromDate(Date date)
    {
        return fromDate(date, false);
    }

    /**
     * With tzLocal the Date is broken down in the JVM default zone and the result has no timezone.
     * Otherwise it is broken down in UTC and marked +00:00, meaning tzSign 1 with a zero offset.
     */
    public static DateTimeValue fromDate(Date date, boolean tzLocal)
    {
        Calendar cal = tzLocal ? Calendar.getInstance() : 
            Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date);

        DateTimeValue value = new DateTimeValue();

        value.year = cal.get(Calendar.YEAR);
        value.month = (byte) (cal.get(Calendar.MONTH) + 1);
        value.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
        value.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        value.minute = (byte) cal.get(Calendar.MINUTE);
        // Milliseconds become the fraction, e.g. 52 s and 250 ms give 52.25.
        value.second = cal.get(Calendar.SECOND) + (cal.get(Calendar.MILLISECOND)/1000.0);
        value.tzHour = value.tzMinute = 0;

        if (tzLocal) {
            value.tzSign = 0;
        } else {
            value.tzSign = 1;
        }

        return value;
    }

    //--------------------------------------------------------------------
    // Normalization (timezone) and addition.
    //--------------------------------------------------------------------

    public DateTimeValue withNormalizedTimeZone()
    {
        // Only a zoned value with a non-zero offset needs shifting; unzoned and UTC values are
        // returned as they are, so a caller may get this same instance back.
        if (tzSign != 0 && (tzHour != 0 || tzMinute != 0)) {
            return withTimeZone(tzSign, tzHour, tzMinute);
        } else {
            return this;
        }
    }

    /**
     * Treats this value as expressed in the specified timezone and
     * returns the equivalent value in UTC.
     */
    public DateTimeValue withTimeZone(
        int tzSign, int tzHour, int tzMinute)
    {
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

        // The offset becomes a duration that is negated for a positive zone, so 10:00 at +05:30
        // subtracts 5:30 and gives 04:30 UTC.
        DurationValue d = new DurationValue(
            0, 0, 0, tzHour, tzMinute, 0); 
        d.setNegative(tzSign == 1);

        /*
         * For tz = -c:d we are subtracting '-c:d' to
         * l.time, which means adding 'c:d' to l.time.
         */

        DateTimeValue l = add(d);
        // add copied this value's timezone fields, which no longer apply after the shift, so the
        // result is re-marked as UTC.
        l.tzSign = 1;
        l.tzHour = 0;
        l.tzMinute = 0;

        return l;
    }

    /**
     * Adds a duration to this dateTime value. Overflow and underflow
     * on the date part is expressed by incrementing or decrementing
     * the year accordingly.
     */
    public DateTimeValue add(DurationValue d)
    {
        // A negative duration flips every component, so each field below is computed as this field
        // plus sign times the duration's field.
        int sign = d.isNegative() ? -1 : 1;
        DateTimeValue r = new DateTimeValue();

        // Month.

        int mon = this.month + sign * d.getMonth();
        // Months are reduced into 1..12 with a carry into the year: 11 plus 3 gives mon 14, month
        // 2 and one extra year, while 1 minus 1 gives mon 0, month 12 and one year back.
        int month = modulo(mon, 1, 13);
        int overYears = quotient(mon, 1, 13);

        int y = this.year + sign * d.getYear() + overYears;
        r.tzSign = this.tzSign;
        r.tzHour = this.tzHour;
        r.tzMinute = this.tzMinute;

        // Seconds.

        double s = this.second + sign * d.getSecond();
        // Floor division keeps the seconds in [0, 60) and carries whole minutes, including
        // negative carries: 30.5 minus 45 is -14.5, which gives a carry of -1 and 45.5 seconds.
        int overMin = (int) fquotient(s, 60);
        r.second = s - overMin*60;

        // Minutes.

        int min = this.minute + sign * d.getMinute() + overMin;
        // Minutes and then hours carry the same way; for example, hour 23 plus 2 gives hour 1 and
        // one extra day.
        int overHour = quotient(min, 60);
        r.minute = (byte) (min - overHour*60);

        // Hours.

        int hour = this.hour + sign * d.getHour() + overHour;
        int overDays = quotient(hour, 24);
        r.hour = (byte) (hour - overDays*24);

        // The original day is clamped to the length of the target month before days are added, so
        // January 31 plus one month lands on the last day of February.
        int maxDay = maxDayInMonth(y, month);
        int day;

        if (this.day > maxDay) {
            day = maxDay;
        } else if (this.day < 1) {
            day = 1;
        } else {
            day = this.day;
        }

        int curMonth;

        day += (sign * d.getDay()) + overDays;

        // Days.

        curMonth = month;

        // Borrows from or carries into the neighbouring month one month at a time until the day
        // fits. For example, day 0 in March borrows February's length and becomes February's last
        // day.
        for (;;) {

            int overMonth = 0;

            if (day < 1) {

                day += maxDayInMonth(y, curMonth - 1);
                overMonth = -1;

            } else {

                maxDay = maxDayInMonth(y, curMonth);

                if (day > maxDay) {

                    day -= maxDay;
                    overMonth = 1;

                } else {

                    break;
                }
            }

            curMonth += overMonth;
            month = modulo(curMonth, 1, 13);
            y += quotient(curMonth, 1, 13);
            curMonth = month;
        }

        r.day = (byte) day;
        r.month = (byte) month;
        r.year = y;

        return r;
    }

    private static final double fquotient(double d1, double d2)
    {
        return Math.floor(d1 / d2);
    }

    private static final double fmodulo(double d1, double d2)
    {
        return d1 - (Math.floor(d1 / d2) * d2);
    }

    /**
     * Integer division rounded toward negative infinity for any signs, unlike Java's '/', which
     * truncates: quotient(-1, 60) is -1, not 0.
     */
    private static final int quotient(int i1, int i2)
    {
        return i1 < 0 ?
            (i2 < 0 ? (-i1)/(-i2) : -((-i1+i2-1)/i2)) :
            (i2 < 0 ? -((i1+(-i2)-1)/(-i2)) : i1/i2);
    }

    /**
     * Remainder that matches quotient and takes the sign of the divisor: modulo(-1, 60) is 59.
     */
    private static final int modulo(int i1, int i2)
    {
        return i1 - quotient(i1, i2)*i2;
    }

    /**
     * Range forms for low..high-1 shift by low, divide by the width and shift back: quotient(13,
     * 1, 13) is 1 and modulo(13, 1, 13) is 1.
     */
    private static final int quotient(int i1, int i2, int i3)
    {
        return quotient(i1 - i2, i3 - i2);
    }

    private static final int modulo(int i1, int i2, int i3)
    {
        return modulo(i1 - i2, i3 - i2) + i2;
    }

    /**
     * Accepts a month outside 1..12 and folds it into the right year first, so month 0 of 2001 is
     * read as December 2000.
     */
    private static final int maxDayInMonth(int year, int month)
    {
        year = year + quotient(month, 1, 13);
        month = modulo(month, 1, 13);

        return DateTimeUtil.lastDayOfMonth(month, year);
    }

    //--------------------------------------------------------------------
    // ValueSpace methods.
    //--------------------------------------------------------------------

    public String toString()
    {
        // Prints the value shifted to UTC, so equal instants written in different zones print
        // alike; format keeps the original offset.
        return withNormalizedTimeZone().format();
    }

    /**
     * Format without timezone normalization.
     */
    public String format()
    {
        StringBuilder b = new StringBuilder();

        // The minus sign is written first and only the magnitude goes through the padding.
        if (year < 0) {
            b.append('-');
            DateTimeUtil.appendPadded(-year, 4, b);
        } else {
            DateTimeUtil.appendPadded(year, 4, b);
        }
        b.append('-');
        DateTimeUtil.appendPadded(month, 2, b);
        b.append('-');
        DateTimeUtil.appendPadded(day, 2, b);
        b.append('T');
        DateTimeUtil.appendPadded(hour, 2, b);
        b.append(':');
        DateTimeUtil.appendPadded(minute, 2, b);
        b.append(':');
        DateTimeUtil.appendPadded(second, 2, b);
        DateTimeUtil.appendTimeZone(tzSign, tzHour, tzMinute, b);

        return b.toString();
    }

    public int hashCode()
    {
        // Hashes the UTC-normalized fields so that equal instants written with different offsets
        // hash alike; the int cast drops the fraction of a second.
        DateTimeValue thisNormalized = this.withNormalizedTimeZone();

        return (0
            ^ thisNormalized.year
            ^ thisNormalized.month
            ^ thisNormalized.day
            ^ thisNormalized.hour
            ^ thisNormalized.minute
            ^ (int) thisNormalized.second);
    }

    public boolean equals(Object other)
    {
        if (other != null && other instanceof DateTimeValue) {

            DateTimeValue that = (DateTimeValue) other;

            // Equality means a compareTo result of 0, so an indeterminate -2 between a zoned and
            // an unzoned value counts as unequal.
            return this.compareTo(that) == 0;

        } else {
            return false;
        }
    }

    /**
     * @return 1, -1, 0 or -2 (indeterminate).
     */
    public int compareTo(Value v)
    {
        if (v != null && v instanceof DateTimeValue) {

            DateTimeValue that = (DateTimeValue) v;

            // Values with identical timezone fields, including two unzoned values, take the final
            // branch and are compared field by field without shifting.
            if (this.tzSign != that.tzSign
                || this.tzHour != that.tzHour
                || this.tzMinute != that.tzMinute)
            {
                DateTimeValue a = this.withNormalizedTimeZone();
                DateTimeValue b = that.withNormalizedTimeZone();

                if ((a.tzSign == 0 && b.tzSign == 0) ||
                        (a.tzSign != 0 && b.tzSign != 0)) {
                    
                    // Both in local time (i.e. no timezones)  or both
                    // in GMT (i.e. timezones).

                    return doCompare(a, b);
                    
                } 

                // An unzoned value may stand for any offset from -14:00 to +14:00, so it is pinned
                // to both extremes. At +14:00 it gives its earliest UTC instant and at -14:00 its
                // latest, and the two are ordered only when the zoned value falls outside that
                // span.
                if (a.tzSign != 0 && b.tzSign == 0) {
                    
                    // 'a' includes a timezone (while 'b' is in local
                    // time i.e. no timezone).

                    int r = doCompare(a, b.withTimeZone(1 /* sign */, 14, 0));
                    if (r == -1) {

                        // 'a' < 'b' in the worst case.
                        // 'a' can always be < 'b'.

                        return -1;
                    }

                    r = doCompare(a, b.withTimeZone(-1 /* sign */, 14, 0));
                    if (r == 1) {

                        // 'a' > 'b' in the worst case.
                        // 'a' can always be > 'b'.

                        return 1;

                    } else {

                        // 'a' can be > or < 'b'.
                        return -2;
                    }
                    
                } else {
                    
                    // 'a' is in local-time.
                    // 'b' is in GMT.

                    int r = doCompare(a.withTimeZone(-1 /* sign */, 14, 0), b);
                    if (r == -1) {

                        // 'a' < 'b' in the worst case.
                        // 'a' can always be < 'b'.

                        return -1;
                    }

                    r = doCompare(a.withTimeZone(1 /* sign */, 14, 0), b);
                    if (r == 1) {

                        // 'a' > 'b' in the worst case.
                        // 'a' can always be > 'b'.

                        return 1;

                    } else {

                        // 'a' can be > or < 'b'.
                        return -2;
                    }
                }
                
            } else {
                
                // 'this' and 'that' in the same timezone.
                
                return doCompare(this, that);
            }

        } else {
            return -2;
        }
    }

    /**
     * Compares lexicographically from year down to second and ignores the timezone fields, so both
     * arguments must already be in the same frame.
     */
    private static final int doCompare(DateTimeValue a, DateTimeValue b)
    {
        if (a.year < b.year) {
            return -1;
        } else if (a.year > b.year) {
            return 1;
        } else if (a.month < b.month) {
            return -1;
        } else if (a.month > b.month) {
            return 1;
        } else if (a.day < b.day) {
            return -1;
        } else if (a.day > b.day) {
            return 1;
        } else if (a.hour < b.hour) {
            return -1;
        } else if (a.hour > b.hour) {
            return 1;
        } else if (a.minute < b.minute) {
            return -1;
        } else if (a.minute > b.minute) {
            return 1;
        } else if (a.second < b.second) {
            return -1;
        } else if (a.second > b.second) {
            return 1;
        } else {
            return 0;
        }
    }

    //--------------------------------------------------------------------

    public static DateTimeValue parseDateTime(String string)
        throws InvalidDataException
    {
        // Scans the text left to right, with start and limit bounding each field, e.g.
        // '2001-10-26T21:32:52.5+02:00'. Syntax failures and range errors from the constructor
        // both become the same InvalidDataException.
        int len = string.length();
        int start, limit;

        if (len == 0) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        int year, month, day; 
        int hour, minute;
        double second;

        // Year.

        start = 0;
        boolean negative = false;

        if (string.charAt(start) == '-') {
            negative = true;
            start++;
        }

        // The year runs up to the next '-' and needs at least four characters. If no '-' follows,
        // indexOf returns -1 and the check fails.
        limit = string.indexOf('-', start);

        if (!(limit >= start + 4)) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        year = DateTimeUtil.parseInt(string, start, limit);
        if (negative) {
            year = -year;
        }
        start = limit + 1;

        // Each later field must be exactly two characters followed by its separator; the bound
        // test keeps charAt inside the string.
        if (!(start + 2 < len && string.charAt(start + 2) == '-')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        // Month.

        limit = start + 2;
        month = DateTimeUtil.parseInt(string, start, limit);
        start = limit + 1;

        if (!(start + 2 < len && string.charAt(start + 2) == 'T')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        // Day.

        limit = start + 2;
        day = DateTimeUtil.parseInt(string, start, limit);
        start = limit + 1;

        if (!(start + 2 < len && string.charAt(start + 2) == ':')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        // Hour.

        limit = start + 2;
        hour = DateTimeUtil.parseInt(string, start, limit);
        start = limit + 1;

        if (!(start + 2 < len && string.charAt(start + 2) == ':')) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        // Minute.

        limit = start + 2;
        minute = DateTimeUtil.parseInt(string, start, limit);
        start = limit + 1;

        // Second and fraction of a second.

        int[] tz = new int[3];

        // parseTimeZone stores the sign, hour and minute of any trailing zone in tz and returns
        // where the seconds end. The seconds need at least two characters, fraction included.
        limit = DateTimeUtil.parseTimeZone(string, start, tz);
        if (limit < start + 2) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }

        second = DateTimeUtil.parseDouble(string, start, limit);

        try {
            return new DateTimeValue(
                year, month, day, hour, minute, second,
                tz[0], tz[1], tz[2]);

        } catch (IllegalArgumentException e) {

            throw new InvalidDataException("cvc-datatype-valid.1.2.1", 
                Msg.msg("dateTimeSyntax", string));
        }
    }
    
}
