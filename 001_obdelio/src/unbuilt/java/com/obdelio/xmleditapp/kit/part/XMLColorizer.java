/*
 * Turns an XML string into HTML text for display: every input character is copied in order, markup
 * characters become numeric references, and each kind of construct is wrapped in a font tag
 * carrying its configured color. The public colorize methods load the input and target buffer into
 * fields. The private scanner then walks a shared offset and branches on the first one to three
 * characters of each token into one routine per construct. Each routine consumes up to its closing
 * delimiter or the end of input, so unterminated markup still comes out in full. resetColors
 * restores the default colors.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.XMLText;

final class XMLColorizer
{
    /**
     * Color strings for each token kind; beginColor writes each one unchanged into the font tag's
     * color attribute.
     */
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
     * Scan state for one colorize run: the input characters, the index of the next unread
     * character, and the input length. Every scanning method reads and advances xmlOffset, so
     * calls on one instance must not overlap.
     */
    private char[] xmlChars;
    private int xmlOffset;
    private int xmlLength;

    /**
     * Target buffer for the current run; set by colorize and cleared again when it returns.
     */
    private StringBuilder html;
    
    public XMLColorizer()
    {
        resetColors();
    }

    // Sets all colors to their default value.
    //
    public void resetColors()
    {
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

    public String getProcessingInstructionColor()
    {
        return processingInstructionColor;
    }

    public void setProcessingInstructionColor(String processingInstructionColor)
    {
        this.processingInstructionColor = processingInstructionColor;
    }

    public String getDoctypeColor()
    {
        return doctypeColor;
    }

    public void setDoctypeColor(String doctypeColor)
    {
        this.doctypeColor = doctypeColor;
    }

    public String getElementColor()
    {
        return elementColor;
    }

    public void setElementColor(String elementColor)
    {
        this.elementColor = elementColor;
    }

    public String getAttributeNameColor()
    {
        return attributeNameColor;
    }

    public void setAttributeNameColor(String attributeNameColor)
    {
        this.attributeNameColor = attributeNameColor;
    }

    public String getAttributeValueColor()
    {
        return attributeValueColor;
    }

    public void setAttributeValueColor(String attributeValueColor)
    {
        this.attributeValueColor = attributeValueColor;
    }

    public String getEntityColor()
    {
        return entityColor;
    }

    public void setEntityColor(String entityColor)
    {
        this.entityColor = entityColor;
    }

    public String getTextColor()
    {
        return textColor;
    }

    public void setTextColor(String textColor)
    {
        this.textColor = textColor;
    }

    public String getCdataColor()
    {
        return cdataColor;
    }

    public void setCdataColor(String cdataColor)
    {
        this.cdataColor = cdataColor;
    }

    public String getCommentColor()
    {
        return commentColor;
    }

    public void setCommentColor(String commentColor)
    {
        this.commentColor = commentColor;
    }

    public String getUnknownColor()
    {
        return unknownColor;
    }

    public void setUnknownColor(String unknownColor)
    {
        this.unknownColor = unknownColor;
    }

    ///////////////////////////////////////////////////////////////////////
    
    public String colorize(String xmlString)
    {
        // Builds into a fresh buffer; an empty input leaves the loop unentered and gives an empty
        // string.
        StringBuilder htmlBuf = new StringBuilder();
        colorize(xmlString, htmlBuf);
        return htmlBuf.toString();
    }    

    /**
     * Appends to the caller's buffer without clearing it, so several fragments can be joined. A
     * null xmlString throws NullPointerException from toCharArray before any field is changed.
     */
    public void colorize(String xmlString, StringBuilder html)
    {
        this.xmlChars = xmlString.toCharArray();
        this.xmlOffset = 0;
        this.xmlLength = xmlChars.length;
        this.html = html;

        colorize();

        xmlChars = null; // allow GC
        this.html = null; 
    }

    /**
     * Main scanner loop. Whitespace between tokens is copied as is, then the next character picks
     * the routine: '<' is classed by what follows it, '&' starts a reference, and anything else is
     * text. Each routine consumes at least the character it starts on, so the loop always
     * advances.
     */
    private void colorize()
    {
        while( xmlOffset < xmlLength )
        {
            whitespace();

            if( xmlOffset >= xmlLength )
            {
                break;
            }

            switch( xmlChars[xmlOffset] )
            {
            // For <a x="1">, '<' followed by the name start 'a' goes to startTag; after "<!", the
            // third character picks the routine: '-' a comment, 'D' a doctype, '[' a CDATA
            // section.
            case '<' :
                // A '<' as the last character has nothing after it to inspect and goes to unknown.
                if( xmlOffset+1 < xmlLength )
                {
                    switch( xmlChars[xmlOffset+1] )
                    {
                    case '?' :
                        processingInstruction();
                        break;
                    
                    case '!' :
                        if( xmlOffset+2 < xmlLength )
                        {
                            switch( xmlChars[xmlOffset+2] )
                            {
                            case '-' :
                                comment();
                                break;
                            case 'D' :
                                doctype();
                                break;
                            case '[' :
                                cdata();
                                break;
                            default :
                                unknown();
                                break;
                            }
                        }
                        else
                        {
                            // Trailing "<!" must be consumed too.
                            unknown();
                        }
                        break;
                    
                    case '/' :
                        endTag();
                        break;

                    default :
                        {
                            // Any other character after '<' that XMLText does not accept as a name
                            // start is colored as unknown through the next '>'.
                            if( XMLText.isNameStartChar(xmlChars[xmlOffset+1]) )
                            {
                                startTag();
                            }
                            else
                            {
                                unknown();
                            }
                        }
                        break;
                    }
                }
                else
                {
                    unknown();
                }
                break;

            case '&' :
                entity();
                break;
            
            default :
                text();
                break;
            }
        }
    }

    /**
     * Copies XML whitespace unescaped and uncolored, stopping at the first other character or the
     * end of input.
     */
    private void whitespace()
    {
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];

            if( !XMLText.isXMLSpace(c) )
            {
                break;
            }

            html.append(c);
            ++xmlOffset;
        }
    }

    /**
     * Character data runs up to the next '<' or '&', or the end; it is escaped but not wrapped in
     * a font tag.
     */
    private void text()
    {
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            if( c == '<' || c == '&' ) // markup or reference
            {
                break;
            }

            escapeHTML(c);

            ++xmlOffset;
        }
    }

    /**
     * Colors a reference from '&' through the first ';', including the ';'. With no ';' the rest
     * of the input is colored as the reference.
     */
    private void entity()
    {
        beginColor(entityColor);
        
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == ';' ) 
            {
                break;
            }
        }

        endColor();
    }

    /**
     * All five XML-special characters become numeric character references, so the output does not
     * rely on named entities such as &apos;, which HTML 4 does not define.
     */
    private void escapeHTML(char c)
    {
        switch( c )
        {
        case '<' :
            html.append("&#60;");
            break;
        case '>' :
            html.append("&#62;");
            break;
        case '&' :
            html.append("&#38;");
            break;
        case '"' :
            html.append("&#34;");
            break;
        case '\'' :
            html.append("&#39;");
            break;
        // Every other character, including whitespace and non-ASCII ones, is appended unchanged.
        default :
            html.append(c);
            break;
        }
    }

    /**
     * Opens a colored span; each caller pairs it with endColor, so font tags stay balanced even
     * when the input ends mid-token.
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
     * Fallback for markup that can't be classified: colors everything through the next '>'
     * inclusive, or to the end of input.
     */
    private void unknown()
    {
        beginColor(unknownColor);
        
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '>' ) 
            {
                break;
            }
        }

        endColor();
    }
    
    /**
     * Ends only on the pair "?>", so a lone '>' inside the instruction, as in <?pi a>b ?>, doesn't
     * end it. prev starts as a NUL char, so the first character can't complete the pair.
     */
    private void processingInstruction()
    {
        beginColor(processingInstructionColor);

        char prev = '\0';
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '>' && // '>'
                prev == '?' ) // '?'
            {
                break;
            }

            prev = c;
        }

        endColor();
    }

    /**
     * Ends only on the three characters "-->", so single dashes or '>' inside the comment keep the
     * comment color.
     */
    private void comment()
    {
        beginColor(commentColor);

        char prev = '\0';
        char prevPrev = '\0';
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '>' && // '>'
                prev == '-' &&    // '-'
                prevPrev == '-' ) // '-'
            {
                break;
            }

            prevPrev = prev;
            prev = c;
        }

        endColor();
    }

    /**
     * Ends at '>' until a '[' is seen; after that only "]>" ends it, so the '>' closing each
     * declaration in the internal subset stays in the doctype. For <!DOCTYPE a [<!ELEMENT a
     * ANY>]>, the '>' after ANY follows 'Y' and is passed over, and the final '>' follows ']' and
     * ends it.
     */
    private void doctype()
    {
        beginColor(doctypeColor);

        char prev = '\0';
        char subsetEnd = 0;
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '[' ) // subset start
            {
                subsetEnd = ']';
            }

            if( c == '>' ) // '>'
            {
                if( prev == subsetEnd || subsetEnd == 0 )
                {
                    break;
                }
            }

            prev = c;
        }

        endColor();
    }

    /**
     * Ends only on "]]>", so '>' or a single ']' inside the section keeps the CDATA color.
     */
    private void cdata()
    {
        beginColor(cdataColor);

        char prev = '\0';
        char prevPrev = '\0';
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '>' && // '>'
                prev == ']' &&    // ']'
                prevPrev == ']' ) // ']'
            {
                break;
            }

            prevPrev = prev;
            prev = c;
        }

        endColor();
    }

    /**
     * A start tag is colored in three pieces: the '<' and the name, the attribute list, then the
     * rest through '>', such as "/>".
     */
    private void startTag()
    {
        beginStartTag();
        attributes();
        endStartTag();
    }
    
    /**
     * The '<' test lets the leading '<' through along with the name characters after it; the first
     * character that is neither ends the name.
     */
    private void beginStartTag()
    {
        beginColor(elementColor);

        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            if( c != '<' && !XMLText.isNameChar(c) )
            {
                break;
            }

            escapeHTML(c);
            
            ++xmlOffset;
        }

        endColor();
    } 

    /**
     * Colors whatever remains of the tag after the attributes, through the first '>'.
     */
    private void endStartTag()
    {
        beginColor(elementColor);

        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);
            
            ++xmlOffset;
            if( c == '>' ) 
            {
                break;
            }
        }

        endColor();
    } 

    /**
     * Alternates names and quoted values, skipping whitespace between them, and returns at '/' or
     * '>' without consuming it, so endStartTag colors the closing. For x="1" y='2', attributeName
     * takes "x=", attributeValue takes "\"1\"", and so on.
     */
    private void attributes()
    {
        while( xmlOffset < xmlLength )
        {
            whitespace();

            if( xmlOffset >= xmlLength )
            {
                break;
            }

            char c = xmlChars[xmlOffset];
            switch( c )
            {
            case '"' :
            case '\'' :
                attributeValue(c);
                break;

            case '/' :
            case '>' :
                // End of the start tag.
                return;

            default :
                attributeName();
                break;
            }
        }
    }

    /**
     * Colors a name together with a following '=', stopping right after the '='. It also stops
     * before whitespace, '/' or '>', so in x = "1" the '=' is colored as a separate name piece on
     * the next pass.
     */
    private void attributeName()
    {
        beginColor(attributeNameColor);

        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            if( c == '/' ||
                c == '>' ||
                XMLText.isXMLSpace(c) )
            {
                break;
            }
            
            escapeHTML(c);

            ++xmlOffset;
            if( c == '=' ) 
            {
                break;
            }
        }

        endColor();
    }
    
    /**
     * Called with xmlOffset on the opening quote, which is emitted first. Only the same quote
     * character ends the value, so a different one inside, as in "it's", stays part of it. Each
     * '&' closes the value color, colors the reference through entity, then reopens it, keeping
     * the font tags properly nested.
     */
    private void attributeValue(char quote)
    {
        beginColor(attributeValueColor);

        escapeHTML(xmlChars[xmlOffset++]); // opening quote
        
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            if( c == '&' )
            {
                endColor();
                entity();
                beginColor(attributeValueColor);
            }
            else
            {
                escapeHTML(c);
                
                ++xmlOffset;
                if( c == quote )
                {
                    // Valid attribute value ends with a quote.
                    break;
                }
            }
        }

        endColor();
    }

    /**
     * Colors the whole end tag, from "</" through '>', as one element-colored span.
     */
    private void endTag()
    {
        beginColor(elementColor);
        
        while( xmlOffset < xmlLength )
        {
            char c = xmlChars[xmlOffset];
            
            escapeHTML(c);

            ++xmlOffset;
            if( c == '>' ) 
            {
                break;
            }
        }

        endColor();
    }
}
