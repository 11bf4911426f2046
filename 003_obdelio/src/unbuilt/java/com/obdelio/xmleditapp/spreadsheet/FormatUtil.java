package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.XNode;
import com.obdelio.xmledit.spell.SpellCheckOptions;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xpath.EvalException;
import com.obdelio.xmledit.xpath.Variant;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers for locales and for cached number and date formats.
 */
public final class FormatUtil
{   
    /**
     * @shortdesc Returns all available locales. 
     * The returned array may not be modified.
     */
    public static Locale[] getAvailableLocales()
    {
        // The array is computed only once and then cached.
        if (availableLocales == null) {
            availableLocales = Locale.getAvailableLocales();
        }

        return availableLocales;
    }

    private static Locale[] availableLocales = null;

    /**
     * @shortdesc Returns a language tag such as en-US for a specified locale. 
     */
    public static String toLabel(Locale locale)
    {
        // For example, a locale whose toString() is "en_US" gives "en-US".
        return locale.toString().replace('_', '-');
    }

    /**
     * @shortdesc Returns a Locale for a specified language tag.
     * Returns null if no available locale matches the tag.
     */
    public static Locale getLocale(String languageTag)
    {
        // Built once. Each locale is stored twice under lower-case keys, e.g. "en_us" and "en-us",
        // so either separator matches.
        if (localeMap == null) {
            localeMap = new HashMap();

            Locale[] locales = getAvailableLocales();

            for (int i = 0; i < locales.length; ++i) {
                Locale locale = locales[i];

                String tag = locale.toString().toLowerCase();
                localeMap.put(tag, locale);

                tag = tag.replace('_', '-');
                localeMap.put(tag, locale);
            }
        }

        // Matching is case-insensitive.
        String tag = languageTag.toLowerCase();

        Locale locale = (Locale) localeMap.get(tag);
        if (locale != null) {
            return locale;
        }

        // Fallbacks apply only when the tag starts with a 2-letter language. For example,
        // "fr-CA-x" tries "fr-ca" and then "fr". A tag with a 3-letter language gets no fallback.
        int len = tag.length();

        if (len >= 3) {
            char ch = tag.charAt(2);

            if (ch == '-' || ch == '_') {
                if (len >= 5) {
                    String tag5 = tag.substring(0, 5);

                    if (ch != '-') {
                        tag5 = tag5.replace('_', '-');
                    }

                    locale = (Locale) localeMap.get(tag5);
                    if (locale != null) {
                        return locale;
                    }
                }

                String tag2 = tag.substring(0, 2);

                locale = (Locale) localeMap.get(tag2);
                if (locale != null) {
                    return locale;
                }
            }
        }

        return null;
    }

    private static HashMap localeMap = null;

// -----------------------------------------------------------------------
// Formatting
// -----------------------------------------------------------------------

    /**
     * @shortdesc Constant for declaring that the "type" of a "format object" 
     * (or that of a "string pattern") is unknown.
     * @see #getFormat
     */
    public static final int UNKNOWN_TYPE    = 0x00;
    /**
     * @shortdesc Constant for declaring that the "type" of a "format object" 
     * (or that of a "string pattern") is a number.
     * @see #getFormat
     */
    public static final int NUMBER_TYPE     = 0x01;
    /**
     * @shortdesc Constant for declaring that the "type" of a "format object" 
     * (or that of a "string pattern") is a date.
     * @see #getFormat
     */
    public static final int DATE_TYPE       = 0x02;
    /**
     * @shortdesc Constant for declaring that the "type" of a "format object" 
     * (or that of a "string pattern") is a time.
     * @see #getFormat
     */
    public static final int TIME_TYPE       = 0x03;
    /**
     * @shortdesc Constant for declaring that the "type" of a "format object" 
     * (or that of a "string pattern") is a date and time.
     * @see #getFormat
     */
    public static final int DATE_TIME_TYPE  = 0x04;

    /**
     * Cache key made of type, pattern and locale. format is the cached value and takes no part in
     * equality.
     */
    private static final class FormatEntry
    {
        public FormatEntry(int type, String pattern, Locale locale, Format format)
        {
            this.type = type;
            this.pattern = pattern;
            this.locale = locale;
            this.format = format;
        }

        public int hashCode()
        {
            // pattern and locale must be non-null here, although equals accepts a null locale.
            return type ^ pattern.hashCode() ^ locale.hashCode();
        }

        public boolean equals(Object o)
        {
            if (o != null && o instanceof FormatEntry) {
                FormatEntry entry = (FormatEntry) o;
                return (type == entry.type
                        && pattern.equals(entry.pattern)
                        && (locale == null && entry.locale == null ||
                            locale != null && locale.equals(entry.locale)));
            } else {
                return false;
            }
        }

        public int type;
        public String pattern;
        public Locale locale;
        public Format format;
    }

