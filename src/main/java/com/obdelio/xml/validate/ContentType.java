package com.obdelio.xml.validate;

/**
 * The content type of an element type, as returned by
 * {@link ElementType#getElementContentType}.
 * <p>
 * The order of the constants is the one of the former
 * <code>ElementType.CONTENT_TYPE_<b>XXX</b></code> integer constants;
 * callers index tables by {@link #ordinal}.
 */
public enum ContentType
{
    /**
     * No content at all.
     */
    EMPTY,

    /**
     * Data (text having a data type) only.
     */
    DATA,

    /**
     * Child elements only, possibly separated by whitespace.
     */
    ELEMENT_ONLY,

    /**
     * A kind of mixed content.
     */
    MIXED1,

    /**
     * A kind of mixed content: any text interspersed with child elements.
     */
    MIXED2,

    /**
     * Any other content.
     */
    OTHER
}
