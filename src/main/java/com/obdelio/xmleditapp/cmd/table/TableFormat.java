/*
 * TableFormat holds optional table formatting properties that it reads from, and writes back to, a
 * text of "name=value" tokens. The propertySet bitmask given to the constructor decides which
 * properties the instance handles. Both parse and toString consult it. parse clears every field,
 * then fills one field per recognized token through a small per-type parser. toString writes one
 * token for each enabled property, even an unset one.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

public final class TableFormat
{
    /**
     * Bit flags combined into propertySet, one per property; for example HAS_BORDER_TOP |
     * HAS_BORDER_COLOR is 0x0404, which enables only borderTop and borderColor.
     */
    public static final int HAS_BORDER_COLLAPSE    = 0x0001;
    public static final int HAS_BORDER_SPACING     = 0x0002;
    public static final int HAS_BORDER_TOP         = 0x0004;
    public static final int HAS_BORDER_BOTTOM      = 0x0008;
    public static final int HAS_BORDER_LEFT        = 0x0010;
    public static final int HAS_BORDER_RIGHT       = 0x0020;
    public static final int HAS_ROW_SEPARATOR      = 0x0040;
    public static final int HAS_COLUMN_SEPARATOR   = 0x0080;
    public static final int HAS_BORDER_STYLE       = 0x0100;
    public static final int HAS_BORDER_WIDTH       = 0x0200;
    public static final int HAS_BORDER_COLOR       = 0x0400;
    public static final int HAS_BACKGROUND_COLOR   = 0x0800;
    public static final int HAS_TEXT_ALIGN         = 0x1000;
    public static final int HAS_VERTICAL_ALIGN     = 0x2000;

    /**
     * The only values parseBorderWidth hands back, for the exact texts "1", "2" and "3".
     */
    public static final Integer WIDTH_THIN = new Integer(1);
    public static final Integer WIDTH_MEDIUM = new Integer(2);
    public static final Integer WIDTH_THICK = new Integer(3);

    /**
     * Inclusive upper limit for borderSpacing: parse accepts 0 through 100 and fails on 101.
     */
    public static final int MAX_BORDER_SPACING = 100;

    /**
     * Fixed at construction and never checked. A property whose bit is clear is skipped by parse
     * even when present in the text, and is left out of toString.
     */
    public final int propertySet;

    /**
     * For every property field, null means the value was not given, was empty, or its bit is
     * clear; parse clears all of them first.
     */
    public Boolean borderCollapse;
    public Integer borderSpacing;

    public Boolean borderTop;
    public Boolean borderBottom;
    public Boolean borderLeft;
    public Boolean borderRight;

    public Boolean rowSeparator;
    public Boolean columnSeparator;

    public Style.BorderStyle borderStyle;
    public Integer borderWidth;
    public Color borderColor;

    public Color backgroundColor;

    public Style.TextAlign textAlign;
    public Style.VerticalAlign verticalAlign;

    public TableFormat(int propertySet)
    {
        this.propertySet = propertySet;
    }

    public boolean parse(String data)
    {
        // Clearing first means values from an earlier call never leak through. On a false return,
        // fields parsed before the failing token keep their new values.
        borderCollapse = null;
        borderSpacing = null;
        borderTop = borderBottom = borderLeft = borderRight = null;
        rowSeparator = columnSeparator = null;
        borderStyle = null;
        borderWidth = null;
        borderColor = null;
        backgroundColor = null;
        textAlign = null;
        verticalAlign = null;

        // Null, empty or all-blank input counts as failure and leaves every field null.
        if (data == null || (data = data.trim()).length() == 0)
            return false;

        String[] tokens = StringUtil.split(data);
        String value;

        for (String token : tokens)
        {
            // Tokens lacking a "name=value" form are ignored.
            if ((value = getValue(token)) == null)
                continue;

            // Names are matched by prefix including "=". A token such as "borderTopX=true" matches
            // no branch and reaches the final else, so parse returns false. When a name repeats,
            // the later token's value wins.
            if (token.startsWith("borderCollapse="))
            {
                // With the bit clear, the value is not validated at all. For example,
                // "borderCollapse=maybe" still lets parse succeed when HAS_BORDER_COLLAPSE is not
                // set.
                if ((propertySet & HAS_BORDER_COLLAPSE) != 0)
                {
                    borderCollapse = parseBoolean(value);
                    if (borderCollapse == null)
                        return false;
                }
            }
            else if (token.startsWith("borderSpacing="))
            {
                if ((propertySet & HAS_BORDER_SPACING) != 0)
                {
                    // "borderSpacing=5" yields 5. "borderSpacing=-1", "borderSpacing=250" and
                    // "borderSpacing=abc" all yield null, which makes parse return false.
                    borderSpacing = parseInteger(value, 0, MAX_BORDER_SPACING);
                    if (borderSpacing == null)
                        return false;
                }
            }
            else if (token.startsWith("borderTop="))
            {
                if ((propertySet & HAS_BORDER_TOP) != 0)
                {
                    borderTop = parseBoolean(value);
                    if (borderTop == null)
                        return false;
                }
            }
            else if (token.startsWith("borderBottom="))
            {
                if ((propertySet & HAS_BORDER_BOTTOM) != 0)
                {
                    borderBottom = parseBoolean(value);
                    if (borderBottom == null)
                        return false;
                }
            }
            else if (token.startsWith("borderLeft="))
            {
                if ((propertySet & HAS_BORDER_LEFT) != 0)
                {
                    borderLeft = parseBoolean(value);
                    if (borderLeft == null)
                        return false;
                }
            }
            else if (token.startsWith("borderRight="))
            {
                if ((propertySet & HAS_BORDER_RIGHT) != 0)
                {
                    borderRight = parseBoolean(value);
                    if (borderRight == null)
                        return false;
                }
            }
            else if (token.startsWith("rowSeparator="))
            {
                if ((propertySet & HAS_ROW_SEPARATOR) != 0)
                {
                    rowSeparator = parseBoolean(value);
                    if (rowSeparator == null)
                        return false;
                }
            }
            else if (token.startsWith("columnSeparator="))
            {
                if ((propertySet & HAS_COLUMN_SEPARATOR) != 0)
                {
                    columnSeparator = parseBoolean(value);
                    if (columnSeparator == null)
                        return false;
                }
            }
            else if (token.startsWith("borderStyle="))
            {
                if ((propertySet & HAS_BORDER_STYLE) != 0)
                {
                    borderStyle = parseBorderStyle(value);
                    if (borderStyle == null)
                        return false;
                }
            }
            else if (token.startsWith("borderWidth="))
            {
                if ((propertySet & HAS_BORDER_WIDTH) != 0)
                {
                    borderWidth = parseBorderWidth(value);
                    if (borderWidth == null)
                        return false;
                }
            }
            else if (token.startsWith("borderColor="))
            {
                if ((propertySet & HAS_BORDER_COLOR) != 0)
                {
                    // Which color notations are accepted is decided by StyleValue.parseColor; a
                    // null result fails the whole parse.
                    borderColor = StyleValue.parseColor(value);
                    if (borderColor == null)
                        return false;
                }
            }
            else if (token.startsWith("backgroundColor="))
            {
                if ((propertySet & HAS_BACKGROUND_COLOR) != 0)
                {
                    backgroundColor = StyleValue.parseColor(value);
                    if (backgroundColor == null)
                        return false;
                }
            }
            else if (token.startsWith("textAlign="))
            {
                if ((propertySet & HAS_TEXT_ALIGN) != 0)
                {
                    textAlign = parseTextAlign(value);
                    if (textAlign == null)
                        return false;
                }
            }
            else if (token.startsWith("verticalAlign="))
            {
                if ((propertySet & HAS_VERTICAL_ALIGN) != 0)
                {
                    verticalAlign = parseVerticalAlign(value);
                    if (verticalAlign == null)
                        return false;
                }
            }
            else
                return false;
        }

        // Reached only when every token was ignored, skipped by its bit, or parsed; true therefore
        // also covers input whose tokens all lack a value.
        return true;
    }

    /**
     * Returns the text after the first '=', or null when there is no '=', when '=' is the first
     * character, or when nothing follows it. For example, "borderTop=" and "=true" give null, so
     * parse ignores them, while "a=b=c" gives "b=c".
     */
    private static String getValue(String token)
    {
        int i = token.indexOf('=');
        if (i > 0 && (i + 1) < token.length())
            return token.substring(i + 1);
        else
            return null;
    }

    /**
     * Case-sensitive: only "true" and "false" are accepted, so "TRUE" or "yes" gives null.
     */
    private static Boolean parseBoolean(String s)
    {
        if ("true".equals(s))
            return Boolean.TRUE;
        else if ("false".equals(s))
            return Boolean.FALSE;
        else
            return null;
    }

    /**
     * Both bounds are inclusive. Non-numeric text and out-of-range numbers both give null, so
     * callers cannot tell the two failures apart. Integer.parseInt accepts a leading sign, so "+7"
     * passes when 7 is in range.
     */
    private static Integer parseInteger(String s, int min, int max)
    {
        try {
            int v = Integer.parseInt(s);
            if (v < min || v > max)
                return null;
            else
                return new Integer(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Style.BorderStyle parseBorderStyle(String s)
    {
        // Any value fromString returns other than the eight listed below is turned into null, so
        // parse rejects it just like unknown text.
        Style.BorderStyle v = Style.BorderStyle.fromString(s);

        if (v != null)
        {
            switch (v)
            {
                case SOLID:
                case DOTTED:
                case DASHED:
                case DOUBLE:
                case GROOVE:
                case RIDGE:
                case INSET:
                case OUTSET:
                    break;
                default:
                    v = null;
                    break;
            }
        }
        return v;
    }

    private static Integer parseBorderWidth(String s)
    {
        // Exact string match only, so "01", "2.0" or "4" give null and parse fails.
        if ("1".equals(s))
            return WIDTH_THIN;
        else if ("2".equals(s))
            return WIDTH_MEDIUM;
        else if ("3".equals(s))
            return WIDTH_THICK;
        else
            return null;
    }

    private static Style.TextAlign parseTextAlign(String s)
    {
        // Only LEFT, CENTER and RIGHT survive; any other value fromString returns becomes null.
        Style.TextAlign v = Style.TextAlign.fromString(s);

        if (v != null)
        {
            switch (v)
            {
                case LEFT:
                case CENTER:
                case RIGHT:
                    break;
                default:
                    v = null;
                    break;
            }
        }
        return v;
    }

    private static Style.VerticalAlign parseVerticalAlign(String s)
    {
        // Only BASELINE, TOP, MIDDLE and BOTTOM survive; any other value fromString returns
        // becomes null.
        Style.VerticalAlign v = Style.VerticalAlign.fromString(s);

        if (v != null)
        {
            switch (v)
            {
                case BASELINE:
                case TOP:
                case MIDDLE:
                case BOTTOM:
                    break;
                default:
                    v = null;
                    break;
            }
        }
        return v;
    }

    /**
     * Writes " name=value" for each enabled property in flag order, leaving the value empty when
     * the field is null. For example, with borderTop true and borderWidth null under
     * HAS_BORDER_TOP | HAS_BORDER_WIDTH, the result is "borderTop=true borderWidth=". parse
     * ignores the empty "borderWidth=" token, because getValue returns null for it.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        if ((propertySet & HAS_BORDER_COLLAPSE) != 0)
        {
            buf.append(" borderCollapse=");
            if (borderCollapse != null)
                buf.append(borderCollapse);
        }

        if ((propertySet & HAS_BORDER_SPACING) != 0)
        {
            buf.append(" borderSpacing=");
            if (borderSpacing != null)
                buf.append(borderSpacing);
        }

        if ((propertySet & HAS_BORDER_TOP) != 0)
        {
            buf.append(" borderTop=");
            if (borderTop != null)
                buf.append(borderTop);
        }

        if ((propertySet & HAS_BORDER_BOTTOM) != 0)
        {
            buf.append(" borderBottom=");
            if (borderBottom != null)
                buf.append(borderBottom);
        }

        if ((propertySet & HAS_BORDER_LEFT) != 0)
        {
            buf.append(" borderLeft=");
            if (borderLeft != null)
                buf.append(borderLeft);
        }

        if ((propertySet & HAS_BORDER_RIGHT) != 0)
        {
            buf.append(" borderRight=");
            if (borderRight != null)
                buf.append(borderRight);
        }

        if ((propertySet & HAS_ROW_SEPARATOR) != 0)
        {
            buf.append(" rowSeparator=");
            if (rowSeparator != null)
                buf.append(rowSeparator);
        }

        if ((propertySet & HAS_COLUMN_SEPARATOR) != 0)
        {
            buf.append(" columnSeparator=");
            if (columnSeparator != null)
                buf.append(columnSeparator);
        }

        if ((propertySet & HAS_BORDER_STYLE) != 0)
        {
            buf.append(" borderStyle=");
            // Enum values are appended through their own toString; whether that text is what
            // fromString reads back is decided by Style.
            if (borderStyle != null)
                buf.append(borderStyle);
        }

        if ((propertySet & HAS_BORDER_WIDTH) != 0)
        {
            buf.append(" borderWidth=");
            if (borderWidth != null)
                buf.append(borderWidth);
        }

        if ((propertySet & HAS_BORDER_COLOR) != 0)
        {
            buf.append(" borderColor=");
            if (borderColor != null)
                buf.append(AWTUtil.toHexString(borderColor));
        }

        if ((propertySet & HAS_BACKGROUND_COLOR) != 0)
        {
            buf.append(" backgroundColor=");
            if (backgroundColor != null)
                buf.append(AWTUtil.toHexString(backgroundColor));
        }

        if ((propertySet & HAS_TEXT_ALIGN) != 0)
        {
            buf.append(" textAlign=");
            if (textAlign != null)
                buf.append(textAlign);
        }

        if ((propertySet & HAS_VERTICAL_ALIGN) != 0)
        {
            buf.append(" verticalAlign=");
            if (verticalAlign != null)
                buf.append(verticalAlign);
        }

        // Every token starts with a space, so trim drops only the leading one; when propertySet is
        // 0 the result is the empty string.
        return buf.toString().trim();
    }
}
