/*
 * Parses the pseudo-attribute text of a processing instruction into a formula tree, with an
 * optional locale, display format, disabled flag and target attribute name, and writes such data
 * back out as text. fromString runs splitData to sort the raw values into five slots, then hands
 * each present slot to its own parse method. The locale is parsed before the format so that the
 * format is built for that locale. Every failure surfaces as an IllegalArgumentException carrying
 * a message from Msg. toString reverses the process, doubling braces in the format prefix and
 * suffix so that parseFormat reads them back the same way; fromString works through the static
 * arrays specParts and formatParts on every call.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * @exclude Exclude this class from public API documentation.
 */
public final class ParsedPIData
{
    public FormulaNode formula; // As in: formula='...'
    public Locale locale; // As in: locale='...'
    /**
     * formatPrefix and formatSuffix hold the literal text around the braced pattern, already
     * unquoted, and are null when absent or empty.
     */
    public String formatPrefix; // As in: format='prefix{...}suffix'
    public Format format; // As in: format='prefix{...}suffix'
    public String formatSuffix; // As in: format='prefix{...}suffix'
    public boolean disabled; // As in: disabled='...'
    public Name attributeName; // As in: attribute='...'

    public ParsedPIData()
    {
    }

    /**
     * Returns a new instance in which formula is always set; the other fields keep null or false
     * when their pseudo-attribute is missing. Example: formula='A1+1' format='{0.00} kg' gives a
     * formula, a format built from "0.00", no prefix and the suffix " kg".
     */
    public static ParsedPIData fromString(String piData,
                                          PrefixToNamespace namespaces)
        throws IllegalArgumentException
    {
        splitData(piData, specParts);
        ParsedPIData parsedData = new ParsedPIData();
        parsedData.formula = parseFormula(specParts[0]);

        if (specParts[1] != null) {
            parsedData.locale = parseLocale(specParts[1]);
        }

        if (specParts[2] != null) {
            // The format is parsed into the shared formatParts array and copied out at once,
            // because the next parseFormat call on that array overwrites it.
            parseFormat(specParts[2], formatParts, parsedData.locale);

            parsedData.formatPrefix = (String) formatParts[0];
            parsedData.format = (Format) formatParts[1];
            parsedData.formatSuffix = (String) formatParts[2];
        }

        if (specParts[3] != null) {
            parsedData.disabled = parseDisabled(specParts[3]);
        }

        if (specParts[4] != null) {
            parsedData.attributeName =
                parseAttributeName(specParts[4], namespaces);
        }

        return parsedData;
    }

    /**
     * Fills specParts with the unescaped values of formula, locale, format, disabled and attribute
     * at indexes 0 to 4, leaving null for any that are absent; the caller must supply at least
     * five slots.
     */
    public static void splitData(String piData, String[] specParts)
        throws IllegalArgumentException
    {
        // Clearing first matters because the array is reused across calls; a stale value would
        // otherwise trip the duplicate check or leak into the result.
        specParts[4] = null; // attribute
        specParts[3] = null; // disabled
        specParts[2] = null; // format
        specParts[1] = null; // locale
        specParts[0] = null; // formula

        String[] parts = ProcessingInstruction.parsePseudoAttributes(piData);

        // A null result means the text could not be read as name='value' pairs.
        if (parts == null) {
            throw new IllegalArgumentException(
                Msg.msg("unstructuredPIData", piData));
        }

        // parts alternates names and values, so each step consumes one pair.
        for (int j = 0; j < parts.length; j += 2) {
            String name = parts[j];
            String value = parts[j + 1];
            int index = -1;

            if (PI_FORMULA_ATTRIBUTE.equals(name)) {
                index = 0;
            } else if (PI_LOCALE_ATTRIBUTE.equals(name)) {
                index = 1;
            } else if (PI_FORMAT_ATTRIBUTE.equals(name)) {
                index = 2;
            } else if (PI_DISABLED_ATTRIBUTE.equals(name)) {
                index = 3;
            } else if (PI_ATTRIBUTE_ATTRIBUTE.equals(name)) {
                index = 4;
            }

            // Any name other than the five known ones rejects the whole data.
            if (index < 0) {
                throw new IllegalArgumentException(
                    Msg.msg("unknownPseudoAttribute", name));
            }

            // A pseudo-attribute given twice is an error rather than the last one winning.
            if (specParts[index] != null) {
                throw new IllegalArgumentException(
                    Msg.msg("pseudoAttributeAlreadyDefined", name));
            }

            specParts[index] = XMLUtil.unescapeXML(value);
        }

        // formula is the only mandatory pseudo-attribute.
        if (specParts[0] == null) {
            throw new IllegalArgumentException(
                Msg.msg("missingFormula", piData));
        }
    }

    private static final String PI_FORMULA_ATTRIBUTE = "formula";
    private static final String PI_LOCALE_ATTRIBUTE = "locale";
    private static final String PI_FORMAT_ATTRIBUTE = "format";
    private static final String PI_DISABLED_ATTRIBUTE = "disabled";
    private static final String PI_ATTRIBUTE_ATTRIBUTE = "attribute";

