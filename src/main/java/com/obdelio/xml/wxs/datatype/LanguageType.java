package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The definition of the built-in <code>language</code> datatype: a language tag such as "en" or
 * "fr-CA". Also gives access to the known two-letter (ISO 639-1) language codes.
 */
public class LanguageType extends TokenType
{
    public static final LanguageType BASE = new LanguageType();

    /**
     * Sorted two-letter language codes, as known to the Java runtime.
     */
    private static final String[] KNOWN_LANGUAGES = Locale.getISOLanguages();
    static {
        // Sorted in place because isKnownLanguage uses binarySearch, which needs ascending order.
        Arrays.sort(KNOWN_LANGUAGES);
    }

    protected LanguageType()
    {
    }

    private Object readResolve() throws ObjectStreamException
    {
        return (baseType == null) ? BASE : this;
    }

    /**
     * Accepts [a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*.
     */
    protected Value doParse(String s, PrefixToNamespace p2n,
                            UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        int length = s.length();
        int partLength = 0;
        boolean firstPart = true;

        // Runs one step past the end and treats the end as a '-', so the last part gets the same
        // empty-part check.
        for (int i = 0; i <= length; ++i) {
            char c = (i < length) ? s.charAt(i) : '-';

            if (c == '-') {
                // An empty part comes from a leading, doubled or trailing '-', or from an empty
                // string.
                if (partLength == 0) {
                    throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                        Msg.msg("languageSyntax", s));
                }
                partLength = 0;
                // From here on digits are allowed, so "en-1" passes while "1en" fails.
                firstPart = false;
            } else if (((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (!firstPart && c >= '0' && c <= '9'))
                       && ++partLength <= 8) {
                // Continue.
            } else {
                // Also reached on a ninth character in one part, e.g. "abcdefghi".
                throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                    Msg.msg("languageSyntax", s));
            }
        }

        // The string is kept as given. Its case is not changed.
        return new StringValue(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes n2p)
    {
        return "language";
    }

    // -----------------------------------------------------------------------

    /**
     * Tests whether the specified string is a known two-letter language code, e.g. "fr".
     * Codes are lower-case.
     */
    public static boolean isKnownLanguage(String code)
    {
        // Case-sensitive exact match, so "FR" is not found.
        return Arrays.binarySearch(KNOWN_LANGUAGES, code) >= 0;
    }

    /**
     * Returns all the known two-letter language codes, sorted.
     */
    public static String[] getKnownLanguages()
    {
        // A copy, so callers cannot reorder the shared array that binarySearch depends on.
        return KNOWN_LANGUAGES.clone();
    }

    /**
     * Returns the English name of a known language code, e.g. "French" for "fr", or null if the
     * code is not known.
     */
    public static String getKnownLanguageName(String code)
    {
        if (!isKnownLanguage(code)) {
            return null;
        }
        return new Locale(code).getDisplayLanguage(Locale.ENGLISH);
    }
}
