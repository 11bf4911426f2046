package com.obdelio.xml.wxs.datatype;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helpers shared by the date and time values: parsing the fields of their lexical forms and
 * formatting them back.
 */
public final class DateTimeUtil
{
    private DateTimeUtil() {}

    /**
     * Formats a number of seconds without exponent, without trailing zeros and with no more
     * than 9 fraction digits, e.g. 5.25 gives "5.25" and 30.0 gives "30".
     */
    public static final NumberFormat SECOND_FORMAT =
        new DecimalFormat("0.#########", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Returns the number of days of a month (1 to 12) of a year. There is no year 0: -1 is the
     * year before 1, and it is a leap year, as are -5, -9, etc.
     */
    public static int lastDayOfMonth(int month, int year)
    {
        switch (month) {
        case 2:
            // Shifts negative years up by one so the usual leap rule applies. For example, -5
            // becomes -4, which is a leap year. Months other than 2, 4, 6, 9 and 11 give 31, even
            // outside 1..12.
            int y = (year < 0) ? year + 1 : year;
            boolean leap = (y % 4 == 0) && (y % 100 != 0 || y % 400 == 0);
            return leap ? 29 : 28;
        case 4:
        case 6:
        case 9:
        case 11:
            return 30;
        default:
            return 31;
        }
    }

    /**
     * Appends a non-negative integer, with leading zeros if it has fewer than width digits.
     */
    public static void appendPadded(int value, int width, StringBuilder buffer)
    {
        String digits = Integer.toString(value);
        for (int i = digits.length(); i < width; ++i) {
            buffer.append('0');
        }
        buffer.append(digits);
    }

    /**
     * Appends a non-negative number, with leading zeros if its integer part has fewer than
     * width digits, e.g. 5.25 gives "05.25" for a width of 2.
     */
    public static void appendPadded(double value, int width, StringBuilder buffer)
    {
        String digits;
        // DecimalFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized (SECOND_FORMAT) {
            digits = SECOND_FORMAT.format(value);
        }

        int dot = digits.indexOf('.');
        // Only digits before the dot count toward width. 5.25 has 1, so one zero is added for
        // width 2.
        int intDigits = (dot < 0) ? digits.length() : dot;
        for (int i = intDigits; i < width; ++i) {
            buffer.append('0');
        }
        buffer.append(digits);
    }

    /**
     * Appends a timezone: nothing if sign is 0 (no timezone), "Z" for UTC (+00:00), else
     * "+hh:mm" or "-hh:mm".
     */
    public static void appendTimeZone(int sign, int hour, int minute, StringBuilder buffer)
    {
        if (sign == 0) {
            return;
        }

        // A zero offset prints Z whatever its sign.
        if (hour == 0 && minute == 0) {
            buffer.append('Z');
            return;
        }

        buffer.append((sign < 0) ? '-' : '+');
        appendPadded(hour, 2, buffer);
        buffer.append(':');
        appendPadded(minute, 2, buffer);
    }

    /**
     * Parses the timezone ending a lexical form, if any: "Z", "+hh:mm" or "-hh:mm", searched from
     * index start on.
     *
     * @param tz receives the sign (-1, 0 when there is no timezone, 1), the hours and the
     * minutes of the timezone
     * @return the index where the timezone begins, the length of s if there is none
     * @exception InvalidDataException if the timezone is malformed or does not end s
     */
    public static int parseTimeZone(String s, int start, int[] tz)
        throws InvalidDataException
    {
        int length = s.length();
        int pos = start;
        char c = 0;

        // Stops at the first Z, + or -. Everything before it belongs to the caller's field.
        while (pos < length) {
            c = s.charAt(pos);
            if (c == 'Z' || c == '+' || c == '-') {
                break;
            }
            ++pos;
        }

        if (pos == length) {
            tz[0] = tz[1] = tz[2] = 0;
            return length;
        }

        if (c == 'Z') {
            // Z must be the last character.
            if (pos + 1 != length) {
                throw invalidTimeZone(s, pos);
            }
            tz[0] = 1;
            tz[1] = tz[2] = 0;
            return pos;
        }

        // [+-]hh:mm
        if (pos + 6 != length || s.charAt(pos + 3) != ':') {
            throw invalidTimeZone(s, pos);
        }

        // The sign and colon take 2 of the 6 characters. Hours are at pos+1..pos+3 and minutes at
        // pos+4..pos+6.
        int hour = parseInt(s, pos + 1, pos + 3);
        int minute = parseInt(s, pos + 4, pos + 6);
        // Offsets run up to 14:00 either way, so 13:59 is accepted and 14:30 is rejected.
        if (minute > 59 || hour > 14 || (hour == 14 && minute > 0)) {
            throw invalidTimeZone(s, pos);
        }

        tz[0] = (c == '-') ? -1 : 1;
        tz[1] = hour;
        tz[2] = minute;
        return pos;
    }

    private static InvalidDataException invalidTimeZone(String s, int pos)
    {
        return new InvalidDataException("cvc-datatype-valid.1.2.1",
            Msg.msg("timeZoneSyntax", s.substring(pos)));
    }

    /**
     * Parses the digits found between start and limit, at least one, without sign.
     */
    public static int parseInt(String s, int start, int limit)
        throws InvalidDataException
    {
        return parseNonNegativeInt(s, start, limit);
    }

    /**
     * Parses the digits found between start and limit, at least one, without sign.
     */
    public static int parseNonNegativeInt(String s, int start, int limit)
        throws InvalidDataException
    {
        // An empty range is an error, so a missing field is reported instead of being read as 0.
        if (start >= limit) {
            throw invalidNumber(s, start, limit);
        }

        long value = 0;
        for (int i = start; i < limit; ++i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                throw invalidNumber(s, start, limit);
            }
            // Accumulating in a long lets the check catch overflow before the int range is
            // exceeded. For example, 2147483648 is rejected.
            value = 10 * value + (c - '0');
            if (value > Integer.MAX_VALUE) {
                throw invalidNumber(s, start, limit);
            }
        }
        return (int) value;
    }

    /**
     * Parses the number found between start and limit: digits, at least one, optionally
     * followed by a '.' and more digits, at least one. No sign.
     */
    public static double parseDouble(String s, int start, int limit)
        throws InvalidDataException
    {
        return parseNonNegativeDouble(s, start, limit);
    }

    /**
     * Same as {@link #parseDouble}.
     */
    public static double parseNonNegativeDouble(String s, int start, int limit)
        throws InvalidDataException
    {
        int dot = -1;
        for (int i = start; i < limit; ++i) {
            char c = s.charAt(i);
            // Only the first dot is accepted. A second dot fails the digit test.
            if (c == '.' && dot < 0) {
                dot = i;
            } else if (c < '0' || c > '9') {
                throw invalidNumber(s, start, limit);
            }
        }

        // Rejects a leading or trailing dot, as in ".5" or "5.", and an empty range.
        if (dot == start || dot == limit - 1 || start >= limit) {
            throw invalidNumber(s, start, limit);
        }

        return Double.parseDouble(s.substring(start, limit));
    }

    private static InvalidDataException invalidNumber(String s, int start, int limit)
    {
        // Math.max keeps substring from throwing when limit is below start.
        return new InvalidDataException("cvc-datatype-valid.1.2.1",
            Msg.msg("numberSyntax", s.substring(start, Math.max(start, limit))));
    }
}
