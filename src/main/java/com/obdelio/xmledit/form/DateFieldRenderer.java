/*
 * Converts between XML Schema date and time values in the document and locale-formatted text in
 * the field. initialize derives the kind of value from dataType, builds a non-lenient DateFormat
 * from pattern or the locale defaults, and computes the column count. getColumns, format and parse
 * each run it on first use, detected by a null dateFormat. format parses the stored value with the
 * matching schema type and reformats it; parse does the reverse. Either returns its input
 * unchanged when conversion fails.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.GDayValue;
import com.obdelio.xml.wxs.datatype.GMonthDayValue;
import com.obdelio.xml.wxs.datatype.GMonthValue;
import com.obdelio.xml.wxs.datatype.GYearMonthValue;
import com.obdelio.xml.wxs.datatype.GYearValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A {@link ValueEditorRenderer} for editing date/time like values.
 */
public final class DateFieldRenderer extends FormattedFieldRenderer {
    /**
     * Kind of value being edited; UNSPECIFIED only before initialize.
     */
    private static enum Type {
        DATE_TIME,
        TIME,
        DATE,
        G_DAY,
        G_MONTH_DAY,
        G_MONTH,
        G_YEAR_MONTH,
        G_YEAR,
        UNSPECIFIED;
    }

    // Null unless initialize() has been called.
    private DateFormat dateFormat = null;
    // Always true when pattern == null.
    private boolean omitTimeZone = false;
    // Never UNSPECIFIED after initialize() has been called.
    private Type type = Type.UNSPECIFIED;
    /**
     * -1 until initialize computes it.
     */
    private int columnCount = -1;

    public DateFieldRenderer() {
    }

    /**
     * initialize maps any dataType it does not recognise, this default included, to DATE.
     */
    protected String getDefaultDataType() {
        return "date";
    }

    /**
     * Matching ignores case, so "DateTime" gives DATE_TIME.
     */
    private void initialize() {
        if ("datetime".equalsIgnoreCase(this.dataType)) {
            this.type = Type.DATE_TIME;
        } else if ("time".equalsIgnoreCase(this.dataType)) {
            this.type = Type.TIME;
        } else if ("gday".equalsIgnoreCase(this.dataType)) {
            this.type = Type.G_DAY;
        } else if ("gmonthday".equalsIgnoreCase(this.dataType)) {
            this.type = Type.G_MONTH_DAY;
        } else if ("gmonth".equalsIgnoreCase(this.dataType)) {
            this.type = Type.G_MONTH;
        } else if ("gyearmonth".equalsIgnoreCase(this.dataType)) {
            this.type = Type.G_YEAR_MONTH;
        } else if ("gyear".equalsIgnoreCase(this.dataType)) {
            this.type = Type.G_YEAR;
        } else {
            this.type = Type.DATE;
        }

        // With no pattern, the locale SHORT styles or fixed patterns are used and the time zone is
        // always omitted.
        if (this.pattern == null) {
            switch (this.type) {
            case DATE_TIME:
                this.dateFormat = DateFormat.getDateTimeInstance(
                                      DateFormat.SHORT,
                                      DateFormat.SHORT,
                                      getLocale());
                break;
            case TIME:
                this.dateFormat = DateFormat.getTimeInstance(
                                      DateFormat.SHORT,
                                      getLocale());
                break;
            case G_DAY:
                this.dateFormat = new SimpleDateFormat("dd", getLocale());
                break;
            case G_MONTH_DAY:
                this.dateFormat = new SimpleDateFormat("MM/dd", getLocale());
                break;
            case G_MONTH:
                this.dateFormat = new SimpleDateFormat("MM", getLocale());
                break;
            case G_YEAR_MONTH:
                this.dateFormat = new SimpleDateFormat("yyyy/MM", getLocale());
                break;
            case G_YEAR:
                this.dateFormat = new SimpleDateFormat("yyyy", getLocale());
                break;
            default:
                this.dateFormat = DateFormat.getDateInstance(
                                      DateFormat.SHORT,
                                      getLocale());
                break;
            }

            this.omitTimeZone = true;
        } else {
            this.dateFormat = new SimpleDateFormat(this.pattern, getLocale());
            // With a pattern, the time zone is written only if the pattern has an unquoted z or Z:
            // "HH:mm z" keeps it, "HH:mm 'z'" omits it.
            this.omitTimeZone = !containsTimeZone(this.pattern);
        }

        // Strict parsing rejects input such as month 13 instead of rolling it over.
        this.dateFormat.setLenient(false);

        // Integer.MAX_VALUE means the length of today's date as formatted, plus one, so "yyyy"
        // gives 5. Otherwise a value of zero or less becomes 20.
        if (this.columns == Integer.MAX_VALUE) {
            this.columnCount = this.dateFormat.format(new Date()).length()+1;
        } else {
            this.columnCount = this.columns <= 0 ? 20 : this.columns;
        }
    }

