package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.Variant;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers and caches for locale lookup and number and date formatting. The caches and the
 * shared probe are unsynchronized static state.
 */
public final class FormatUtil
{
    /**
     * Returns an array of all locales for which this Java Virtual Machine
     * has number, date and text formatting data.
     */
    public static Locale[] getAvailableLocales()
    {
        if (availableLocales == null)
	    availableLocales = Locale.getAvailableLocales();

	return availableLocales;
    }

    /**
     * Same as locale.toString().replace( '_', '-').
     */
    public static String toLabel( Locale locale)
    {
        return locale.toString().replace( '_', '-');
    }

    /**
     * Returns locale that corresponds to the specified language tag
     * (case-insensitive, '_' or '-' as separator). MAY be null.
     */
    public static Locale getLocale( String languageTag)
    {
        // Each locale is registered under both the underscore and the hyphen lower-case spelling,
        // for example "en_us" and "en-us".
        if (localeMap == null) {
            localeMap = new HashMap();
	    Locale[] locales = getAvailableLocales();

            for (int i = 0; i < locales.length; ++i) {
                Locale locale = locales[ i];
		String s = locale.toString().toLowerCase();

	        localeMap.put( s, locale);

		s = s.replace( '_', '-');
	        localeMap.put( s, locale);
            }
        }

        // Throws NullPointerException when languageTag is null.
        return (Locale) localeMap.get( languageTag.toLowerCase());
    }

    /**
     * Returns a Format object that encapsulates the specified picture
     * string (a number format or a date format) and the specified locale.
     * <p>
     * Locale MAY be null.
     * <p>
     * Type is one of {@link #NUMBER_TYPE}, {@link #DATE_TYPE},
     * {@link #TIME_TYPE}, {@link #DATE_TIME_TYPE}.
     * <p>
     * Method parses the picture string only once. I.e. repeated calls with
     * the same picture string and the same locale return the same Format
     * object.
     */
    public static Format getFormat( String picture, Locale locale, int type)
        throws IllegalArgumentException
    {
	// Empty pictures are not cached: each call returns a new default instance.
	if (picture.length() == 0) {
	    // Return a default format appropriate for the specified type.
	    switch (type) {
	    case NUMBER_TYPE:
		if (locale == null) {
		    return NumberFormat.getInstance();
		} else {
		    return NumberFormat.getInstance( locale);
		}

	    case DATE_TYPE:
		if (locale == null) {
		    return DateFormat.getDateInstance( DateFormat.SHORT);
		} else {
		    return DateFormat.getDateInstance( DateFormat.SHORT, locale);
		}

	    case TIME_TYPE:
		if (locale == null) {
		    return DateFormat.getTimeInstance( DateFormat.SHORT);
		} else {
		    return DateFormat.getTimeInstance( DateFormat.SHORT, locale);
		}

	    case DATE_TIME_TYPE:
		if (locale == null) {
		    return DateFormat.getDateTimeInstance( DateFormat.SHORT,
		                                           DateFormat.SHORT);
		} else {
		    return DateFormat.getDateTimeInstance( DateFormat.SHORT,
		                                           DateFormat.SHORT,
						    		   locale);
		}

	    default:
		throw new IllegalArgumentException( "empty pattern");
	    }
	}

	// The shared mutable probe avoids allocating a key per lookup. It is not reentrant across
	// threads.
	probe.pattern = picture;
	probe.locale = locale;

	FormatEntry entry = (FormatEntry) formatMap.get( probe);

	if (entry == null) {
	    Format format = null;

	    // A picture containing '#' or '0' is a number pattern;
	    // anything else is a date pattern.

	    if (picture.indexOf( '#') >= 0 || picture.indexOf( '0') >= 0) {
		DecimalFormatSymbols symbols;
                if (locale == null) {
		    if (defaultSymbols == null) {
			defaultSymbols = new DecimalFormatSymbols();
			// NaN and infinity are always rendered as the plain strings "NaN" and "Infinity",
			// whatever the locale symbols.
			setDecimalFormatSymbols( defaultSymbols);
		    }

		    symbols = defaultSymbols;
		} else {
		    symbols = new DecimalFormatSymbols( locale);
		    setDecimalFormatSymbols( symbols);
		}

		// It may throw an IllegalArgumentException.
		format = new DecimalFormat( picture, symbols);
	    } else {
		// It may throw an IllegalArgumentException.
		if (locale == null) {
		    format = new SimpleDateFormat( picture);
		} else {
		    format = new SimpleDateFormat( picture, locale);
		}
	    }

            // A new entry is used as the key rather than the probe, because the probe is reused
            // for later lookups.
            entry = new FormatEntry( picture, locale, format);
	    formatMap.put( entry, entry);
	} 

	return entry.format;
    }