    /**
     * @shortdesc Builds a format object of given type for a format pattern 
     * (e.g. "#.0#", "dd/MM/yyyy", etc.).
     * <p>
     * The type argument may be {@link #UNKNOWN_TYPE}, in which case the type
     * is guessed from the pattern: if the pattern contains neither a '#' 
     * nor a '0' char then the pattern is assumed to represent a date and 
     * time, otherwise the pattern is assumed to represent a number.
     * <p>
     * When <code>locale</code> is null, the locale is determined from the
     * language of the context node, if any, and defaults to
     * {@link Locale#US}. The context node may be null.
     * <p>
     * When the pattern is null or empty, the default short pattern of the
     * locale for the given type is used.
     * <p>
     * This method caches the format objects it creates, so that they can be
     * quickly returned when needed again. Format objects never get removed
     * from this cache.
     * 
     * @param type the type: {@link #UNKNOWN_TYPE}, 
     * {@link #NUMBER_TYPE}, {@link #DATE_TYPE}, 
     * {@link #TIME_TYPE} or {@link #DATE_TIME_TYPE}.
     * @param pattern the format pattern. May be null or empty.
     * @param locale the locale. May be null.
     * @param context the context node. May be null.
     * @return the format object; never null.
     * @throws IllegalArgumentException if there is a syntax error in the
     * pattern string or if the type cannot be inferred from the pattern.
     */
    public static Format getFormat(int type, String pattern, Locale locale,
        XNode context)
        throws IllegalArgumentException
    {
        // The locale comes from, in order: the argument; the nearest non-blank language attribute
        // on the context or its ancestors; the spell-check default language; Locale.US. The
        // language attribute is xml:lang unless the spell-check options name another.
        if (locale == null) {
            if (context != null) {
                Document doc = (Document) context.document();

                if (doc != null) {
                    Name languageAttribute = Name.XML_LANG;
                    String defaultLanguage = null;

                    SpellCheckOptions options = (SpellCheckOptions)
                        doc.getProperty("SPELL_CHECK_OPTIONS");

                    if (options != null) {
                        if (options.languageAttribute != null) {
                            languageAttribute = options.languageAttribute;
                        }

                        defaultLanguage = options.defaultLanguage;
                    }

                    String languageTag = defaultLanguage;

                    // Go looking for the language attribute starting from
                    // the nearest ancestor (element).
                    Element e = null;

                    // Any other node type leaves e null, so only the default language can apply.
                    switch (context.type()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        e = ((Node) context).getParentElement();
                        if (e == null) {
                            e = doc.getRootElement();
                        }
                        break;

                    case 4:
                        e = (Element) context;
                        break;
                        
                    case 5:
                        e = doc.getRootElement();
                        break;
                        
                    case 6:
                        e = ((Attribute) context).element;
                        break;
                        
                    default:
                        break;
                    }

                    // Blank attribute values are skipped and the search continues with the parent.
                    while (e != null) {
                        String lang = e.getAttribute(languageAttribute);
                        if (lang != null) {
                            lang = lang.trim();
                            if (lang.length() > 0) {
                                languageTag = lang;
                                break;
                            }
                        }

                        e = e.getParentElement();
                    }
       
                    // A tag that matches no available locale makes getLocale return null, which
                    // falls back to Locale.US below.
                    if (languageTag != null) {
                        locale = getLocale(languageTag);
                    }
                }
            }

            if (locale == null) {
                locale = Locale.US;
            }
        }

        // Trims the pattern in place, so " #.0" and "#.0" share one cache entry.
        boolean isEmpty = (pattern == null || 
            (pattern = pattern.trim()).length() == 0);

        // Any type outside NUMBER_TYPE..DATE_TIME_TYPE is guessed. "dd/MM/yyyy" becomes
        // DATE_TIME_TYPE and "#,##0.00" becomes NUMBER_TYPE. A date pattern containing a literal
        // '0' is also taken as a number.
        if (type < NUMBER_TYPE || type > DATE_TIME_TYPE) {
            if (isEmpty) {
                throw new IllegalArgumentException(
                    "cannot guess format type from an empty pattern");
            }

            if (pattern.indexOf('#') < 0 && pattern.indexOf('0') < 0) {
                // No digit placeholders: assume a date/time format.
                type = DATE_TIME_TYPE;
            } else {
                // number
                type = NUMBER_TYPE;
            }
        }

        // An empty pattern is replaced by the locale's short default. The cache key then holds
        // that concrete pattern, shared with callers who pass it explicitly.
        if (isEmpty) {
            DateFormat dateFormat;

            switch (type) {
            case NUMBER_TYPE:
                pattern = getPattern(NumberFormat.getInstance(locale));
                break;

            case DATE_TYPE:
                dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                pattern = getPattern(dateFormat);
                break;

            case TIME_TYPE:
                dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                pattern = getPattern(dateFormat);
                break;
                
            case DATE_TIME_TYPE:
                dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, locale);
                pattern = getPattern(dateFormat);
                break;
                
            default:
                throw new IllegalArgumentException(
                    "'" + type + "', unknown type" +  " of format");
            }
        }
            