    /**
     * Scratch buffers reused by fromString on every call instead of allocating new arrays.
     */
    private static String[] specParts = new String[5];
    private static Object[] formatParts = new Object[3];

    /**
     * Converts parser failures into IllegalArgumentException: a ParseException becomes a syntax
     * error with the line and column from ParserUtil, and a TokenMgrError becomes a lexical error
     * with its message.
     */
    public static FormulaNode parseFormula(String expression)
        throws IllegalArgumentException
    {
        FormulaNode formula = null;

        try {
            formula = Parser.parse(expression);
        } catch (ParseException ex) {
            int line = ParserUtil.getLine(ex);
            int column = ParserUtil.getColumn(ex);

            throw new IllegalArgumentException(
                Msg.msg("syntaxError", new Integer(line), new Integer(column),
                        ex.getMessage()));
        } catch (TokenMgrError ex) {
            throw new IllegalArgumentException(
                Msg.msg("lexicalError", ex.getMessage()));
        }

        return formula;
    }

    /**
     * Surrounding whitespace is ignored, and an unknown locale label is rejected rather than
     * replaced by a default.
     */
    public static Locale parseLocale(String localeValue)
        throws IllegalArgumentException
    {
        localeValue = localeValue.trim();
        Locale locale = FormatUtil.getLocale(localeValue);

        if (locale == null) {
            throw new IllegalArgumentException(
                Msg.msg("unknownLocale", localeValue));
        }

        return locale;
    }

    /**
     * Splits a value such as prefix{pattern}suffix into formatParts: index 0 is the prefix, 1 the
     * Format built from the pattern, 2 the suffix; literal braces in the prefix or suffix are
     * written doubled. Example: "{{x}} {0.00} kg" skips the doubled braces, finds the pattern
     * "0.00" between indexes 6 and 11, and yields the prefix "{x} " and the suffix " kg".
     */
    public static void parseFormat(String formatValue,
                                   Object[] formatParts,
                                   Locale locale)
        throws IllegalArgumentException
    {
        formatParts[2] = null;
        formatParts[1] = null;
        formatParts[0] = null;

        int formatLength = formatValue.length();
        int fmtStart = formatValue.indexOf('{');

        // Skips "{{" pairs so that an escaped brace in the prefix is not taken as the start of the
        // pattern.
        while (fmtStart >= 0 && fmtStart + 1 < formatLength &&
               formatValue.charAt(fmtStart + 1) == '{') {
            fmtStart = formatValue.indexOf('{', fmtStart + 2);
        }

        int fmtEnd = formatValue.lastIndexOf('}');

        // Mirrors the loop above from the right, skipping "}}" pairs in the suffix.
        while (fmtEnd >= 0 && fmtEnd - 1 >= 0 &&
               formatValue.charAt(fmtEnd - 1) == '}') {
            fmtEnd = formatValue.lastIndexOf('}', fmtEnd - 2);
        }

        String fmtPattern;

        // With no braces at all the whole value is the pattern and there is no prefix or suffix;
        // an unmatched or reversed brace is an error.
        if (fmtStart < 0 && fmtEnd < 0) {
            fmtPattern = formatValue;
        } else if (fmtStart >= 0 && fmtEnd >= 0 && fmtEnd >= fmtStart) {
            fmtPattern = formatValue.substring(fmtStart + 1, fmtEnd);
        } else {
            throw new IllegalArgumentException(
                Msg.msg("invalidFormat", formatValue));
        }

        // An empty value is rejected, but an empty "{}" yields a MessageFormat that prints the
        // value unchanged.
        if (fmtPattern.length() == 0) {
            // The identity comparison separates the case where the whole value is the pattern from
            // a substring taken between braces.
            if (fmtPattern == formatValue) {
                throw new IllegalArgumentException(Msg.msg("emptyFormat"));
            }

            formatParts[1] = new MessageFormat("{0}");
        } else {
            try {
                // locale is null when no locale pseudo-attribute was given. Pattern errors are
                // rethrown with the offending pattern and the reason.
                formatParts[1] = FormatUtil.getFormat(fmtPattern, locale, 0);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(
                    Msg.msg("invalidFormatPattern", fmtPattern,
                            MiscUtil.reason(ex)));
            }
        }

        // A prefix and suffix exist only in the braced form; empty ones become null so that
        // toString omits them.
        if (fmtPattern != formatValue) {
            formatParts[0] = formatValue.substring(0, fmtStart);

            if (((String) formatParts[0]).length() == 0) {   
                formatParts[0] = null;
            }

            // Unquoting runs only when a brace is present.
            if (formatParts[0] != null &&
                containsFormatQuotes((String) formatParts[0])) {
                formatParts[0] = unquoteFormat((String) formatParts[0]);
            }
            formatParts[2] = formatValue.substring(fmtEnd + 1);

            if (((String) formatParts[2]).length() == 0) {   
                formatParts[2] = null;
            }

            if (formatParts[2] != null &&
                containsFormatQuotes((String) formatParts[2])) {
                formatParts[2] = unquoteFormat((String) formatParts[2]);
            }
        }
    }

