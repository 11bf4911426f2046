package com.obdelio.xmledit.imagetoolkit;

/**
 * Defines the different ways of interpreting image dimensions.
 */
public enum SizeType
{
    /**
     * No size given; the short createImage overloads pass this value.
     */
    NONE,

    PIXEL,

    PERCENT,

    FIT,

    MAX
}
