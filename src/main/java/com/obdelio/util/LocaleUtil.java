package com.obdelio.util;

import java.util.Locale;

/**
 * Utilities related to languages (as found in <tt>xml:lang</tt>
 * attributes) and locales.
 */
public final class LocaleUtil
{
    private LocaleUtil() {}

    /**
     * Equivalent to <code>normalizeLang(lang, null)</code>.
     */
    public static String normalizeLang(String lang) {
        return normalizeLang(lang, null);
    }

    /**
     * Normalizes a language code such as <code>"FR_ca"</code> to the
     * form <code>"fr-CA"</code>: parts are separated by '-' (a '_' is
     * accepted too), the first part (the language) is in lower case, the
     * following parts in upper case when they have 2 letters (regions), in
     * title case when they have 4 letters (scripts), in lower case
     * otherwise. Empty parts are dropped.
     *
     * @param lang language code to be normalized
     * @param langParts if not <code>null</code>, an array of at least 2
     * elements which receives the language (element #0) and what follows
     * it, e.g. <code>"CA"</code>, or <code>null</code> if nothing follows
     * it (element #1)
     * @return normalized language code
     */
    public static String normalizeLang(String lang, String[] langParts) {
        // A null lang throws NullPointerException. Separator runs count as one, e.g. "en--US"
        // gives "en-US"; a leading separator yields an empty part, skipped below.
        String[] parts = lang.trim().split("[-_]+");
        StringBuilder buffer = new StringBuilder();
        int first = -1;

        for (String part : parts) {
            if (part.length() == 0) {
                continue;
            }

            if (buffer.length() == 0) {
                buffer.append(part.toLowerCase(Locale.ROOT));
                // first marks where the language ends, i.e. where the "-" before the rest goes.
                first = buffer.length();
                continue;
            }

            buffer.append('-');
            switch (part.length()) {
            case 2:
                buffer.append(part.toUpperCase(Locale.ROOT));
                break;
            // E.g. "LATN" becomes "Latn".
            case 4:
                buffer.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
                buffer.append(part.substring(1).toLowerCase(Locale.ROOT));
                break;
            default:
                buffer.append(part.toLowerCase(Locale.ROOT));
            }
        }

        String normalized = buffer.toString();
        if (langParts != null) {
            // first < 0 when lang has no non-empty part, so normalized is empty; first equals the
            // length when only the language is present.
            if (first < 0 || first == normalized.length()) {
                langParts[0] = normalized;
                langParts[1] = null;
            } else {
                langParts[0] = normalized.substring(0, first);
                // Skips the "-": "fr-CA" gives "fr" and "CA".
                langParts[1] = normalized.substring(first + 1);
            }
        }
        return normalized;
    }

    /**
     * Returns the Locale corresponding to specified language code (e.g.
     * <code>"en"</code>, <code>"fr-CA"</code>, <code>"pt_BR"</code>).
     *
     * @return the Locale or <code>null</code> if <code>lang</code> is not a
     * well-formed language code
     */
    public static Locale getLocale(String lang) {
        Locale locale = Locale.forLanguageTag(normalizeLang(lang));
        // forLanguageTag does not throw on ill-formed input; an empty language shows that none was
        // found.
        if (locale.getLanguage().length() == 0) {
            return null;
        }
        return locale;
    }

    /**
     * Returns the code of the individual language of specified locale,
     * e.g. <code>"fr"</code> for <code>fr_CA</code>. Macrolanguage
     * <code>"no"</code> (Norwegian) gives individual language
     * <code>"nb"</code> (Bokm&aring;l), or <code>"nn"</code> (Nynorsk) for
     * variant <code>NY</code>.
     */
    public static String getIndividualLanguageCode(Locale locale) {
        String lang = locale.getLanguage();
        if ("no".equals(lang)) {
            // Any other variant, or none, gives Bokmål.
            lang = "NY".equals(locale.getVariant()) ? "nn" : "nb";
        }
        return lang;
    }
}
