package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.math.BigDecimal;

/**
 * Conversions between the XPath 1.0 data types.
 */
public final class Converter
{
    private Converter() {}

    /**
     * Returns the string-value of a node: the concatenation of all its
     * descendant text nodes for an element or a document, its data for
     * other nodes.
     */
    public static String toString(XNode node)
    {
        switch (node.type()) {
        case ELEMENT:
        case DOCUMENT:
            {
                XNode child = node.firstChild();
                if (child == null) {
                    return "";
                }

                // Common case: a single text child.
                if (child.following() == null &&
                    child.type() == XNode.Type.TEXT) {
                    return child.data();
                }

                StringBuilder buffer = new StringBuilder();
                appendText(node, buffer);
                return buffer.toString();
            }
        default:
            {
                String data = node.data();
                return (data == null) ? "" : data;
            }
        }
    }

    private static void appendText(XNode tree, StringBuilder buffer)
    {
        for (XNode child = tree.firstChild(); child != null;
             child = child.following()) {
            switch (child.type()) {
            // Text inside child elements is collected recursively, so deep nesting deepens the
            // call stack. Comments and processing instructions add nothing.
            case TEXT:
                buffer.append(child.data());
                break;
            case ELEMENT:
                appendText(child, buffer);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Converts a string to a number as the XPath number() function does:
     * optional whitespace, an optional minus sign, a decimal number (no
     * exponent), optional whitespace. Anything else gives NaN.
     */
    public static double toNumber(String string)
    {
        int start = 0;
        int end = string.length();

        // Only space, tab, LF and CR count as whitespace.
        while (start < end && isSpace(string.charAt(start))) {
            ++start;
        }
        while (end > start && isSpace(string.charAt(end - 1))) {
            --end;
        }

        int i = start;
        // Only a minus sign is allowed, so a leading '+' gives NaN.
        if (i < end && string.charAt(i) == '-') {
            ++i;
        }

        int digits = 0;
        boolean dot = false;
        for (; i < end; ++i) {
            char c = string.charAt(i);
            if (c >= '0' && c <= '9') {
                ++digits;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return Double.NaN;
            }
        }

        // At least one digit is required. "", "-" and "." give NaN, while ".5" and "5." are
        // accepted.
        if (digits == 0) {
            return Double.NaN;
        }

        // The checked text holds only digits, at most one dot and an optional leading minus, so
        // parseDouble cannot throw. "-0" gives -0.0.
        return Double.parseDouble(string.substring(start, end));
    }

    private static boolean isSpace(char c)
    {
        return (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    }

    /**
     * Converts a number to a string as the XPath string() function does:
     * integers have no decimal point, other numbers have no exponent.
     */
    public static String toString(double number)
    {
        if (Double.isNaN(number)) {
            return "NaN";
        }
        if (Double.isInfinite(number)) {
            return (number > 0) ? "Infinity" : "-Infinity";
        }
        if (number == 0) {
            // Also -0.
            return "0";
        }

        // Below 1E15 a whole number fits a long exactly, so 3.0 gives "3". Larger integers take
        // the BigDecimal path instead, so 1E20 gives "100000000000000000000".
        if (number == Math.rint(number) && Math.abs(number) < 1E15) {
            return Long.toString((long) number);
        }

        // Double.toString gives the shortest digits that identify the value. toPlainString then
        // removes the exponent, so 1.0E-7 gives "0.0000001".
        return new BigDecimal(Double.toString(number))
            .stripTrailingZeros().toPlainString();
    }

    /**
     * Converts a number to a boolean: true unless zero or NaN.
     */
    public static boolean toBoolean(double number)
    {
        return !(number == 0 || Double.isNaN(number));
    }

    /**
     * Converts a boolean to a number: 1 or 0.
     */
    public static double toNumber(boolean value)
    {
        return value ? 1 : 0;
    }

    /**
     * Converts a boolean to a string: "true" or "false".
     */
    public static String toString(boolean value)
    {
        return value ? "true" : "false";
    }
}
