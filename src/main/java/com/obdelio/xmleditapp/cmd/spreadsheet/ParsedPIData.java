/*
 * Parses the pseudo-attribute data of a formula processing instruction into a formula tree plus an
 * optional locale, format, disabled flag and target attribute name, and writes such an object back
 * out as pseudo-attribute text. fromString drives the parse: splitData sorts the raw
 * pseudo-attributes into five slots of a shared static array, each filled slot then goes through
 * its own parser, and parseFormat returns prefix, Format and suffix through a second shared static
 * array. Every failure surfaces as an IllegalArgumentException with a localized message. The
 * writer doubles literal braces again, so its output parses back to the same parts.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class ParsedPIData {
    /**
     * Set by fromString from the required formula pseudo-attribute; toString() dereferences it, so
     * it must be non-null before that call.
     */
    public FormulaNode formula;
    public Locale locale; // May be null.
    public String formatPrefix; // May be null.
    public Format format; // May be null.
    public String formatSuffix; // May be null.
    /**
     * True only when the disabled pseudo-attribute reads exactly "true" after trimming; otherwise
     * false.
     */
    public boolean disabled;
    public Name attributeName; // May be null.

    public static ParsedPIData fromString(String piData, XNode rootNode)
        throws IllegalArgumentException
    {
        // Fills specParts by slot: 0 formula, 1 locale, 2 format, 3 disabled, 4 attribute; absent
        // ones stay null.
        splitData(piData, specParts);

        ParsedPIData parts = new ParsedPIData();
        parts.formula = parseFormula(specParts[0]);

        if (specParts[1] != null) {
            // A locale was specified.
            parts.locale = parseLocale(specParts[1]);
        }
        // Handled after the locale because parseFormat builds locale-dependent formats from
        // parts.locale, which is still null when no locale was given.
        if (specParts[2] != null) {
            // A format was specified.
            parseFormat(specParts[2], formatParts, parts.locale, rootNode);
            // Without braces in the format, slots 0 and 2 stay null, and so do prefix and suffix.
            parts.formatPrefix = (String) formatParts[0];
            parts.format       = (Format) formatParts[1];
            parts.formatSuffix = (String) formatParts[2];
        }
        if (specParts[3] != null) {
            // disabled was specified.
            parts.disabled = parseDisabled(specParts[3]);
        }
        if (specParts[4] != null) {
            // An attribute was specified.
            NamespacePrefixMap prefixToNS = null;
            if (rootNode != null) {
                prefixToNS = rootNode.namespacePrefixMap();
            }
            parts.attributeName = parseAttributeName(specParts[4], prefixToNS);
        }
        return parts;
    }

    // ------------------------------------------------------------------------
    // Parsing a formula-PI
    // ------------------------------------------------------------------------

    public static void splitData(String piData, String[] specParts)
        throws IllegalArgumentException
    {
        // All slots are cleared first because specParts is reused across calls, and a null slot is
        // how a missing or not-yet-seen pseudo-attribute is detected below.
        specParts[4] = null; // attribute
        specParts[3] = null; // disabled
        specParts[2] = null; // format
        specParts[1] = null; // locale
        specParts[0] = null; // formula

        // Split piData into pseudo-attributes.
        String[] attsNames = ProcessingInstruction.
            parsePseudoAttributes(piData);
        if (attsNames == null) {
            throw new IllegalArgumentException(Msg.msg(
                "unstructuredPIData", piData));
        }

        int k = -1;

        // The array alternates names and values: the name at i, its value at i + 1.
        for (int i = 0; i < attsNames.length; i += 2) {
            String name = attsNames[i];
            String value = attsNames[i + 1];

            if ("formula".equals(name)) {
                k = 0;
            } else if ("locale".equals(name)) {
                k = 1;
            } else if ("format".equals(name)) {
                k = 2;
            } else if ("disabled".equals(name)) {
                k = 3;
            } else if ("attribute".equals(name)) {
                k = 4;
            } else {
                k = -1;
            }
            // Unknown and repeated names are both rejected; e.g. formula='A1' formula='B1' fails
            // on the second formula.
            if (k < 0) {
                throw new IllegalArgumentException(Msg.msg(
                    "unknownPseudoAttribute", name));
            } else if (specParts[k] != null) {
                throw new IllegalArgumentException(Msg.msg(
                    "pseudoAttributeAlreadyDefined", name));
            }
            specParts[k] = XMLText.unescapeXML(value);
        }

        // Formula is the only required pseudo-attribute.
        if (specParts[0] == null) {
            throw new IllegalArgumentException(Msg.msg(
                "missingFormula", piData));
        }
    }

    /**
     * A syntax error is reported with the line and column computed by ParserUtil; a lexical error
     * is reported with only the tokenizer's message.
     */
    public static FormulaNode parseFormula(String formula)
        throws IllegalArgumentException
    {
        try {
            return Parser.parse(formula);
        
        } catch (ParseException ex) {
            int line = ParserUtil.getLine(ex);
            int column = ParserUtil.getColumn(ex);
        
            throw new IllegalArgumentException(Msg.msg(
                "syntaxError", new Integer(line), new Integer(column),
                ex.getMessage()));
            
        } catch (TokenMgrError ex) {
            throw new IllegalArgumentException(Msg.msg(
                "lexicalError", ex.getMessage()));
        }
    }

    public static Locale parseLocale(String locale)
        throws IllegalArgumentException
    {
        // Trimmed so surrounding spaces do not prevent a match; an unrecognized label is an error
        // rather than a fallback.
        locale = locale.trim();
        Locale loc = FormatUtil.getLocale(locale);
        if (loc == null) {
            throw new IllegalArgumentException(Msg.msg(
                "unknownLocale", locale));
        }
        return loc;
    }

    /**
     * Splits a format value into literal prefix, pattern and literal suffix, stored in formatParts
     * slots 0, 1 and 2. The pattern lies between the first single "{" and the last single "}". For
     * "$ {#,##0.00} USD" the braces are at 2 and 11, giving prefix "$ ", pattern "#,##0.00" and
     * suffix " USD".
     */
    public static void parseFormat(String format, Object[] formatParts,
        Locale locale, XNode rootNode)
        throws IllegalArgumentException
    {
        // prefix is null
        // formatter is null
        // suffix is null.

        formatParts[2] = null;
        formatParts[1] = null;
        formatParts[0] = null;

        int length = format.length();

        // Find "{", skipping "{{".
        int openBrace = format.indexOf('{');

        // Each "{{" is skipped as an escaped brace; in "{{a}} {0}" the search moves from index 0
        // to index 6.
        while (openBrace >= 0 && openBrace + 1 < length) {
            if (format.charAt(openBrace + 1) == '{') {
                openBrace = format.indexOf('{', openBrace + 2);
            } else {
                break;
            }
        }

        // Find "}", skipping "}}".
        int closeBrace = format.lastIndexOf('}');

        // The same scan run backwards over "}}"; in "{{a}} {0}" the "}" at 8 is kept because index
        // 7 is "0".
        while (closeBrace >= 0 && closeBrace - 1 >= 0) {
            if (format.charAt(closeBrace - 1) == '}') {
                closeBrace = format.lastIndexOf('}', closeBrace - 2);
            } else {
                break;
            }
        }

        String formatter;
        
        // Three cases: no unescaped brace at all, an unmatched or reversed pair such as "}x{", or
        // a proper pair whose inside becomes the pattern.
        if (((openBrace < 0) && (closeBrace < 0))) {
            // No braces.
            formatter = format;
        } else if (((openBrace < 0) || (closeBrace < 0)) || (closeBrace < openBrace)) {
            throw new IllegalArgumentException(Msg.msg("invalidFormat", format));
        } else {
            formatter = format.substring(openBrace + 1, closeBrace);
        }

        // formatter is the same object as format only in the no-brace case, so an empty value is
        // an error, while "{}" yields a MessageFormat with pattern "{0}".
        if (formatter.length() == 0) {
            if (formatter == format) {
                throw new IllegalArgumentException(Msg.msg("emptyFormat"));
            } else {
                // Format is "{}".
                formatParts[1] = new MessageFormat("{0}");
            }
        } else {
            // The pattern is passed with type UNKNOWN; FormatUtil's error is rethrown with the
            // pattern and its reason.
            try {
                formatParts[1] = FormatUtil.getFormat(FormatUtil.FormatType.UNKNOWN, formatter, locale, rootNode);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(Msg.msg(
                    "invalidFormatPattern", formatter,
                    ThrowableUtil.reason(ex)));
            }
        }

        if (formatter != format) {
            formatParts[0] = format.substring(0, openBrace);

            // Empty text becomes null so that the writer omits it.
            if (((String) formatParts[0]).length() == 0) {
                formatParts[0] = null;
            }

            if (formatParts[0] != null) {
                // For "{{a}} {0}" the prefix "{{a}} " is unquoted to "{a} ".
                if (containsFormatQuotes((String) formatParts[0])) {
                    formatParts[0] = unquoteFormat((String) formatParts[0]);
                }
            }
            formatParts[2] = format.substring(closeBrace + 1);

            if (((String) formatParts[2]).length() == 0) {
                formatParts[2] = null;
            }

            if (formatParts[2] != null) {
                if (containsFormatQuotes((String) formatParts[2])) {
                    formatParts[2] = unquoteFormat((String) formatParts[2]);
                }
            }
        }
    }

    private static final boolean containsFormatQuotes(String s) {
        return s.indexOf('{') >= 0 || s.indexOf('}') >= 0;
    }

    /**
     * Collapses each "{{" or "}}" to a single brace and keeps a lone brace as is; e.g. "}}x{"
     * becomes "}x{".
     */
    private static final String unquoteFormat(String s) {
        StringBuilder destination = new StringBuilder();
        int length = s.length();

        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);

            if (ch == '}' || ch == '{') {
                if (i + 1 < length) {
                    char ch2 = s.charAt(i + 1);

                    if (ch2 == ch) {
                        ++i;
                    }
                }
            }
            destination.append(ch);
        }
        return destination.toString();
    }

    public static boolean parseDisabled(String disabled) {
        disabled = disabled.trim();
        // Any other value, such as "yes" or "TRUE", yields false without an error.
        return "true".equals(disabled);
    }

    public static Name parseAttributeName(String attributeName,
        PrefixToNamespace prefixToNS)
        throws IllegalArgumentException
    {
        attributeName = attributeName.trim();
        Name name = Name.parse(attributeName, true, prefixToNS);
        if (name == null) {
            throw new IllegalArgumentException(Msg.msg(
                "malformedQName", attributeName));
        }
        return name;
    }

    // ------------------------------------------------------------------------
    // Etc.
    // ------------------------------------------------------------------------

    public ParsedPIData() {
    }

    public String toString() {
        return toString(null);
    }

    public String toString(NamespaceToPrefixes nsToPrefixesMap) {
        return toString(formula.toString(), nsToPrefixesMap);
    }

    /**
     * Writes one pseudo-attribute per line, in the order formula, locale, format, disabled,
     * attribute, each value XML-escaped inside single quotes. The formula text comes from the
     * argument, not the field.
     */
    public String toString(String formula,
        NamespaceToPrefixes nsToPrefixesMap)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("formula=\'");
        XMLText.escapeXML(formula, sb);
        sb.append('\'');

        // The locale is written only together with a format; a locale without a format is dropped.
        if (format != null) {
            if (locale != null) {
                sb.append("\nlocale=\'");
                sb.append(FormatUtil.toLabel(locale));
                sb.append('\'');
            }

            // Only number and date patterns are written between the braces.
            String formatter = null;

            // For any other Format, including the MessageFormat built from "{}", the braces are
            // written empty, and parseFormat turns "{}" back into a MessageFormat with pattern
            // "{0}".
            if (format instanceof DecimalFormat) {
                formatter = ((DecimalFormat) format).toPattern();
            } else if (format instanceof SimpleDateFormat) {
                formatter = ((SimpleDateFormat) format).toPattern();
            }

            sb.append("\nformat=\'");
            if (formatPrefix != null) {
                String fmt = formatPrefix;
                // Braces in literal text are doubled so that parseFormat reads them as text and
                // not as the pattern's delimiters.
                if (containsFormatQuotes(fmt)) {
                    fmt = quoteFormat(fmt);
                }

                XMLText.escapeXML(fmt, sb);
            }
            sb.append('{');

            if (formatter != null) {
                XMLText.escapeXML(formatter, sb);
            }

            sb.append('}');

            if (formatSuffix != null) {
                String fmt = formatSuffix;
                if (containsFormatQuotes(fmt)) {
                    fmt = quoteFormat(fmt);
                }

                XMLText.escapeXML(fmt, sb);
            }
            sb.append('\'');
        }

        // Written only when true, because false is what parsing assumes when the pseudo-attribute
        // is absent.
        if (disabled) {
            sb.append("\ndisabled=\'true\'");
        }

        if (attributeName != null) {
            sb.append("\nattribute=\'");
            sb.append(attributeName.format(true, nsToPrefixesMap));
            sb.append('\'');
        }
        return sb.toString();
    }

    /**
     * Inverse of unquoteFormat: every brace is doubled, so "{a}" becomes "{{a}}".
     */
    private static final String quoteFormat(String s) {
        StringBuilder destination = new StringBuilder();
        int length = s.length();

        for (int i = 0; i < length; ++i) {
            char ch = s.charAt(i);

            switch (ch) {
            case '}':
            case '{':
                destination.append(ch);

                break;
            }
            destination.append(ch);
        }
        return destination.toString();
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private static String[] specParts = new String[5];
    /**
     * Scratch arrays shared by every call: specParts holds the raw values and formatParts holds
     * prefix, Format and suffix, and fromString copies them into the new instance.
     */
    private static Object[] formatParts = new Object[3];

}

// end of ParsedPIData.java
