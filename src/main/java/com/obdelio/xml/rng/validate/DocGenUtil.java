/*
 * Renders a data type as HTML-escaped text for generated documentation: its label, then one line
 * per facet that the type sets beyond its root type. Each facet line is a localized label from
 * Msg, a colon and the value. Pattern and enumeration values are quoted and cut into 80-character
 * pieces by appendLongLine. Lines are separated by "<br>\n", so the caller's buffer receives
 * markup rather than plain text.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.util.XMLText;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.Value;

public final class DocGenUtil {
    // Facet bits.
    private static final int LENGTH = 0x1;
    private static final int MINLENGTH = 0x2;
    private static final int MAXLENGTH = 0x4;
    private static final int PATTERN = 0x8;
    private static final int ENUMERATION = 0x10;
    private static final int WHITESPACE = 0x20;
    private static final int MAXINCLUSIVE = 0x40;
    private static final int MAXEXCLUSIVE = 0x80;
    private static final int MINEXCLUSIVE = 0x100;
    private static final int MININCLUSIVE = 0x200;
    private static final int TOTALDIGITS = 0x400;
    private static final int FRACTIONDIGITS = 0x800;

    // No more than 80 characters per line.
    private static final int MAX_LINE_LENGTH = 80;

    /**
     * Facets appear in a fixed order, each only when hasFacet reports it; the label comes first
     * with no leading break, so a type with no extra facets yields just its escaped label.
     */
    public static final void appendDataType(DataType dt, NamespaceToPrefixes n2p,
                                            StringBuffer buffer) {
        // The root type's facets are treated as built in and left out of the listing.
        DataType adt = dt.getRootType();

        buffer.append(XMLText.escapeXML(dt.getDataTypeLabel(n2p)));

        if (hasFacet(dt, adt, LENGTH)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.length")));
            buffer.append(": ");
            buffer.append(Integer.toString(dt.getLength()));
        }

        if (hasFacet(dt, adt, MINLENGTH)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.minLength")));
            buffer.append(": ");
            buffer.append(Integer.toString(dt.getMinLength()));
        }

        if (hasFacet(dt, adt, MAXLENGTH)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.maxLength")));
            buffer.append(": ");
            buffer.append(Integer.toString(dt.getMaxLength()));
        }

        if (hasFacet(dt, adt, PATTERN)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.pattern")));
            buffer.append(": ");

            // Each pattern is quoted and split on its own, and several patterns are joined with ",
            // " on the same line.
            com.obdelio.xml.wxs.datatype.Pattern[] pp = dt.getPattern();

            for (int i = 0; i < pp.length; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                buffer.append('"');
                appendLongLine(pp[i].toString(), buffer);
                buffer.append('"');
            }
        }

        if (hasFacet(dt, adt, ENUMERATION)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.enumeration")));
            buffer.append(": ");

            Value[] values = dt.getEnumeration();

            for (int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    buffer.append(", ");
                }

                buffer.append('"');
                // Values are written with toString(n2p), so the caller's prefix mapping is used.
                appendLongLine(values[i].toString(n2p), buffer);
                buffer.append('"');
            }
        }

        if (hasFacet(dt, adt, WHITESPACE)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.whiteSpace")));
            buffer.append(": ");

            // The whitespace mode is held as a code and turned into its name by
            // DataType.getWhiteSpaceName before escaping.
            buffer.append(XMLText.escapeXML(DataType.getWhiteSpaceName(dt.getWhiteSpace())));
        }

        if (hasFacet(dt, adt, MAXINCLUSIVE)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.maxInclusive")));
            buffer.append(": ");
            buffer.append(XMLText.escapeXML(dt.getMaxInclusive().toString(n2p)));
        }

        if (hasFacet(dt, adt, MAXEXCLUSIVE)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.maxExclusive")));
            buffer.append(": ");
            buffer.append(XMLText.escapeXML(dt.getMaxExclusive().toString(n2p)));
        }

        if (hasFacet(dt, adt, MINEXCLUSIVE)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.minExclusive")));
            buffer.append(": ");
            buffer.append(XMLText.escapeXML(dt.getMinExclusive().toString(n2p)));
        }

        if (hasFacet(dt, adt, MININCLUSIVE)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.minInclusive")));
            buffer.append(": ");
            buffer.append(XMLText.escapeXML(dt.getMinInclusive().toString(n2p)));
        }

        if (hasFacet(dt, adt, TOTALDIGITS)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.totalDigits")));
            buffer.append(": ");
            buffer.append(Integer.toString(dt.getTotalDigits()));
        }

        if (hasFacet(dt, adt, FRACTIONDIGITS)) {
            buffer.append("<br>\n");
            buffer.append(XMLText.escapeXML(Msg.msg("DGU.fractionDigits")));
            buffer.append(": ");
            buffer.append(Integer.toString(dt.getFractionDigits()));
        }
    }

    private static final boolean hasFacet(DataType dt, DataType adt, int facet) {
        // True only when dt sets the facet and its root type does not. Example: a derived type
        // that adds maxLength to a root type without it gets a line, while a facet the root also
        // has is never shown, even if dt gives it another value.
        return dt.hasFacet(facet) && !adt.hasFacet(facet);
    }

    /**
     * Splits into 80-character chunks with a break between them: a 170-character string yields
     * chunks of 80, 80 and 10 with two breaks, and an empty string appends nothing. Each chunk is
     * escaped after cutting, so the count is in raw characters and no escape sequence is split
     * across lines.
     */
    public static final void appendLongLine(String string, StringBuffer buffer) {
        int len = string.length();
        int i = 0;

        while (i < len) {
            int j = Math.min(len, i + MAX_LINE_LENGTH);

            if (i > 0) {
                buffer.append("<br>\n");
            }

            buffer.append(XMLText.escapeXML(string.substring(i, j)));

            i = j;
        }
    }
}
