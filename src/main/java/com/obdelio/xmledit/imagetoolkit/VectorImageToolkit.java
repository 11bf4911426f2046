package com.obdelio.xmledit.imagetoolkit;

/**
 * A toolkit for creating images represented by graphics primitives.
 */
public interface VectorImageToolkit extends ImageToolkit
{
    /**
     * Returns the default resolution of vector images.
     */
    double getDefaultResolution();
                                                                   
    /**
     * Returns the default font family of vector images.
     */
    String getDefaultFontFamily();

    /**
     * Returns the default font size of vector images.
     */
    int getDefaultFontSize();

    /**
     * Returns the default width of vector images.
     */
    int getDefaultImageWidth();

    /**
     * Returns the default height of vector images.
     */
    int getDefaultImageHeight();
}