        // Reusing one static probe means a cache hit allocates no key.
        probe.type = type;
        probe.pattern = pattern;
        probe.locale = locale;

        FormatEntry entry = (FormatEntry) formatMap.get(probe);
            
        if (entry == null) {
            Format format;

            if (type == NUMBER_TYPE) {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                // NaN and infinity print as these fixed words whatever the locale.
                symbols.setNaN("NaN");
                symbols.setInfinity("Infinity");             
                // A malformed pattern throws IllegalArgumentException here, before anything is
                // cached.
                format = new DecimalFormat(pattern, symbols);
            } else {
                format = new SimpleDateFormat(pattern, locale);
            }

            entry = new FormatEntry(type, pattern, locale, format);
            // The entry is both key and value, so a lookup with the probe returns the stored entry
            // and its format.
            formatMap.put(entry, entry);
        }

        // The returned format must not be modified.
        return entry.format;
    }

    private static HashMap formatMap = new HashMap();
    private static FormatEntry probe = new FormatEntry(UNKNOWN_TYPE, null, null, null);
    
    /**
     * @shortdesc Returns the pattern associated with the given format,
     * if any.
     * @param format the format. May be null.
     * @return the pattern associated with the format obtained via an invocation
     * to the <code>toPattern</code> method of {@link DecimalFormat} and of
     * {@link SimpleDateFormat}. This method returns null if <code>format</code> 
     * is null or if its type is not recognized.
     */
    public static String getPattern(Format format)
    {
        if (format instanceof DecimalFormat) {
            return ((DecimalFormat) format).toPattern();
        } else if (format instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) format).toPattern();
        } else {
            return null;
        }
    }

    /**
     * Shared, and its position result is never read.
     */
    private static FieldPosition ignoredFieldPosition =
        new FieldPosition(NumberFormat.INTEGER_FIELD);

    /**
     * @shortdesc Formats a variant value, adding an optional prefix and
     * an optional suffix.
     * <p>
     * When the prefix, the format and the suffix are all null, 
     * the variant value is simply converted to string.
     * 
     * @param prefix optional prefix string to be inserted before the
     * formatted variant value. May be null.
     * @param format the format. May be null.
     * @param suffix optional suffix string to be inserted after the
     * formatted variant value. May be null.
     * @param variant the variant to be formatted.
     * @return the formatted variant value.
     * @throws EvalException if the variant cannot be converted.
     */
    public static String format(String prefix, Format format, 
        String suffix, Variant variant)
        throws EvalException
    {
        // With no prefix, format or suffix, this takes the plain string conversion and builds no
        // buffer.
        if (prefix == null && format == null && suffix == null) {
            return variant.convertToString();
        } else {
            StringBuffer buf = new StringBuffer();

            if (prefix != null) {
                buf.append(prefix);
            }

            format(format, variant, buf);

            if (suffix != null) {
                buf.append(suffix);
            }

            return buf.toString();
        }
    }

    /**
     * @shortdesc Formats a variant value using a given {@link Format}.
     * <p>
     * If format is null, or if it is neither a {@link NumberFormat} nor 
     * a {@link DateFormat}, then the variant value is simply converted to 
     * string.
     * @param format the format. May be null.
     * @param variant the variant to be formatted.
     * @return the formatted variant value.
     * @throws EvalException if the variant cannot be converted.
     */
    public static String format(Format format, Variant variant)
        throws EvalException
    {
        StringBuffer buf = new StringBuffer();

        format(format, variant, buf);

        return buf.toString();
    }

    /**
     * @shortdesc Formats a variant value using a given {@link Format}
     * and appends the result to a <code>StringBuffer</code>.
     * <p>
     * If format is null, or if it is neither a {@link NumberFormat} nor 
     * a {@link DateFormat}, then the variant value is simply converted to 
     * string.
     * @param format the format. May be null.
     * @param variant the variant to be formatted.
     * @param buf the string buffer where the result is appended.
     * @throws EvalException if the variant cannot be converted.
     */
    public static void format(Format format, Variant variant, 
        StringBuffer buf)
        throws EvalException
    {
        // A NumberFormat receives the variant as a number and a DateFormat receives it as a Date.
        // Conversion failures surface as EvalException.
        if (format != null) {
            if (format instanceof NumberFormat) {
                ((NumberFormat) format).format(variant.convertToNumber(), 
                    buf, ignoredFieldPosition);
            } else if (format instanceof DateFormat) {
                Date date = DateVariantBase.toDate(variant);
                ((DateFormat) format).format(date, buf, ignoredFieldPosition);
            } else {
                buf.append(variant.convertToString());
            }
        } else {
            buf.append(variant.convertToString());
        }
    }
}