    /**
     * Return pattern describing given DecimalFormat or SimpleDateFormat.
     * MAY return null if format is neither a DecimalFormat nor a
     * SimpleDateFormat.
     */
    public static String getPattern( Format format)
    {
	if (format instanceof DecimalFormat)
	    return ((DecimalFormat) format).toPattern();
	else if (format instanceof SimpleDateFormat)
	    return ((SimpleDateFormat) format).toPattern();
	else
	    return null;
    }

    /**
     * FieldPosition passed to numberFormat.format() and
     * dateFormat.format(). Its value is ignored.
     */
    private static FieldPosition ignoredFieldPosition = new FieldPosition( 0);

    /**
     * Sumo format method. Return number formatted using given prefix,
     * number format and suffix.
     * <p>
     * If prefix, numberFormat and suffix are all null, this method returns
     * number.convertToString().
     * <p>
     * If prefix is null, numberFormat is null and suffix is non-null then 
     * returns number.convertToString() + suffix.
     * <p>
     * Likewise if prefix is non-null, numberFormat is null and suffix
     * is null.
     * <p>
     * Otherwise returns 
     * (prefix != null ? prefix : "") + 
     * format( numberFormat, number) +
     * (suffix != null ? suffix : "").
     */
    public static String format( String prefix, Format numberFormat, 
                                 String suffix, Variant number)
        throws EvalException
    {
        // With no prefix, format or suffix, the number is converted to a string directly.
        if (prefix == null && numberFormat == null && suffix == null)
            return number.convertToString();
        else {
            StringBuffer buffer = new StringBuffer();

            if (prefix != null)
                buffer.append( prefix);

            format( numberFormat, number, buffer);

            if (suffix != null)
                buffer.append( suffix);

            return buffer.toString();
        }
    }

    /**
     * Returns given number formatted using format.
     * Format MAY be null (if "number" is in fact a string).
     *
     * @see #format( java.lang.String,java.text.Format,java.lang.String,com.obdelio.xmledit.xpath.Variant)
     */
    public static String format( Format format, Variant number)
        throws EvalException
    {
        StringBuffer buffer = new StringBuffer();
        format( format, number, buffer);
        return buffer.toString();
    }

    /**
     * Appends to buffer given number formatted using format.
     * Format MAY be null (if "number" is in fact a string).
     *
     * @see #format( java.lang.String,java.text.Format,java.lang.String,com.obdelio.xmledit.xpath.Variant)
     */
    public static void format( Format format, Variant number, StringBuffer buffer)
        throws EvalException
    {
	if (format != null) {
            // Dates go through DateVariantBase.toDate. Any other Format type falls back to plain
            // string conversion.
            if (format instanceof NumberFormat) {
                ((NumberFormat) format).format( number.convertToNumber(),
                                                buffer, ignoredFieldPosition);
            } else if (format instanceof DateFormat) {
		((DateFormat) format).format( DateVariantBase.toDate( number), 
		                              buffer, ignoredFieldPosition);
            } else
                buffer.append( number.convertToString());
        } else
            buffer.append( number.convertToString());
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------
    
    private static Locale[] availableLocales = null;
    private static HashMap localeMap = null;
    
    // Types accepted by getFormat().
    public static final int UNKNOWN_TYPE = 0;

    public static final int NUMBER_TYPE = 1;

    public static final int DATE_TYPE = 2;

    public static final int TIME_TYPE = 3;

    public static final int DATE_TIME_TYPE = 4;


    /**
     * Cache key combining a picture and a locale. A null locale equals only a null locale.
     */
    private static final class FormatEntry
    {
	public String pattern;
	public Locale locale;
	public Format format;

	public FormatEntry( String pattern, Locale locale, Format format)
	{
	    this.pattern = pattern;
	    this.locale = locale;
	    this.format = format;
	}

	public int hashCode()
	{
	    int code = pattern.hashCode();

	    if (locale != null)
		code ^= locale.hashCode();

	    return code;
	}

	public boolean equals( Object object)
	{
	    if (object == null || (! (object instanceof FormatEntry)))
		return false;
	    else {
		FormatEntry obj = (FormatEntry) object;

		return pattern.equals( obj.pattern) &&
		    ((locale == null && obj.locale == null) ||
			(locale != null && locale.equals( obj.locale)));
	    }
	}
    }

    /**
     * Entries map to themselves, so a lookup with the probe returns the stored Format.
     */
    private static HashMap formatMap = new HashMap();
    // Mutable key :-(.
    private static FormatEntry probe = new FormatEntry( null, null, null);

    private static DecimalFormatSymbols defaultSymbols = null;

    private static void setDecimalFormatSymbols( DecimalFormatSymbols symbols)
    {
	symbols.setNaN( "NaN");
	symbols.setInfinity( "Infinity");
    }
}
