/*
 * Turns XML source text into HTML in which each markup construct is wrapped in a font element with
 * a configurable color. The public colorize call loads the input into cursor fields, and a
 * hand-written scanner advances that shared offset. The main loop looks at the next one to three
 * characters and hands off to one routine per construct. Each routine copies and escapes
 * characters until its closing delimiter or the end of input. Malformed input raises no error:
 * anything that fits no construct is copied in the unknown color.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.XMLText;

// @hide
final class XMLColorizer
{
    /**
     * @hide
     */
    public static XMLColorizer getInstance()
    {
        // Lazily creates one shared instance, and color changes made through it are seen by every
        // later caller. The constructor is public, so separate instances with their own colors are
        // also possible.
        if (instance == null)
            instance = new XMLColorizer();

        return instance;
    }

    /**
     * @hide
     */
    public XMLColorizer()
    {
        resetColors();
    }

    /**
     * @hide
     */
    public void resetColors()
    {
        // Each value is written as-is into a font color attribute, so it must be a form HTML
        // accepts, such as these #RRGGBB strings; calling this later restores them.
        processingInstructionColor = "#8B26C9";
        doctypeColor = "#0000FF";
        elementColor = "#000096";
        attributeNameColor = "#F5844C";
        attributeValueColor = "#993300";
        entityColor = "#969600";
        textColor = "#000000";
        cdataColor = "#008C00";
        commentColor = "#006400";
        unknownColor = "#FF0000";
    }

    /**
     * @hide
     */
    public String getProcessingInstructionColor()
    {
        return processingInstructionColor;
    }

    /**
     * @hide
     */
    public void setProcessingInstructionColor(String color)
    {
        processingInstructionColor = color;
    }

    /**
     * @hide
     */
    public String getDoctypeColor()
    {
        return doctypeColor;
    }

    /**
     * @hide
     */
    public void setDoctypeColor(String color)
    {
        doctypeColor = color;
    }

    /**
     * @hide
     */
    public String getElementColor()
    {
        return elementColor;
    }

    /**
     * @hide
     */
    public void setElementColor(String color)
    {
        elementColor = color;
    }

    /**
     * @hide
     */
    public String getAttributeNameColor()
    {
        return attributeNameColor;
    }

    /**
     * @hide
     */
    public void setAttributeNameColor(String color)
    {
        attributeNameColor = color;
    }

    /**
     * @hide
     */
    public String getAttributeValueColor()
    {
        return attributeValueColor;
    }

    /**
     * @hide
     */
    public void setAttributeValueColor(String color)
    {
        attributeValueColor = color;
    }

    /**
     * @hide
     */
    public String getEntityColor()
    {
        return entityColor;
    }

    /**
     * @hide
     */
    public void setEntityColor(String color)
    {
        entityColor = color;
    }

    /**
     * @hide
     */
    public String getTextColor()
    {
        return textColor;
    }

    /**
     * @hide
     */
    public void setTextColor(String color)
    {
        textColor = color;
    }

    /**
     * @hide
     */
    public String getCdataColor()
    {
        return cdataColor;
    }

    /**
     * @hide
     */
    public void setCdataColor(String color)
    {
        cdataColor = color;
    }

    /**
     * @hide
     */
    public String getCommentColor()
    {
        return commentColor;
    }

    /**
     * @hide
     */
    public void setCommentColor(String color)
    {
        commentColor = color;
    }

    /**
     * @hide
     */
    public String getUnknownColor()
    {
        return unknownColor;
    }

    /**
     * @hide
     */
    public void setUnknownColor(String color)
    {
        unknownColor = color;
    }

    /**
     * @hide
     */
    public String colorize(String xml)
    {
        // Returns a fresh string; the two-argument form appends to a caller's builder instead.
        StringBuilder html = new StringBuilder();
        colorize(xml, html);

        return html.toString();
    }

    /**
     * @hide
     */
    public void colorize(String xml, StringBuilder html)
    {
        // xml must not be null, or toCharArray throws. The cursor lives in fields, so colorize
        // calls on one instance must not overlap, including across threads.
        xmlChars = xml.toCharArray();
        xmlOffset = 0;
        xmlLength = xmlChars.length;

        this.html = html;
        colorize();

        // Dropping the references after a run means the instance does not keep the input or output
        // alive.
        xmlChars = null;
        this.html = null;
    }

    private void colorize()
    {
        // Every routine called from this loop consumes at least one character, so the loop always
        // advances.
        while (xmlOffset < xmlLength) {
            // (white-space | content)

            whitespace();
            if (xmlOffset >= xmlLength)
                break;

            char c = xmlChars[xmlOffset];
            switch (c) {
            case '&':
                entity();
                break;

            // Dispatch goes by lookahead. '<!D' starts a doctype, '<!-' a comment, '<![' CDATA,
            // '<?' a processing instruction, '</' an end tag, and '<' plus a name-start character
            // a start tag. Anything else, such as '<!x>' or a lone '<' at the end, is copied up to
            // the next '>' as unknown.
            case '<':
                if (xmlOffset + 1 < xmlLength) {
                    switch (xmlChars[xmlOffset + 1]) {
                    case '!':
                        if (xmlOffset + 2 < xmlLength) {
                            switch (xmlChars[xmlOffset + 2]) {
                            case 'D':
                                doctype();
                                break;
                            case '-':
                                comment();
                                break;
                            case '[':
                                cdata();
                                break;
                            default:
                                unknown();
                                break;
                            }
                        } else
                            unknown();
                        break;
                    case '?':
                        processingInstruction();
                        break;
                    case '/':
                        endTag();
                        break;
                    default:
                        if (XMLText.isNameStartChar(xmlChars[xmlOffset + 1]))
                            startTag();
                        else
                            unknown();
                        break;
                    }
                } else 
                    unknown();

                break;

            default:
                // The current character is neither '&' nor '<' here, so text() consumes at least
                // it.
                text();
                break;
            }
        }
    }

    /**
     * Whitespace needs no escaping and is copied unchanged, outside any color span.
     */
    private void whitespace()
    {
        // white-space

        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            if (!XMLText.isXMLSpace(ch))
                break;

            html.append(ch);
            ++xmlOffset;
        }
    }

    /**
     * Text is escaped but not wrapped in a span. It stops before '&' or '<' so the main loop can
     * dispatch them.
     */
    private void text()
    {
        // content

        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            switch (ch) {
            case '&':
            case '<':
                return;

            default:
                escapeHTML(ch);
                ++xmlOffset;
                break;
            }
        }
    }

    /**
     * Copies from '&' through the first ';' inclusive, or to the end of input if there is none;
     * for example, '&amp;' becomes a span holding '&#38;amp;'.
     */
    private void entity()
    {
        // Reference

        beginColor(entityColor);

        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == ';') 
                break;
        }

        endColor();
    }

    /**
     * Numeric references replace the five characters HTML treats specially so that the XML markup
     * shows as text; for example, '<' becomes '&#60;'.
     */
    private void escapeHTML(char ch)
    {
        switch (ch) {
        case '<':
            html.append("&#60;");
            break;
        case '>':
            html.append("&#62;");
            break;
        case '&':
            html.append("&#38;");
            break;
        case '\'':
            html.append("&#39;");
            break;
        case '\"':
            html.append("&#34;");
            break;
        default:
            html.append(ch);
            break;
        }
    }

    /**
     * Spans never nest: each routine closes its span before another opens, and attributeValue
     * closes its own before calling entity.
     */
    private void beginColor(String color)
    {
        html.append("<font color=\"");
        html.append(color);
        html.append("\">");
    }

    private void endColor()
    {
        html.append("</font>");
    }

    /**
     * Consumes through the next '>' inclusive, or to the end of input.
     */
    private void unknown()
    {
        beginColor(unknownColor);

        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>') 
                break;
        }

        endColor();
    }

    private void processingInstruction()
    {
        // PI

        beginColor(processingInstructionColor);

        // prev starts at 0, which is never '?', so '>' ends the instruction only directly after
        // '?', as in '?>'.
        char prev = 0;
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>' && prev == '?') 
                break;

            prev = ch;
        }

        endColor();
    }

    private void comment()
    {
        // Comment

        beginColor(commentColor);

        // A two-character history detects '-->'; the opening '<!--' is copied as part of the same
        // span.
        char prev2 = 0;
        char prev1 = 0;
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>' && prev1 == '-' && prev2 == '-')
                break;

            prev2 = prev1;
            prev1 = ch;
        }

        endColor();
    }

    private void doctype()
    {
        // doctypedecl

        beginColor(doctypeColor);

        // end stays 0 until a '[' opens an internal subset; from then on only ']>' closes. So in
        // '<!DOCTYPE d [<!ENTITY e "x">]>' the inner '>' is skipped and the final one ends the
        // span. Without '[', the first '>' ends it.
        char prev = 0;
        char end = 0;
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '[')
                end = ']';

            if (ch == '>' && (prev == end || end == 0))
                // Doctype ends with [] as in <!DOCTYPE doc []>
                break;

            prev = ch;
        }

        endColor();
    }

    private void cdata()
    {
        // CDSect 

        beginColor(cdataColor);

        // Ends at ']]>'; the characters inside are copied escaped and are not scanned as markup.
        char prev2 = 0;
        char prev1 = 0;
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>' && prev1 == ']' && prev2 == ']')
                break;

            prev2 = prev1;
            prev1 = ch;
        }

        endColor();
    }

    private void startTag()
    {
        // STag, or EmptyElemTag

        beginStartTag();
        // Three stages share the offset: the name, then attributes up to '/' or '>', then the
        // closing '>' or '/>'.
        attributes();
        endStartTag();
    }

    private void beginStartTag()
    {
        // '<' Name

        beginColor(elementColor);

        // The leading '<' is taken along with the name; the loop stops at the first character that
        // is neither '<' nor a name character.
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            if (ch == '<' || XMLText.isNameChar(ch)) {
                escapeHTML(ch);
                ++xmlOffset;
            } else 
                break;
        }

        endColor();
    }

    private void endStartTag()
    {
        // '>' or '/>'

        beginColor(elementColor);

        // Copies through the first '>' inclusive, so '/>' is also drawn in the element color.
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>')
                break;
        }

        endColor();
    }

    /**
     * Returns at '/' or '>' without consuming it, leaving the close to endStartTag. A quote starts
     * a value; anything else starts a name.
     */
    private void attributes()
    {
        // Attribute

        while (xmlOffset < xmlLength) {
            whitespace();
            if (xmlOffset >= xmlLength)
                break;

            char c = xmlChars[xmlOffset];
            switch (c) {
            case '/':
            case '>':
                return;

            case '\'':
                attributeValue('\'');
                break;

            case '"':
                attributeValue('"');
                break;

            default:
                attributeName();
                break;
            }
        }
    }

    /**
     * Stops before '/', '>' or whitespace, but consumes '=' and stops right after it. So 'a="1"'
     * gives a name span 'a=' followed by a value span. With spaces, 'a = "1"' gives 'a', then '='
     * as a separate name span, then the value.
     */
    private void attributeName()
    {
        // Name (=Value)?

        beginColor(attributeNameColor);

        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            if (ch == '/' || ch == '>' || XMLText.isXMLSpace(ch))
                break;

            escapeHTML(ch);
            ++xmlOffset;
            if (ch == '=')
                break;
        }

        endColor();
    }

    private void attributeValue(char qu)
    {
        // '=' ('\'... | '"...) 

        beginColor(attributeValueColor);

        // The caller has just seen the opening quote at this offset, so this read is in bounds.
        char ch = xmlChars[xmlOffset++];
        escapeHTML(ch);

        while (xmlOffset < xmlLength) {
            ch = xmlChars[xmlOffset];
            // Entities inside a value get their own color: the value span is closed, entity()
            // moves past the reference, and a new value span opens. continue skips the quote test,
            // since the offset has already moved.
            if (ch == '&') {
                endColor();
                entity();
                beginColor(attributeValueColor);
                continue;
            }

            escapeHTML(ch);
            ++xmlOffset;
            // Only the matching quote ends the value, so a double quote inside single quotes is
            // copied as text.
            if (ch == qu)
                break;
        }

        endColor();
    }

    private void endTag()
    {
        // ETag

        beginColor(elementColor);

        // Copies from '</' through the first '>' inclusive, or to the end of input.
        while (xmlOffset < xmlLength) {
            char ch = xmlChars[xmlOffset];
            escapeHTML(ch);
            ++xmlOffset;

            if (ch == '>')
                // End of Etag
                break;
        }

        endColor();
    }

    // ------------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------------

    private static XMLColorizer instance;

    private String processingInstructionColor;
    private String doctypeColor;
    private String elementColor;
    private String attributeNameColor;
    private String attributeValueColor;
    private String entityColor;
    private String textColor;
    private String cdataColor;
    private String commentColor;
    private String unknownColor;

    /**
     * Cursor state, valid only during colorize: xmlOffset is the next character to read, xmlLength
     * marks the end, and html is the builder being appended to.
     */
    private char[] xmlChars;
    private int xmlOffset;
    private int xmlLength;
    private StringBuilder html;
}
