/*
 * Shared base for variants that wrap a java.util.Date. As a number the date is seconds since the
 * epoch with a millisecond fraction, as a boolean it is always true, and subclasses choose the
 * string format. The static toDate methods turn any Variant or number back into a Date.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ObjectVariant;
import com.obdelio.xml.xpath.Variant;

import java.util.Date;

abstract class DateVariantBase
    extends ObjectVariant {


    protected DateVariantBase(Date date) {
        super(date);
    }

    public Date convertToDate() {
        return (Date) obj;
    }

    public double convertToNumber() {
        long t = ((Date) obj).getTime();
        // Adds the whole seconds to the remaining milliseconds as a fraction; for example, 1500 ms
        // gives 1 + 0.5 = 1.5.
        return (double) (t/1000L) + (double) (t%1000L)/1000.0;
    }

    public boolean convertToBoolean() {
        return true;
    }

    public abstract String convertToString();


    public static Date toDate(Variant var)
        throws EvalException {

        if (var instanceof DateVariantBase) {
            return (Date) ((DateVariantBase) var).obj;
        }

        if (var.isNumber()) {
            return toDate(var.convertToNumber());
        }

        String s = var.convertToString();

        // Number of seconds, else ISO 8601 date, time or dateTime.

        try {
            return toDate(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            // Fall thru.
        }

        try {
            // A 'T' after the first character selects dateTime. Otherwise a second colon after the
            // first selects time, and anything else is parsed as a date.
            if (s.indexOf('T') > 0) {
                DateTimeValue dt = DateTimeValue.parseDateTime(s);
                return dt.toDate();
            } else {
                int indx = s.indexOf(':');
                if (indx > 0 && s.indexOf(':', indx+1) > 0) {
                    TimeValue t = TimeValue.parseTime(s);
                    return t.toDate();
                } else {
                    DateValue d = DateValue.parseDate(s);
                    return d.toDate();
                }
            }
        } catch (InvalidDataException e) {
            // Parse failures are reported as an EvalException that carries the input text and the
            // parser's message.
            throw new EvalException(Msg.msg("cannotParseDate", s, e.getMessage()));
        }
    }

    public static Date toDate(double d) {
        long second = (long) d;

        // For example, 1.5 gives 1 second and 500 ms, which is 1500 ms since the epoch.
        long millisecond =
            (long) ((d - Math.floor(d)) * 1000.0);

        return new Date(second*1000L + millisecond);
    }
}
