/*
 * Holds a schema gDay as a DateTimeValue whose year, month and time are fixed at January 1980,
 * midnight, so only the day and time zone vary. parseGDay reads the ---DD form with an optional
 * zone, the public constructor validates the parts, and fromDate builds a value from a
 * java.util.Date. Equality, hashing and ordering all delegate to the wrapped DateTimeValue.
 */
package com.obdelio.xml.wxs.datatype;

import java.util.Date;

/**
 * GDay value.<p>
 *
 * @see GDayType
 */
public class GDayValue extends Value {
    public static GDayValue parseGDay(String s) throws InvalidDataException {
        int pos, n;

        int[] info = new int[3];

        if (!s.startsWith("---")) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("gDaySyntax", s));
        }

        pos = 3;
        // The return value is used as the end of the day digits, and info receives the zone sign,
        // hours and minutes. The day must be exactly two characters, starting right after the
        // dashes.
        n = DateTimeUtil.parseTimeZone(s, pos, info);
        if (n != pos + 2) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("gDaySyntax", s));
        }

        int day = DateTimeUtil.parseInt(s, pos, n);

        // Range errors from the constructor, such as day 32 or an out-of-range zone, are reported
        // as the same syntax error.
        try {
            return new GDayValue(day, info[0], info[1], info[2]);
        } catch (IllegalArgumentException e) {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("gDaySyntax", s));
        }
    }

    public GDayValue(int day, int tzSign, int tzHour, int tzMinute) {
        this.dateTime = new DateTimeValue();
        this.dateTime.year = 1980;
        this.dateTime.month = 1;
        this.dateTime.hour = 0;
        this.dateTime.minute = 0;
        this.dateTime.second = 0d;

        // January has 31 days, so days 1 to 31 are accepted whatever the zone.
        if (day < 1 || day > DateTimeUtil.lastDayOfMonth(dateTime.month,
            dateTime.year)) {
            throw new IllegalArgumentException("invalid day");
        }

        switch (tzSign) {
        case -1:
            // Fall through...
        case 0:
            // Fall through...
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

        // A -00:00 zone is stored as +00:00 so both spellings produce equal values.
        if (tzSign == -1 && tzHour == 0 && tzMinute == 0) {
            tzSign = 1;
        }

        // The range checks above keep every stored part within byte range.
        this.dateTime.day = (byte) day;

        this.dateTime.tzSign = (byte) tzSign;
        this.dateTime.tzHour = (byte) tzHour;
        this.dateTime.tzMinute = (byte) tzMinute;
    }

    /**
     * Used by fromDate, which has already fixed the fields, so no validation is done here.
     */
    private GDayValue(DateTimeValue dateTime) {
        this.dateTime = dateTime;
    }

    public DateTimeValue getDateTime() {
        return dateTime;
    }

    public Date toDate() {
        return dateTime.toDate();
    }

    public static GDayValue fromDate(Date date) {
        return fromDate(date, false);
    }

    /**
     * Keeps the day and zone that DateTimeValue.fromDate derives, passing dst through, and
     * overwrites the other fields with the values the public constructor uses, so the result
     * compares consistently with parsed values.
     */
    public static GDayValue fromDate(Date date, boolean dst) {
        DateTimeValue dt = DateTimeValue.fromDate(date, dst);
        dt.year = 1980;
        dt.month = 1;
        dt.hour = 0;
        dt.minute = 0;
        dt.second = 0d;

        return new GDayValue(dt);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("---");
        // The day is padded to two digits, so day 5 gives ---05, and the zone text is appended
        // after it.
        DateTimeUtil.appendPadded(dateTime.day, 2, buf);

        DateTimeUtil.appendTimeZone(dateTime.tzSign, dateTime.tzHour,
            dateTime.tzMinute, buf);
        return buf.toString();
    }

    public int hashCode() {
        return dateTime.hashCode();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof GDayValue)) {
            return false;
        }

        GDayValue value = (GDayValue) o;
        return dateTime.equals(value.dateTime);
    }

    public int compareTo(Value value) {
        if (value == null || !(value instanceof GDayValue)) {
            // indeterminate
            return -2;
        }

        GDayValue gv = (GDayValue) value;
        return dateTime.compareTo(gv.dateTime);
    }

    private DateTimeValue dateTime;
}
