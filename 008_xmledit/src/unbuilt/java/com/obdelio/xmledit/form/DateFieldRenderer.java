/*
 * Converts between XML Schema date and time lexical values and a locale-dependent display text for
 * a form field. The first call to getColumns, format or parse runs initialize, which picks the
 * value kind from dataType and builds a strict DateFormat from the pattern or from a locale
 * default. format turns a stored value into display text by parsing it with the matching schema
 * value class. parse goes the other way, through DateFormat and the value class's fromDate. Either
 * direction returns its input unchanged when it cannot convert it.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.DateTimeValue;
import com.obdelio.xmledit.xsd.datatype.DateValue;
import com.obdelio.xmledit.xsd.datatype.GDayValue;
import com.obdelio.xmledit.xsd.datatype.GMonthDayValue;
import com.obdelio.xmledit.xsd.datatype.GMonthValue;
import com.obdelio.xmledit.xsd.datatype.GYearMonthValue;
import com.obdelio.xmledit.xsd.datatype.GYearValue;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.TimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * localTimeZone is false only when the pattern contains an unquoted
 * "Z" or "z" time zone field; it is true when no pattern is specified.
 */
public final class DateFieldRenderer extends FormattedFieldRenderer
{
    /**
     * Value kinds chosen from dataType in initialize; each selects the schema value class and the
     * default display format.
     */
    private static final int DATE_TIME = 0;
    private static final int TIME      = 1;
    private static final int DATE      = 2;
    private static final int G_DAY     = 3;
    private static final int G_MONTH_DAY   = 4;
    private static final int G_MONTH   = 5;
    private static final int G_YEAR_MONTH = 6;
    private static final int G_YEAR    = 7;
    
    public DateFieldRenderer()
    {}

    // Overridden.
    protected String getDefaultDataType()
    {
        return "date";
    }

