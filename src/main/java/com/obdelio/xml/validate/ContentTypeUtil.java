package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;

/**
 * Helpers related to {@link ContentType}.
 */
public final class ContentTypeUtil
{
    private ContentTypeUtil()
    {}

    /**
     * Guesses the content type of specified element by looking at its
     * actual children, when no element type is available:
     * <ul>
     * <li>{@link ContentType#EMPTY}: no text and no child elements
     * (comments and processing instructions are ignored);
     * <li>{@link ContentType#DATA}: text but no child elements;
     * <li>{@link ContentType#ELEMENT_ONLY}: child elements, possibly
     * separated by whitespace;
     * <li>{@link ContentType#MIXED2}: child elements and non-whitespace 
     * text.
     * </ul>
     */
    public static ContentType guessContentType(Element element)
    {
        boolean hasText = false;
        boolean hasNonSpaceText = false;
        boolean hasChildElements = false;

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            switch (child.getType()) {
            case TEXT:
                hasText = true;
                // Once non-space text is found, later text nodes skip the whitespace test.
                if (!hasNonSpaceText && 
                    !XMLText.isXMLSpace(((TextNode) child).getText())) {
                    hasNonSpaceText = true;
                }
                break;
            case ELEMENT:
                hasChildElements = true;
                break;
            // Comments and processing instructions do not affect the result.
            default:
                break;
            }
        }

        // Whitespace text plus a child element gives ELEMENT_ONLY; text "a" plus a child element
        // gives MIXED2.
        if (hasChildElements) {
            return hasNonSpaceText ? ContentType.MIXED2 : 
                ContentType.ELEMENT_ONLY;
        } else {
            // Whitespace-only text with no elements still gives DATA, not EMPTY.
            return hasText ? ContentType.DATA : ContentType.EMPTY;
        }
    }
}