    /**
     * Scans the pattern outside quoted literals. A doubled quote is an escaped quote that does not
     * toggle quoting, so in "'o''clock' z" the z after the closing quote counts.
     */
    private static final boolean containsTimeZone(String pattern) {
        boolean inQuote = false;
        for (int i = 0, z = pattern.length(); i < z; ++i) {
            switch (pattern.charAt(i)) {
            case '\'':
                if (i+1 < z && pattern.charAt(i+1) == '\'') {
                    ++i;
                } else {
                    inQuote = !inQuote;
                }
                break;
            case 'z':
            case 'Z':
                if (!inQuote) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    protected int getColumns() {
        if (this.dateFormat == null) {
            initialize();
        }

        return this.columnCount;
    }

    protected String format(String value) {
        if (this.dateFormat == null) {
            initialize();
        }

        Date date = null;

        // Whitespace is collapsed before schema parsing, so leading or trailing spaces don't cause
        // a failure.
        String s = XMLText.collapseWhiteSpace(value);

        switch (this.type) {
        case DATE_TIME: {
            try {
                DateTimeValue dateTime = DateTimeValue.parseDateTime(s);
                date = dateTime.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case TIME: {
            try {
                TimeValue time = TimeValue.parseTime(s);
                date = time.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case G_DAY: {
            try {
                GDayValue gDay = GDayValue.parseGDay(s);
                date = gDay.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case G_MONTH_DAY: {
            try {
                GMonthDayValue gMonthDay = GMonthDayValue.parseGMonthDay(s);
                date = gMonthDay.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case G_MONTH: {
            try {
                GMonthValue gMonth = GMonthValue.parseGMonth(s);
                date = gMonth.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case G_YEAR_MONTH: {
            try {
                GYearMonthValue gYearMonth = GYearMonthValue.parseGYearMonth(s);
                date = gYearMonth.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        case G_YEAR: {
            try {
                GYearValue gYear = GYearValue.parseGYear(s);
                date = gYear.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        default: {
            try {
                DateValue date_ = DateValue.parseDate(s);
                date = date_.toDate();
            } catch (InvalidDataException x) {
                // Intentionnally ignored
            }
            break;
        }
        }

        // date is still null when the schema parse failed; the raw stored text is then shown.
        if (date != null) {
            value = this.dateFormat.format(date);
        }

        // else leave value unchanged.

        return value;
    }

    /**
     * Trims the text before parsing. On a ParseException the original, untrimmed text is returned,
     * so the error stays visible in the document.
     */
    protected String parse(String value) {
        if (this.dateFormat == null) {
            initialize();
        }

        try {
            Date date = this.dateFormat.parse(value.trim());

            switch (this.type) {
            case DATE_TIME: {
                // omitTimeZone decides whether the zone appears, so it is written only when the
                // display pattern can show one.
                DateTimeValue dateTime = DateTimeValue.fromDate(
                                             date, this.omitTimeZone);
                value = dateTime.format();
                break;
            }
            case TIME: {
                TimeValue time = TimeValue.fromDate(
                                     date, this.omitTimeZone);
                value = time.format();
                break;
            }
            case G_DAY: {
                GDayValue gDay = GDayValue.fromDate(
                                     date, this.omitTimeZone);
                value = gDay.toString();
                break;
            }
            case G_MONTH_DAY: {
                GMonthDayValue gMonthDay = GMonthDayValue.fromDate(
                                               date, this.omitTimeZone);
                value = gMonthDay.toString();
                break;
            }
            case G_MONTH: {
                GMonthValue gMonth = GMonthValue.fromDate(
                                         date, this.omitTimeZone);
                value = gMonth.toString();
                break;
            }
            case G_YEAR_MONTH: {
                GYearMonthValue gYearMonth = GYearMonthValue.fromDate(
                                                 date, this.omitTimeZone);
                value = gYearMonth.toString();
                break;
            }
            case G_YEAR: {
                GYearValue gYear = GYearValue.fromDate(
                                       date, this.omitTimeZone);
                value = gYear.toString();
                break;
            }
            default: {
                DateValue date_ = DateValue.fromDate(
                                      date, this.omitTimeZone);
                value = date_.format();
                break;
            }
            }
        } catch (ParseException x) {
            // Intentionally ignored
        }

        return value;
    }
}
