/*
 * Holds one search service: a display name and a URI template whose placeholders expandRequestURI
 * fills. The constructor records which placeholders occur, so expansion skips a replacement for
 * any that the template lacks. The search text and the language are percent-encoded as UTF-8,
 * keeping only letters, digits and a few punctuation marks. The short language forms are cut at
 * the first hyphen or underscore.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.util.StringUtil;

import java.io.UnsupportedEncodingException;

public final class WebSearchService
{
    public final String name;
    
    // Supports arguments of the form:
    // - ${lang}: language of the document text, e.g., "fr-CA".
    // - ${lang2}: language code part of ${lang}, e.g., "fr".
    // - ${locale}: default locale, e.g., "fr-CA-WIN".
    // - ${locale2}: language code part of ${locale}.
    // - ${searched}: UTF-8 URL-encoded string.

    public final String requestURI;
    
    private final boolean hasLang;
    private final boolean hasLang2;
    private final boolean hasLocale;
    private final boolean hasLocale2;
    private final boolean hasSearched;
    
    public WebSearchService(String name, String requestURI)
    {
        this.name = name;
        this.requestURI = requestURI;
        
        // Precomputed flags; "${lang}" is not a substring of "${lang2}", so the two flags and
        // replacements do not interfere.
        this.hasLang = (requestURI.indexOf("${lang}") >= 0);
        this.hasLang2 = (requestURI.indexOf("${lang2}") >= 0);
        this.hasLocale = (requestURI.indexOf("${locale}") >= 0);
        this.hasLocale2 = (requestURI.indexOf("${locale2}") >= 0);
        this.hasSearched = (requestURI.indexOf("${searched}") >= 0);
    }
    
    /**
     * The locale is inserted without encoding, while the search text and the language are
     * percent-encoded first.
     */
    public String expandRequestURI(String searched_, String lang, String locale)
    {
        String searched2 = encode(searched_);
        // The language comes from the document, so it is encoded too.
        String lang1 = encode(lang);
        // Derived from the encoded language, e.g. "fr-CA" gives "fr"; hyphens survive encoding, so
        // the cut still works.
        String lang2 = toLangCode(lang1);
        String locale2 = toLangCode(locale);
        String uri = this.requestURI;

        if (this.hasLang)
            uri = StringUtil.replaceAll(uri, "${lang}", lang1);
        
        if (this.hasLang2)
            uri = StringUtil.replaceAll(uri, "${lang2}", lang2);
        
        if (this.hasLocale)
            uri = StringUtil.replaceAll(uri, "${locale}", locale);
        
        if (this.hasLocale2)
            uri = StringUtil.replaceAll(uri, "${locale2}", locale2);

        // The encoded search text is inserted last, so its contents are never scanned for the
        // other placeholders.
        if (this.hasSearched)
            uri = StringUtil.replaceAll(uri, "${searched}", searched2);

        return uri;
    }
    
    /**
     * Letters, digits and - _ . ! ~ * ' ( ) are copied; every other char becomes its UTF-8 bytes
     * as %XX, e.g. a space gives "%20" and "é" gives "%C3%A9".
     */
    private static String encode(String s)
    {
        StringBuilder builder = new StringBuilder();
        int len = s.length();
        
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            
            switch (c) {
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
            case 'G':
            case 'H':
            case 'I':
            case 'J':
            case 'K':
            case 'L':
            case 'M':
            case 'N':
            case 'O':
            case 'P':
            case 'Q':
            case 'R':
            case 'S':
            case 'T':
            case 'U':
            case 'V':
            case 'W':
            case 'X':
            case 'Y':
            case 'Z':
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'o':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'u':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
            case '_':
            case '.':
            case '!':
            case '~':
            case '*':
            case '\'':
            case '(':
            case ')':
                builder.append(c);
                break;
             
            default:
                {
                    byte[] bytes;
                    
                    try {
                        bytes = Character.toString(c).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                        // On this failure the whole encoded result is null.
                        return null;
                    }
                    
                    for (byte b : bytes) {
                        // Maps a signed byte to 0..255, e.g. -61 becomes 195, which is hex "c3"
                        // and is written as "C3".
                        int ib = b;
                        if (ib < 0)
                            ib = 256 + ib;
                        
                        String hex = Integer.toHexString(ib);
                        
                        builder.append('%');

                        // Number of hex digits is always 2.
                        if (hex.length() == 1)
                            builder.append('0');
                        
                        builder.append(hex.toUpperCase());
                    }
                }
	        break;
            }
        }
        
        return builder.toString();
    }
    
    /**
     * Cuts at the first hyphen, or at the first underscore when there is none, e.g. "en_US" gives
     * "en"; a separator at index 0 returns the input unchanged.
     */
    private static String toLangCode(String lang_)
    {
        int i = lang_.indexOf('-');
        if (i < 0)
            i = lang_.indexOf('_');
        
        if (i > 0)
            return lang_.substring(0, i);
        else
            return lang_;
    }
}
