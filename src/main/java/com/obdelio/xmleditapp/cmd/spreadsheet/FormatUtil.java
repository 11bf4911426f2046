/*
 * Builds and caches java.text formats for numbers and dates, and applies them to XPath Variants.
 * The locale comes from the explicit argument if given. Otherwise it comes from a language
 * attribute found by walking up from the context node, with the attribute name and a default
 * language taken from spell-check options when present, and Locale.US as the last resort. Language
 * labels are matched against the JDK locales case-insensitively, accepting '-' or '_', and fall
 * back to the language alone. Formats are cached in a static map keyed by type, pattern and
 * locale, and looked up through a shared mutable probe entry.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class FormatUtil 
{
    private FormatUtil() {
    }

    /**
     * Both are filled on first use and then kept for the life of the class.
     */
    private static Locale[] availableLocales;
    private static HashMap<String, Locale> localeMap;

    static
    {
        availableLocales = null;
        localeMap = null;
    }

    /**
     * Asks the JDK for its locale list only on the first call.
     */
    public static Locale[] getAvailableLocales()
    {
        if (availableLocales == null)
            availableLocales = Locale.getAvailableLocales();
        return availableLocales;
    }

    /**
     * Java's locale string with hyphens instead of underscores, e.g. en_US becomes en-US.
     */
    public static String toLabel(Locale locale)
    {
        String label = locale.toString();
        label = label.replace('_', '-');
        return label;
    }

    /**
     * The map holds each locale's lowercase toString in both forms, e.g. "en_us" and "en-us", so
     * either separator matches.
     */
    public static Locale getLocale(String label)
    {
        if (localeMap == null)
        {
            localeMap = new HashMap<String, Locale>();
            Locale[] locales = FormatUtil.getAvailableLocales();

            for (int i = 0; i < locales.length; ++i)
            {
                Locale locale = locales[i];

                String name = locale.toString();
                name = name.toLowerCase();
                localeMap.put(name, locale);

                name = name.replace('_', '-');
                localeMap.put(name, locale);
            }
        }

        String name = label.toLowerCase();
        Locale locale = localeMap.get(name);
        if (locale != null)
            return locale;

        locale = null;
        int length = name.length();
        char c;

        // Fallback when there is no exact match and the third character is a separator: try the
        // first five characters normalized to '-' (e.g. "fr_ca_x" becomes "fr-ca"), then the
        // two-letter language ("fr"). Labels without a separator at index 2 give null.
        if (length >= 3 &&
            ((c = name.charAt(2)) == '-' || c == '_'))
        {
            if (length >= 5)
            {
                name = name.substring(0, 5);
                if (c != '-')
                    name = name.replace('_', '-');

                locale = localeMap.get(name);
                if (locale != null)
                    return locale;
            }

            name = name.substring(0, 2);
            locale = localeMap.get(name);
        }

        return locale;
    }

    public static enum FormatType
    {
        UNKNOWN, NUMBER, DATE, TIME, DATE_TIME
    } 

    // Format cache --------------------------------------------------------
    
    private static final class FormatEntry
    {
        /**
         * One object serves as both key and value in the cache, with its type, pattern and locale
         * forming the key.
         */
        public FormatType type;
        public String pattern;
        public Locale locale;
        public Format format;

        public FormatEntry(FormatType type, String pattern, Locale locale,
                    Format format)
        {
            this.type = type;
            this.pattern = pattern;
            this.locale = locale;
            this.format = format;
        }

        @Override
        public int hashCode() {
            // Combines all three key fields, so entries with equal type, pattern and locale share
            // one cached Format.
            return type.hashCode() ^ pattern.hashCode() ^ 
                   locale.hashCode();
        }
        
        @Override
        public boolean equals(Object other) 
        {
            if (other != null && other instanceof FormatEntry)
            {
                FormatEntry other2 = (FormatEntry) other;
                return type == other2.type && pattern.equals(other2.pattern) &&
                       (locale == null && other2.locale == null || 
                        locale != null && locale.equals(other2.locale));
            }
            else
                return false;
        }
    }

    /**
     * Maps each entry to itself, so a lookup with the probe returns the stored entry that holds
     * the Format.
     */
    private static HashMap<FormatEntry, FormatEntry> formatMap;
    /**
     * Reusable lookup key, overwritten on each getFormat call and never stored in the map.
     */
    private static FormatEntry probe;

    static
    {
        formatMap = new HashMap<FormatEntry, FormatEntry>();
        probe = new FormatEntry(FormatType.UNKNOWN, null, null, null);
    }

    public static Format getFormat(FormatType type, String pattern, 
                Locale locale, XNode context)
       throws IllegalArgumentException
    {
        // Find suitable locale -------------------------------------------

        if (locale == null)
        {
            if (context != null)
            {
                Document doc = (Document) context.document();
                if (doc != null)
                {
                    Name attr = Name.XML_LANG;
                    String language = null;

                    // Spell-check options, when present, replace the attribute name with the first
                    // one they list and supply a default language used if no attribute is found.
                    SpellCheckOptions options = (SpellCheckOptions)
                        doc.getProperty(
                            SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);
                    if (options != null)
                    {
                        if (options.languageAttributes != null &&
                            options.languageAttributes.length > 0)
                            attr = options.languageAttributes[0];
                        language = options.defaultLanguage;
                    }

                    // Find (lang) in context's DOM tree.

                    Element e = null;

                    // Start element: the node itself, an attribute's owner, the parent of a
                    // text-like node (or the root if it has none), or the root for the document
                    // node.
                    switch (context.type())
                    {
                    case ELEMENT:
                        e = (Element) context;
                        break;

                    case ATTRIBUTE:
                        e = ((Attribute) context).element;
                        break;

                    case TEXT:
                    case COMMENT:
                    case PROCESSING_INSTRUCTION:
                    case DOCUMENT_TYPE_DECLARATION:
                    {
                        e = ((Node) context).getParentElement();
                        if (e == null)
                            e = doc.getRootElement();
                        break;
                    }

                    case DOCUMENT:
                        e = doc.getRootElement();
                        break;

                    default:
                        break;
                    }

                    // Walks up to the nearest non-blank language attribute; e.g. "de-DE" on an
                    // ancestor is looked up as "de-de".
                    while (e != null)
                    {
                        String lang = e.getAttribute(attr);
                        if (lang != null)
                        {
                            lang = lang.trim();
                            if (lang.length() > 0)
                            {
                                language = lang;
                                break;
                            }
                        }

                        e = e.getParentElement();
                    }

                    if (language != null)
                        locale = getLocale(language);
                }
            }

            // Still not set ? 

            if (locale == null)
                locale = Locale.US;
        }

        // Guess the type of Format if needed -----------------------------

        boolean guessNumber = (pattern == null || 
                               (pattern = pattern.trim()).length() == 0);

        // guessNumber is true for a null or blank pattern, and the pattern is trimmed as a side
        // effect. An UNKNOWN type needs a pattern: any '#' or '0' means NUMBER, anything else
        // DATE_TIME, so "0.00" is a number and "dd/MM/yyyy" a date-time.
        if (type == FormatType.UNKNOWN)
        {
            if (guessNumber)
            {
                throw new IllegalArgumentException(
                    "cannot guess format type from an empty pattern");
            }

            if (pattern.indexOf('#') >= 0 || pattern.indexOf('0') >= 0)
                type = FormatType.NUMBER;
            else 
                type = FormatType.DATE_TIME;
        }

        // Get pattern if empty or null -----------------------------------

        if (guessNumber)
        {
            // An empty pattern is replaced by the locale's default pattern (SHORT style for dates
            // and times), so the derived pattern becomes part of the cache key.
            switch (type)
            {
            case NUMBER:
            {
                NumberFormat format = NumberFormat.getInstance(locale);
                pattern = getPattern(format);
                break;
            }

            case DATE:
            {
                DateFormat format = DateFormat.getDateInstance(
                            DateFormat.SHORT, locale);
                pattern = getPattern(format);
                break;
            }

            case TIME:
            {
                DateFormat format = DateFormat.getTimeInstance(
                            DateFormat.SHORT, locale);
                pattern = getPattern(format);
                break;
            }

            case DATE_TIME:
            {
                DateFormat format = DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT, locale);
                pattern = getPattern(format);
                break;
            }

            default:
                // Never happens.
                throw new IllegalArgumentException(
                    "'" + type + "', unknown type of format");
            }
        }

        // Get cached format ----------------------------------------------

        probe.type = type;
        // The probe is overwritten before each lookup, so it must not be held between calls.
        probe.pattern = pattern;
        probe.locale = locale;

        FormatEntry entry = formatMap.get(probe);
        if (entry == null) // format not yet cached -> cache it
        {
            Format format = null;

            // A number format gets fixed "NaN" and "Infinity" symbols instead of the locale's.
            // Every other type, DATE and TIME included, gets a SimpleDateFormat. An invalid
            // pattern makes either constructor throw IllegalArgumentException, and nothing is
            // cached.
            if (type == FormatType.NUMBER)
            {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
                symbols.setNaN("NaN");
                symbols.setInfinity("Infinity");
                format = new DecimalFormat(pattern, symbols);
            }
            else
            {
                format = new SimpleDateFormat(pattern, locale);
            }

            entry = new FormatEntry(type, pattern, locale, format);
            formatMap.put(entry, entry);
        }

        return entry.format;
    }

    /**
     * Returns the pattern of a DecimalFormat or SimpleDateFormat, and null for any other Format.
     */
    public static String getPattern(Format format) 
    {
        if (format instanceof DecimalFormat)
        {
            DecimalFormat format2 = (DecimalFormat) format;
            return format2.toPattern();
        }
        else if (format instanceof SimpleDateFormat)
        {
            SimpleDateFormat format2 = (SimpleDateFormat) format;
            return format2.toPattern();
        }
        else
            return null;
    }

    /**
     * With no prefix, format or suffix, the value's plain string conversion is returned. Otherwise
     * prefix "$", a "0.00" format and suffix " USD" turn 3.5 into "$3.50 USD".
     */
    public static String format(String prefix,
                Format format, String suffix, 
                Variant var) 
        throws EvalException
    {
        if (prefix == null && format == null && suffix == null)
            return var.convertToString();
        else
        {
            // var is formatted with format then concatenated with 
            // prefix and suffix.

            StringBuilder buf = new StringBuilder();
            if (prefix != null)
                buf.append(prefix);

            format(format, var, buf);

            if (suffix != null)
                buf.append(suffix);

            return buf.toString();
        }
    }

    public static String format(Format format, Variant var) 
        throws EvalException
    {
        StringBuilder buf = new StringBuilder();
        format(format, var, buf);
        return buf.toString();
    }

    /**
     * A NumberFormat takes the value through convertToNumber and a DateFormat through
     * DateVariantBase.toDate; a null format or any other Format falls back to convertToString.
     */
    public static void format(Format format, Variant var, StringBuilder buf) 
        throws EvalException
    {
        if (format != null)
        {
            if (format instanceof NumberFormat)
            {
                NumberFormat format2 = (NumberFormat) format;
                double value = var.convertToNumber();

                buf.append(format2.format(value));
            }
            else if (format instanceof DateFormat)
            {
                DateFormat format2 = (DateFormat) format;
                Date value = DateVariantBase.toDate(var);

                buf.append(format2.format(value));
            }
            else
            {
                // Should never happen.
                buf.append(var.convertToString());
            }
        }
        else 
            buf.append(var.convertToString());
    }
}
