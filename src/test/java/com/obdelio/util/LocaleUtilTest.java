/*
 * Checks LocaleUtil's handling of language tags. normalizeLang trims the tag, turns underscores
 * into hyphens and sets the case of each subtag, and it can also split the tag into language and
 * rest. getLocale returns null for malformed codes, and getIndividualLanguageCode maps a locale to
 * its individual language code.
 */
package com.obdelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.Test;

public class LocaleUtilTest
{
    @Test
    public void normalizeLangFixesSeparatorsAndCase()
    {
        assertEquals("fr-CA", LocaleUtil.normalizeLang(" FR_ca "));
        assertEquals("zh-Hant-TW", LocaleUtil.normalizeLang("ZH-hant-tw"));
        assertEquals("en", LocaleUtil.normalizeLang("EN"));
    }

    @Test
    public void normalizeLangSplitsLanguageFromRest()
    {
        String[] parts = new String[2];
        // The language goes into parts[0] and everything after it into parts[1].
        assertEquals("pt-BR", LocaleUtil.normalizeLang("pt_br", parts));
        assertArrayEquals(new String[] { "pt", "BR" }, parts);

        // The same array is reused, so when there is no rest the second slot must be reset to null
        // rather than keep "BR".
        assertEquals("de", LocaleUtil.normalizeLang("de", parts));
        assertArrayEquals(new String[] { "de", null }, parts);
    }

    @Test
    public void getLocaleRejectsMalformedCodes()
    {
        assertEquals(new Locale("fr", "CA"), LocaleUtil.getLocale("fr_CA"));
        // Digits and the empty string are not language codes, so null is returned instead of a
        // Locale.
        assertNull(LocaleUtil.getLocale("12"));
        assertNull(LocaleUtil.getLocale(""));
    }

    @Test
    public void individualLanguageCode()
    {
        assertEquals("fr", LocaleUtil.getIndividualLanguageCode(Locale.CANADA_FRENCH));
        // The Norwegian macrolanguage "no" maps to "nb", and to "nn" when the variant is NY.
        assertEquals("nb", LocaleUtil.getIndividualLanguageCode(new Locale("no", "NO")));
        assertEquals("nn", LocaleUtil.getIndividualLanguageCode(new Locale("no", "NO", "NY")));
    }
}