    private static final boolean containsFormatQuotes(String s)
    {
        return s.indexOf('{') >= 0 || s.indexOf('}') >= 0;
    }

    /**
     * Collapses each doubled brace to one and keeps a lone brace as it is. Example: "a{{b}c"
     * becomes "a{b}c".
     */
    private static final String unquoteFormat(String s)
    {
        StringBuffer d = new StringBuffer();
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            switch (c) {
            case '{':
            case '}':
                if (i + 1 < len && s.charAt(i + 1) == c) {
                    ++i;
                }
                break;
            } // switch

            d.append(c);
        }

        return d.toString();
    }

    /**
     * Only the exact word "true", after trimming, sets the flag; "TRUE" or "yes" yield false.
     */
    public static boolean parseDisabled(String disabledValue)
    {
        disabledValue = disabledValue.trim();
        return "true".equals(disabledValue);
    }

    /**
     * Prefixes in the name are resolved through namespaces; a value that Name.parse cannot read is
     * rejected as a malformed qualified name.
     */
    public static Name parseAttributeName(String attributeValue,
                                          PrefixToNamespace namespaces)
        throws IllegalArgumentException
    {
        attributeValue = attributeValue.trim();
        Name attrName = Name.parse(attributeValue, true, namespaces);

        if (attrName == null) {
            throw new IllegalArgumentException(
                Msg.msg("malformedQName", attributeValue));
        }

        return attrName;
    }

    public String toString()
    {
        return toString(null);
    }

    public String toString(NamespaceToPrefixes prefixMap)
    {
        return toString(formula.toString(), prefixMap);
    }

    /**
     * Writes each pseudo-attribute on its own line, formula first, in the syntax fromString reads,
     * with formulaPattern XML-escaped. The locale is written only together with a format, so a
     * locale without a format is dropped.
     */
    public String toString(String formulaPattern, NamespaceToPrefixes prefixMap)
    {
        StringBuffer s = new StringBuffer();
        s.append(PI_FORMULA_ATTRIBUTE);
        s.append('=');
        s.append('\'');
        XMLUtil.escapeXML(formulaPattern, s);
        s.append('\'');

        if (format != null) {
            if (locale != null) {
                s.append('\n');
                s.append(PI_LOCALE_ATTRIBUTE);
                s.append('=');
                s.append('\'');
                s.append(FormatUtil.toLabel(locale));
                s.append('\'');
            }

            s.append('\n');
            s.append(PI_FORMAT_ATTRIBUTE);
            s.append('=');
            s.append('\'');

            if (formatPrefix != null) {
                String prefix = formatPrefix;

                // Braces in the prefix are doubled so that parseFormat does not take them for the
                // pattern delimiters.
                if (containsFormatQuotes(prefix)) {
                    prefix = quoteFormat(prefix);
                }
                XMLUtil.escapeXML(prefix, s);
            }

            s.append('{');

            // Only decimal and date formats yield a pattern here. Any other Format, such as the
            // MessageFormat made for "{}", writes empty braces, which parseFormat reads back as
            // the same pass-through format.
            if (format instanceof DecimalFormat) {
                XMLUtil.escapeXML(((DecimalFormat) format).toPattern(), s);
            } else if (format instanceof SimpleDateFormat) {
                XMLUtil.escapeXML(((SimpleDateFormat) format).toPattern(), s);
            }

            s.append('}');

            if (formatSuffix != null) {
                String suffix = formatSuffix;

                if (containsFormatQuotes(suffix)) {
                    suffix = quoteFormat(suffix);
                }
                XMLUtil.escapeXML(suffix, s);
            }

            s.append('\'');
        }

        // disabled is written only when true, since its absence already parses as false.
        if (disabled) {
            s.append('\n');
            s.append(PI_DISABLED_ATTRIBUTE);
            s.append('=');
            s.append('\'');
            s.append("true");
            s.append('\'');
        }

        if (attributeName != null) {
            s.append('\n');
            s.append(PI_ATTRIBUTE_ATTRIBUTE);
            s.append('=');
            s.append('\'');
            // The name is formatted with prefixMap, which is null when called through toString().
            s.append(attributeName.format(true, prefixMap));
            s.append('\'');
        }

        return s.toString();
    }

    /**
     * Inverse of unquoteFormat: every brace is doubled. Example: "{x}" becomes "{{x}}".
     */
    private static final String quoteFormat(String s)
    {
        StringBuffer d = new StringBuffer();
        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);

            switch (c) {
            case '{':
            case '}':
                d.append(c);
                break;
            } // switch

            d.append(c);
        }

        return d.toString();
    }
}
