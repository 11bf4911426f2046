package com.obdelio.xmledit.cssparser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A utility class for formatting various lexical units as strings.
 */
public final class FormatUtil /* extends Object */ {

    private FormatUtil() {
    }

    /**
     * Locale.US forces '.' as the decimal separator; at most six fraction digits are kept, so 1.5
     * gives "1.5" and 2.0 gives "2".
     */
    private static final DecimalFormat NUMBER_FORMAT =
	new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));

    /**
     * Helper method to serialize a double value.
     *
     * @param x value.
     *
     * @return serialized.
     */
    public static String toString(double x)
    {
        return NUMBER_FORMAT.format(x);
    }

    /**
     * Escapes the given identifier, while preserving star ('*').
     *
     * @param s identifier.
     *
     * @return escaped.
     */
    public static String escapeIdentOrStar(String s)
    {
        // An empty string or one starting with '*' is returned as is, so a "*" prefix is not
        // turned into "\*".
        if (s.length() == 0 || s.charAt(0) == '*')
            return s;
        else
            return escapeIdent(s);
    }

    /**
     * Escapes the given identifier.
     *
     * @param s identifier.
     *
     * @return escaped.
     */
    public static String escapeIdent(String s)
    {
        StringBuilder b = new StringBuilder();
        int n = s.length();

        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            // Only '-', ASCII letters and digits and chars at or above 128 pass through; every
            // other char gets a backslash, so "a.b" becomes "a\.b".
            if (!(c == '-' || (c >= '0' && c <= '9') ||
                  (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                  c >= 128))
                b.append('\\');

            b.append(c);
        }
        return b.toString();
    }

    /**
     * Quotes the given string, using double quotes (""). Escapes any double
     * quote in the original string.
     *
     * @param s string.
     *
     * @return quoted.
     */
    public static String quote(String s)
    {
        StringBuilder b = new StringBuilder();
        b.append('"');

        int n = s.length();
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);

            // Only double quotes are escaped; backslashes and newlines are copied as they are.
            if (c == '"')
                b.append("\\\"");
            else
                b.append(c);
        }
        b.append('"');

        return b.toString();
    }

    /**
     * Converting an RGB value into a string of the form
     * '#<i>RR</i><i>GG</i><i>BB</i>' where <i>RR</i><i>GG</i><i>BB</i> are
     * two-digit hexadecimal numbers corresponding to each component of the
     * RGB vector.
     *
     * @param rgb RGB vector.
     *
     * @return see method description.
     */
    public static String toHexColor(int[] rgb)
    {
        StringBuilder b = new StringBuilder();
        b.append('#');
        // Each component is expected to lie in 0..255, so it gives exactly two digits; 255, 165, 0
        // gives "#FFA500".
        b.append(toHexString(rgb[0], 2));
        b.append(toHexString(rgb[1], 2));
        b.append(toHexString(rgb[2], 2));

        return b.toString();
    }

    /**
     * Returns the string representation of an int argument as an unsigned
     * uppercase hexadecimal integer.
     *
     * @param n  an int argument.
     * @param minPositions  the minimum number of hexadecimal digits.
     *
     * @return string representation of an int argument as an unsigned
     *         hexadecimal integer, padded with leading zeros.
     */
    public static String toHexString(int n, int minPositions)
    {
	// A negative n gives eight hex digits, because Integer.toHexString treats it as unsigned;
	// minPositions only pads, it never truncates.
	String s = Integer.toHexString(n).toUpperCase();

        // Pad with leading 0 if s has less than minPositions digits.
        for (int i = s.length(); i < minPositions; ++i)
	    s = "0" + s;

	return s;
    }
}
