package com.obdelio.xmledit.form;

/**
 * The data type of Image edited attributes.
 */
public interface ImageDataTypes
{
    /**
     * Value 0 is the placeholder for an unset type; the real types count up from 1.
     */
    public static final int UNKNOWN_DATA_TYPE = 0;

    /**
     * Edited attribute value is an URL stored into attribute value.
     */
    public static final int DATA_TYPE_ANY_URI = 1; 

    /**
     * Edited attribute value is an hexa-encoded image.
     */
    public static final int DATA_TYPE_HEX_BINARY = 2;

    /**
     * Edited attribute value is an Base64-encoded image.
     */
    public static final int DATA_TYPE_BASE64_BINARY = 3;

    /**
     * Edited attribute is an embedded XML element.
     */
    public static final int DATA_TYPE_XML = 4;
}