    /**
     * Reads the inherited dataType, pattern and columns fields. Callers run it only while
     * dateFormat is still null, so later changes to those fields are not picked up.
     */
    private void initialize()
    {
        // Names are matched ignoring case, and null or any unknown name falls through to DATE.
        if ("datetime".equalsIgnoreCase(dataType))
            type = DATE_TIME;
        else if ("time".equalsIgnoreCase(dataType))
            type = TIME;
        else if ("gday".equalsIgnoreCase(dataType))
            type = G_DAY;
        else if ("gmonthday".equalsIgnoreCase(dataType))
            type = G_MONTH_DAY;
        else if ("gmonth".equalsIgnoreCase(dataType))
            type = G_MONTH;
        else if ("gyearmonth".equalsIgnoreCase(dataType))
            type = G_YEAR_MONTH;
        else if ("gyear".equalsIgnoreCase(dataType))
            type = G_YEAR;
        else
            type = DATE;

        if (pattern != null)
        {
            dateFormat = new SimpleDateFormat(pattern, getLocale());
            localTimeZone = true;

            // Scans for an unquoted time zone letter. Example: in HH:mm 'z' the z sits inside
            // quotes and localTimeZone stays true, while in HH:mm z the scan ends with false.
            boolean inQuotedString = false;
            for (int i = 0, len = pattern.length(); i < len; ++i)
            {
                char c = pattern.charAt(i);

                switch (c)
                {
                case '\'':
                    // A doubled quote is a literal quote, so its second half is skipped without
                    // toggling the quoted state.
                    if (i+1 < len && pattern.charAt(i+1) == '\'')
                        ++i;
                    else
                        inQuotedString = !inQuotedString;
                    break;
                    
                case 'Z':
                case 'z':
                    if (!inQuotedString)
                    {
                        localTimeZone = false;
                        // One unquoted zone letter is enough, so setting i to len ends the loop
                        // here.
                        i = len;
                    }
                    break;

                default:
                }
            }                    
        }
        else
        {
            switch (type)
            {
            case DATE_TIME:
                dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                                            DateFormat.SHORT, 
                                                            getLocale());
                break;                
            case TIME:
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, 
                                                        getLocale());
                break;
            case G_DAY:
                // The partial Gregorian kinds use fixed numeric patterns; the locale is still
                // passed, but the field order does not change with it.
                dateFormat = new SimpleDateFormat("dd", getLocale());
                break;
            case G_MONTH_DAY:
                dateFormat = new SimpleDateFormat("MM/dd", getLocale());
                break;
            case G_MONTH:
                dateFormat = new SimpleDateFormat("MM", getLocale());
                break;
            case G_YEAR_MONTH:
                dateFormat = new SimpleDateFormat("yyyy/MM", getLocale());
                break;
            case G_YEAR:
                dateFormat = new SimpleDateFormat("yyyy", getLocale());
                break;
            case DATE:
            default:
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, 
                                                        getLocale());
                break;
            }
            
            localTimeZone = true;
        }

        // Strict parsing: text such as a 13th month throws ParseException instead of rolling over
        // into the next year, so parse hands back the input untouched.
        dateFormat.setLenient(false);
        
        // Example: with pattern yyyy the formatted current date is four characters long, giving 5
        // columns. Zero or negative columns mean 20.
        if (columns == Integer.MAX_VALUE)
            // width of the formatted current date, plus one column
            columnCount = dateFormat.format(new Date()).length() + 1;
        else
            columnCount = (columns <= 0) ? 20 : columns;
    }

    // Overridden.
    protected int getColumns()
    {
        if (dateFormat == null)
            initialize();

        return columnCount;
    }
    
    // Overridden.
    protected String format(String s)
    {
        // Lazy setup, the same as in getColumns and parse.
        if (dateFormat == null)
            initialize();
        
        // The schema value is parsed with whitespace collapsed, but the untouched s is what is
        // returned on failure.
        String collapsed = XMLUtil.collapseWhiteSpace(s);

        // Stays null when the schema parse fails, which selects the fallback below.
        Date date = null;

        switch (type)
        {
        case DATE_TIME:
            try
            {
                DateTimeValue dateTime = DateTimeValue.parseDateTime(collapsed);
                date = dateTime.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;
            
        case TIME:
            try
            {
                TimeValue time = TimeValue.parseTime(collapsed);
                date = time.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;            

        case G_DAY:
            try
            {
                GDayValue gDay = GDayValue.parseGDay(collapsed);
                date = gDay.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;

        case G_MONTH_DAY:
            try
            {
                GMonthDayValue gMonthDay = 
                    GMonthDayValue.parseGMonthDay(collapsed);
                date = gMonthDay.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;

        case G_MONTH:
            try
            {
                GMonthValue gMonth = GMonthValue.parseGMonth(collapsed);
                date = gMonth.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;
            
        case G_YEAR_MONTH:
            try
            {
                GYearMonthValue gYearMonth = 
                    GYearMonthValue.parseGYearMonth(collapsed);
                date = gYearMonth.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;
            
        case G_YEAR:
            try
            {
                GYearValue gYear = GYearValue.parseGYear(collapsed);
                date = gYear.toDate();
            }
            catch (InvalidDataException e)
            {}      
            break;

        case DATE:
        default:
            try
            {
                DateValue date2 = DateValue.parseDate(collapsed);
                date = date2.toDate();
            }
            catch (InvalidDataException e)
            {}
            break;
        }

        if (date != null)
            return dateFormat.format(date);

        // Unparsable stored text is shown as it is, so the user can still see and correct it.
        return s;
    }

    // Overridden.
    protected String parse(String s)
    {
        if (dateFormat == null)
            initialize();
        
        String res = s;

        try
        {
            // Leading and trailing blanks are trimmed before parsing. On failure res keeps the
            // original s, untrimmed, and the caller gets that back.
            Date date = dateFormat.parse(s.trim());

            switch (type)
            {
            case DATE_TIME:
                // localTimeZone is passed to each fromDate. The dateTime, time and date kinds are
                // written with format(), the partial kinds with toString().
                res = DateTimeValue.fromDate(date, localTimeZone).format();
                break;
                
            case TIME:
                res = TimeValue.fromDate(date, localTimeZone).format();
                break;
                
            case G_DAY:
                res = GDayValue.fromDate(date, localTimeZone).toString();
                break;

            case G_MONTH_DAY:
                res = GMonthDayValue.fromDate(date, localTimeZone).toString();
                break;

            case G_MONTH:
                res = GMonthValue.fromDate(date, localTimeZone).toString();
                break;
            
            case G_YEAR_MONTH:
                res = GYearMonthValue.fromDate(date, localTimeZone).toString();
                break;
        
            case G_YEAR:
                res = GYearValue.fromDate(date, localTimeZone).toString();      
                break;  
                
            case DATE:
            default:
                res = DateValue.fromDate(date, localTimeZone).format();
                break;
            }
        }
        catch (ParseException e)
        {}
        
        return res;
    }

    /**
     * Null until initialize runs; this null test is what triggers the lazy setup.
     */
    private DateFormat dateFormat = null;
    private boolean localTimeZone = false;
    /**
     * One of the constants above once initialized, and -1 before that.
     */
    private int type = -1;
    /**
     * Width reported by getColumns, computed once by initialize.
     */
    private int columnCount = -1;
}
